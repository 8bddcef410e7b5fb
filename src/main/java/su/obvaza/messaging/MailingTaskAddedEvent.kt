/*
 * Event carrying the ID of a newly created mailing task.
 */
package su.obvaza.messaging

import su.obvaza.mailing.common.event.Event

class MailingTaskAddedEvent(
    val taskId: TaskId
) : Event()
