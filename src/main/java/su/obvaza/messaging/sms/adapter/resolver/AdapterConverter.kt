/*
 * Declares the sealed contract for turning an SMS property template into a gateway adapter, or an
 * error when settings are missing.
 */
package su.obvaza.messaging.sms.adapter.resolver

import arrow.core.Either
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.adapter.AdapterResolver
import su.obvaza.messaging.sms.adapter.SmsPropertyTemplate

sealed interface AdapterConverter {

    fun nameAdapter(): String

    fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolver.AdapterResolveError, Adapter>
}
