/*
 * Declares a single publish entry point that accepts any Event instance.
 */
package su.obvaza.mailing.common.event

interface EventPublisher {
    fun publish(event: Event)
}
