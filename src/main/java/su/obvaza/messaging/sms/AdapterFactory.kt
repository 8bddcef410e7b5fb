/*
 * Gives the Adapter for a settings key, or a described error.
 */
package su.obvaza.messaging.sms

import arrow.core.Either

interface AdapterFactory {
    fun resolveForKey(keyId: String): Either<AdapterFactoryError, Adapter>

    data class AdapterFactoryError(val description: String)
}
