/*
 * Turns each MailingTaskCompletedEvent into a MailingTaskCompleted built from its task id, results
 * and date, then passes it to MailingTaskCompletedProducer.
 */
package su.obvaza.kafka.rule

import kotlin.reflect.KClass

import su.obvaza.kafka.MailingTaskCompleted
import su.obvaza.kafka.MailingTaskCompletedProducer
import su.obvaza.mailing.common.event.EventListener
import su.obvaza.messaging.MailingTaskCompletedEvent

class AddTaskWhenDelayedMailingCompleted(
    private val mailingTaskCompletedProducer: MailingTaskCompletedProducer
): EventListener<MailingTaskCompletedEvent> {

    /**
     * Makes the handled event class available at runtime, because the generic type parameter is
     * erased.
     */
    override val type: KClass<MailingTaskCompletedEvent>
        get() = MailingTaskCompletedEvent::class

    override fun handle(event: MailingTaskCompletedEvent) {
        val mailingTaskCompleted = MailingTaskCompleted.create(event.taskId, event.results, event.date)
        mailingTaskCompletedProducer.sendMailingTaskCompleted(mailingTaskCompleted)
    }
}
