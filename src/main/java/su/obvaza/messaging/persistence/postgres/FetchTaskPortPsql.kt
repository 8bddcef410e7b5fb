/*
 * Rebuilds a MailingTask from its stored row, and gives null when no row has the id. The
 * comma-joined messagesOrder decides which of the two message columns become domain messages, and
 * in what order.
 */
package su.obvaza.messaging.persistence.postgres

import su.obvaza.messaging.MailingTask
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.persistence.postgres.repository.MailingTaskRepository
import su.obvaza.messaging.port.FetchTaskPort

class FetchTaskPortPsql(
    private val mailingTaskRepository: MailingTaskRepository
) : FetchTaskPort {

    override fun getTaskById(taskId: TaskId): MailingTask? {
        // A row holding "TELEGRAM,SMS" with only the Telegram column filled yields one message,
        // because mapNotNull drops unknown names and names whose column is null.
        val dao = mailingTaskRepository.findById(taskId.id).orElse(null) ?: return null
        // Messages come back in the order in which they were given
        val messages = dao.messagesOrder.split(MESSAGES_ORDER_SEPARATOR).mapNotNull { name ->
            when (name) {
                "TELEGRAM" -> dao.telegramMessage?.toDomain()
                "SMS" -> dao.smsMessage?.toDomain()
                else -> null
            }
        }
        // createdAt goes back from Timestamp to LocalDateTime, mirroring the Timestamp.valueOf
        // done when the task is saved.
        return MailingTask(TaskId(dao.taskId), messages, dao.createdAt.toLocalDateTime())
    }
}
