/*
 * Event carrying a task's ID and its per-message sending results.
 */
package su.obvaza.messaging

import su.obvaza.mailing.common.event.Event

class MailingTaskCompletedEvent(
    val taskId: TaskId,
    val results: Map<Message, Message.SendingResult>
) : Event()
