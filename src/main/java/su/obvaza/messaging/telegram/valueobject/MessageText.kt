package su.obvaza.messaging.telegram.valueobject

import arrow.core.Either
import arrow.core.left
import arrow.core.right

/**
 * Private constructor makes callers go through from for the length check.
 */
data class MessageText private constructor(
    val text: String
) {
    /**
     * Before create a new MessageText object, you must call [from] function because we have a business-validation.
     */
    companion object {

        private const val MAX_TEXT_LENGTH = 4096

        /**
         * Rejects text longer than 4096 UTF-16 chars; exactly 4096 passes.
         */
        fun from(text: String): Either<MessageTextError.TextVeryLongError, MessageText> {
            return if (text.length > MAX_TEXT_LENGTH) MessageTextError.TextVeryLongError.left()
            else MessageText(text).right()
        }
    }

    sealed class MessageTextError(
        val description: String
    ) {
        object TextVeryLongError : MessageTextError("Message text is very long")
    }
}
