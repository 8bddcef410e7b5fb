/*
 * Maps one reserved row to a TaskInfo using column positions that match the select order id,
 * task_id, attempts in RESERVE_NEXT_TASK_QUERY.
 */
package su.obvaza.messaging.queue

import java.sql.ResultSet

import su.obvaza.messaging.TaskId

const val ID_POSITION = 1
const val ID_TASK_POSITION = 2
const val ATTEMPTS_POSITION = 3

data class TaskInfo(
    val id: Long,
    val taskId: TaskId,
    val attempts: Int
) {
    companion object {
        fun from(resultSet: ResultSet): TaskInfo = TaskInfo(
            resultSet.getLong(ID_POSITION),
            TaskId(resultSet.getString(ID_TASK_POSITION)),
            resultSet.getInt(ATTEMPTS_POSITION)
        )
    }
}
