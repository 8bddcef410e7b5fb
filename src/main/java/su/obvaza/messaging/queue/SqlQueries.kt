/*
 * SQL text for the messaging_queue table. The prepare functions in ConnectionExtended bind the
 * positional parameters.
 */
package su.obvaza.messaging.queue

/**
 * AND binds tighter than OR, so NEW rows are eligible regardless of send_time, and only RETRY rows
 * wait for it. SKIP LOCKED lets workers take different rows.
 */
const val RESERVE_NEXT_TASK_QUERY = """
    SELECT id, task_id, attempts FROM messaging_queue 
    WHERE status like 'NEW' or status like 'RETRY' and send_time < ? 
    ORDER BY create_time LIMIT 1 FOR UPDATE SKIP LOCKED
"""

const val TRANSFER_TO_RETRY_QUERY = """
    UPDATE messaging_queue SET status = 'RETRY', send_time = ?, attempts = attempts + 1 
    WHERE id = ?
"""

const val REMOVE_TASK_QUERY = """
    DELETE FROM messaging_queue WHERE id = ?
"""

const val ADD_NEW_TASK_QUERY = """
    INSERT INTO messaging_queue (task_id, attempts, status, create_time) VALUES (?, 0, 'NEW', ?)
"""
