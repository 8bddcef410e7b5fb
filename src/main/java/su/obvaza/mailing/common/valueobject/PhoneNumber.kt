/*
 * Checks a phone string against a regex and keeps only the ten captured digits, returning
 * PhoneNumberIncorrect when it does not match.
 */
package su.obvaza.mailing.common.valueobject

import arrow.core.Either
import arrow.core.left
import arrow.core.right

data class PhoneNumber private constructor(val number: String) {
    sealed class PhoneNumberError {
        object PhoneNumberIncorrect : PhoneNumberError()
    }

    companion object {
        var phoneNumberMask: String = "^[+]?[78]?([0-9]{10})$"

        fun from(number: String): Either<PhoneNumberError, PhoneNumber> {
            return Regex(phoneNumberMask)
                .find(number)
                ?.groups
                ?.let { groups -> groups[if (groups.size > 1) 1 else 0] }
                ?.value
                ?.let { parsedNumber -> PhoneNumber(parsedNumber).right() }
                ?: PhoneNumberError.PhoneNumberIncorrect.left()
        }
    }
}
