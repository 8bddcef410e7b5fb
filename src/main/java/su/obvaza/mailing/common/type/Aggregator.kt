package su.obvaza.mailing.common.type

import su.obvaza.mailing.common.event.Event

/**
 * Позволяет выиозвращать из метода сохранения данных в репозитории набор событий для дальнейшей публикации сервисом
 */
abstract class Aggregator() {
    private val eventList: MutableCollection<Event> = mutableListOf()

    /**
     * Live read-only view that reflects later adds and flushes.
     */
    val events: Collection<Event>
        get() = eventList

    fun addEvent(event: Event) {
        eventList.add(event)
    }

    fun flushEvents(): Collection<Event> {
        // Copied first, so clearing leaves the returned events intact.
        val copyEvents = eventList.toMutableList()
        eventList.clear()
        return copyEvents
    }
}
