/*
 * Reacts to each MailingTaskAddedEvent by creating a queue task for the event's task id through
 * its own short-lived database connection.
 */
package su.obvaza.messaging.queue.rule

import kotlin.reflect.KClass
import su.obvaza.mailing.common.event.EventListener
import su.obvaza.messaging.MailingTaskAddedEvent
import su.obvaza.messaging.queue.ConnectionDbData
import su.obvaza.messaging.queue.prepareCreateNewTask

class AddTaskWhenDelayedMailingCreated(
    private val connectionData: ConnectionDbData
) : EventListener<MailingTaskAddedEvent> {

    /**
     * Declares which event class this listener handles.
     */
    override val type: KClass<MailingTaskAddedEvent> = MailingTaskAddedEvent::class

    override fun handle(event: MailingTaskAddedEvent) {
        // use closes the connection after execute, even when execute throws.
        connectionData.openNewConnection().use {
            it.prepareCreateNewTask(event.taskId).execute()
        }
    }
}
