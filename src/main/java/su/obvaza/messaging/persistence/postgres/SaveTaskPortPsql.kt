/*
 * Persists a MailingTask as one row holding the comma-joined names of its messages plus at most
 * one Telegram and one SMS message, then publishes the task's pending events. FetchTaskPortPsql
 * reads the row back by splitting on the same separator.
 */
package su.obvaza.messaging.persistence.postgres

import java.sql.Timestamp

import su.obvaza.mailing.common.event.EventPublisher
import su.obvaza.messaging.MailingTask
import su.obvaza.messaging.persistence.postgres.entity.MailingTaskDao
import su.obvaza.messaging.persistence.postgres.repository.MailingTaskRepository
import su.obvaza.messaging.port.SaveTaskPort
import su.obvaza.messaging.sms.SmsMessage
import su.obvaza.messaging.telegram.TelegramMessage

/**
 * Writer and reader must agree on this separator: messages [Telegram, SMS] are stored as
 * "TELEGRAM,SMS" and split back into those two names.
 */
const val MESSAGES_ORDER_SEPARATOR = ","

class SaveTaskPortPsql(
    private val mailingTaskRepository: MailingTaskRepository,
    private val eventPublisher: EventPublisher
) : SaveTaskPort {

    override fun save(task: MailingTask, sessionId: String?) {
        // Only the first message of each type gets a column, while messagesOrder keeps every name;
        // sessionId may be null.
        mailingTaskRepository.save(
            MailingTaskDao(
                taskId = task.taskId.id,
                messagesOrder = task.messages.joinToString(MESSAGES_ORDER_SEPARATOR) { it.name },
                telegramMessage = task.messages.filterIsInstance<TelegramMessage>().firstOrNull()?.toDao(),
                smsMessage = task.messages.filterIsInstance<SmsMessage>().firstOrNull()?.toDao(),
                createdAt = Timestamp.valueOf(task.createdAt),
                sessionId = sessionId,
            )
        )
        // Published after the commit, so that the queue finds the saved task
        task.flushEvents().forEach(eventPublisher::publish)
    }
}
