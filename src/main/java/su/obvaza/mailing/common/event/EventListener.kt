/*
 * Declares a handler for events of type T, exposing T's class as type.
 */
package su.obvaza.mailing.common.event

import kotlin.reflect.KClass

interface EventListener<T : Event> {
    fun handle(event: T)
    val type: KClass<T>
}
