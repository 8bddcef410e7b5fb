/*
 * Wraps an event identifier string; generate() builds one from a random UUID.
 */
package su.obvaza.mailing.common.event

import java.util.UUID

data class EventId(
    val id: String,
) {
    companion object {
        fun generate(): EventId = EventId(UUID.randomUUID().toString())
    }
}
