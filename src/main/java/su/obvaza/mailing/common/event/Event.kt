package su.obvaza.mailing.common.event

import java.time.LocalDateTime

import su.obvaza.mailing.common.time.TimeProvider

/**
 * Parent class for any domain/integration events
 */
open class Event(
    val id: EventId = EventId.generate(),
    val date: LocalDateTime = LocalDateTime.now(TimeProvider.clock()),
)
