/*
 * Looks up a stored mailing task by id; a null result means there is no such task, which the
 * execute command turns into TaskNotFoundError.
 */
package su.obvaza.messaging.port

import su.obvaza.messaging.MailingTask
import su.obvaza.messaging.TaskId

interface FetchTaskPort {
    fun getTaskById(taskId: TaskId): MailingTask?
}
