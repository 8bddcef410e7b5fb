/*
 * Mailing task that tries its messages in collection order until one is sent, or marks every
 * message as aborted. create rejects an empty collection, otherwise stamps the creation time and
 * records an added event. execute and abort each build a MailingResult.
 */
package su.obvaza.messaging

import arrow.core.Either
import arrow.core.left
import arrow.core.right

import java.time.LocalDateTime
import java.util.UUID

import org.slf4j.LoggerFactory

import su.obvaza.mailing.common.type.Aggregator

import su.obvaza.mailing.common.time.TimeProvider

class MailingTask(
    val taskId: TaskId,
    val messages: Collection<Message>,
    val createdAt: LocalDateTime
) : Aggregator() {

    companion object {
        /**
         * Returns Left for an empty collection, so create never yields a task with no messages.
         */
        fun create(taskId: TaskId, messages: Collection<Message>): Either<CreateMailingTaskError, MailingTask> =
            if (messages.isEmpty()) {
                CreateMailingTaskError.MessagesIsEmptyError.left()
            } else {
                val time = LocalDateTime.now(TimeProvider.clock())
                MailingTask(taskId, messages, time).apply {
                    addEvent(MailingTaskAddedEvent(taskId))
                }.right()
            }
    }

    fun execute(): MailingResult {
        val results = mutableMapOf<Message, Message.SendingResult>()
        messages.forEach { message ->
            val executeResult: Message.SendingResult = try {
                message.send()
            } catch (ex: Throwable) {
                val errorCode: UUID = UUID.randomUUID()
                LoggerFactory.getLogger(MailingTask::class.java).error(
                    "The message controller [${message::class}] threw the exception." +
                            " This attempt is forcibly marked as a failure by the handler. Error ID: $errorCode", ex
                )
                Message.SendingResult.error("Unknown error. For details, see the logs for error ID $errorCode")
            }

            results[message] = executeResult
            // Stop at the first message that was sent successfully
            if (executeResult.status == Status.OK) {
                // Later messages are never sent: with three messages where the second returns OK,
                // the result holds two entries.
                return MailingResult.create(taskId, results)
            }
        }
        return MailingResult.create(taskId, results)
    }

    /**
     * Every message gets ABORTED without send being called.
     */
    fun abort(): MailingResult = with(mutableMapOf<Message, Message.SendingResult>()) {
        messages.forEach { message ->
            put(message, Message.SendingResult.aborted("Aborted! Send date is not relevant!"))
        }
        return@with MailingResult.create(taskId, this)
    }
}
