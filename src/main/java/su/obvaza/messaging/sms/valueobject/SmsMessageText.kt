/*
 * Wraps SMS text so that it can only be built through from, which returns an Either holding either
 * the wrapped text or a too-long error.
 */
package su.obvaza.messaging.sms.valueobject

import arrow.core.Either
import arrow.core.left
import arrow.core.right

data class SmsMessageText private constructor(val text: String) {
    sealed class MessageTextError(val description: String) {
        object TextVeryLongError : MessageTextError("Message text is very long")
    }

    companion object {
        private const val MAX_TEXT_LENGTH = 200

        fun from(text: String): Either<MessageTextError.TextVeryLongError, SmsMessageText> {
            // Length counts UTF-16 chars, so exactly 200 passes and 201 fails.
            return if (text.length > MAX_TEXT_LENGTH) {
                MessageTextError.TextVeryLongError.left()
            } else {
                SmsMessageText(text).right()
            }
        }
    }
}
