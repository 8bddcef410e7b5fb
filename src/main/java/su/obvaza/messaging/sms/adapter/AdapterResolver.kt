/*
 * Turns a parsed SmsPropertyTemplate into an Adapter, or returns a described resolve error.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import su.obvaza.messaging.sms.Adapter

interface AdapterResolver {
    fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolveError, Adapter>

    sealed class AdapterResolveError(val description: String)
}
