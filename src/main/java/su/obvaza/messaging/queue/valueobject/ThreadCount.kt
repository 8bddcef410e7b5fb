/*
 * Holds a thread count known to be positive. The private constructor forces creation through from,
 * which returns a typed error instead of throwing, or through default.
 */
package su.obvaza.messaging.queue.valueobject

import arrow.core.Either
import arrow.core.left
import arrow.core.right

data class ThreadCount private constructor(val count: Int) {

    companion object {
        private const val DEFAULT_THREAD_COUNT = 5

        /**
         * For example, from(-2) gives NegativeCountError, from(0) gives ZeroCountError, and
         * from(3) gives ThreadCount(3).
         */
        fun from(count: Int): Either<ThreadCountError, ThreadCount> = when {
            count < 0 -> ThreadCountError.NegativeCountError.left()
            count == 0 -> ThreadCountError.ZeroCountError.left()
            else -> ThreadCount(count).right()
        }

        fun default(): ThreadCount = ThreadCount(DEFAULT_THREAD_COUNT)
    }

    /**
     * Each error is a singleton carrying a readable message.
     */
    sealed class ThreadCountError(val messageAboutError: String) {
        object NegativeCountError : ThreadCountError("Thread count is negative")
        object ZeroCountError : ThreadCountError("Thread count is zero")
    }
}
