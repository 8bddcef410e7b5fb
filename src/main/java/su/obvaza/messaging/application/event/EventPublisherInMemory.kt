/*
 * Delivers each event synchronously, in the publishing thread, to listeners kept in an in-memory
 * map keyed by event type. Lookup uses the event's exact runtime class, so a listener registered
 * for a supertype is not called.
 */
package su.obvaza.messaging.application.event

import kotlin.reflect.KClass

import su.obvaza.mailing.common.event.Event
import su.obvaza.mailing.common.event.EventListener
import su.obvaza.mailing.common.event.EventPublisher

class EventPublisherInMemory : EventPublisher {

    private val listeners = HashMap<KClass<out Event>, MutableList<EventListener<in Event>>>()

    override fun publish(event: Event) {
        // An event whose class has no registered listener is dropped without any error.
        listeners[event::class]?.forEach { it.handle(event) }
    }

    fun registerListener(eventListener: EventListener<*>) {
        // Listeners of one type run in the order they were registered. Registering the same
        // listener twice makes it handle each event twice.
        listeners.computeIfAbsent(eventListener.type) { mutableListOf() }.add(eventListener as EventListener<in Event>)
    }
}
