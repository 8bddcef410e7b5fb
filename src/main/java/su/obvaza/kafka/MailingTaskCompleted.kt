/*
 * Result of a mailing task sent to the delivery-status topic. create leaves deliveryId blank; it
 * stays mutable so the producer can fill it in later.
 */
package su.obvaza.kafka

import su.obvaza.messaging.Message
import su.obvaza.messaging.TaskId
import java.time.LocalDateTime

data class MailingTaskCompleted(
    var deliveryId: String,
    val taskId: TaskId,
    val results: Map<Message, Message.SendingResult>,
    val date: LocalDateTime
) {
    companion object {
        fun create(
            taskId: TaskId,
            results: Map<Message, Message.SendingResult>,
            date: LocalDateTime
        ) =
            MailingTaskCompleted("", taskId, results, date)
    }
}
