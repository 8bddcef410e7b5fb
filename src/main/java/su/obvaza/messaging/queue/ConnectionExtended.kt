/*
 * Builds prepared statements for the messaging_queue queries and binds their parameters. Time
 * values come from TimeProvider's clock. The caller executes and closes each statement inside its
 * own transaction.
 */
package su.obvaza.messaging.queue

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.Random

import su.obvaza.messaging.TaskId

import su.obvaza.mailing.common.time.TimeProvider

fun Connection.prepareReserveNextTask(): PreparedStatement =
    prepareStatement(RESERVE_NEXT_TASK_QUERY).also {
        it.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now(TimeProvider.clock())))
    }

fun Connection.prepareTransferToRetry(id: Long, from: Int, to: Int): PreparedStatement =
    prepareStatement(TRANSFER_TO_RETRY_QUERY).also {
        // The next send_time is now plus a random whole number of minutes between from and to,
        // inclusive. For example, from 10 and to 30 gives 10 to 30 minutes later.
        it.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now(TimeProvider.clock()).plusMinutes(Random().generateFromTo(from, to))))
        it.setLong(2, id)
    }

fun Connection.prepareRemoveTask(id: Long): PreparedStatement =
    prepareStatement(REMOVE_TASK_QUERY).also {
        it.setLong(1, id)
    }

fun Connection.prepareCreateNewTask(taskId: TaskId): PreparedStatement =
    prepareStatement(ADD_NEW_TASK_QUERY).also {
        // The new row starts with attempts 0 and status NEW.
        it.setString(1, taskId.id)
        it.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now(TimeProvider.clock())))
    }
