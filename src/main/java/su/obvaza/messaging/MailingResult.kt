/*
 * Holds the per-message outcomes of one mailing task run, stamped with the time from
 * TimeProvider's clock. Building it through create also records a completion event.
 */
package su.obvaza.messaging

import java.time.LocalDateTime

import su.obvaza.mailing.common.type.Aggregator

import su.obvaza.mailing.common.time.TimeProvider

data class MailingResult(
    val taskId: TaskId,
    val date: LocalDateTime,
    val results: Map<Message, Message.SendingResult>
) : Aggregator() {

    companion object {
        fun create(taskId: TaskId, results: Map<Message, Message.SendingResult>): MailingResult {
            val time = LocalDateTime.now(TimeProvider.clock())
            return MailingResult(taskId, time, results).apply {
                addEvent(MailingTaskCompletedEvent(taskId, results))
            }
        }
    }

    /**
     * True if any message reached OK, which with execute means the last entry stored, since it
     * stops at the first success.
     */
    fun isHaveSuccessResult() = results.values.any { it.status == Status.OK }

    fun isAborted() = results.values.any { it.status == Status.ABORTED }

}
