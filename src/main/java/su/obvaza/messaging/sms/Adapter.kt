/*
 * Sends a text to a phone number; failures come back as an AdapterError.
 */
package su.obvaza.messaging.sms

import arrow.core.Either
import su.obvaza.mailing.common.valueobject.PhoneNumber

interface Adapter {
    fun execute(message: String, phoneNumber: PhoneNumber): Either<AdapterError, Unit>

    class AdapterError(val description: String)
}
