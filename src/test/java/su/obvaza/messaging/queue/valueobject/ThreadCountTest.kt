/*
 * Checks that ThreadCount.from accepts only positive counts: -1 and 0 each give their own error,
 * and 3 is kept as given.
 */
package su.obvaza.messaging.queue.valueobject

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ThreadCountTest {

    @Test
    fun `a handler count must be positive`() {
        assertEquals(ThreadCount.ThreadCountError.NegativeCountError, ThreadCount.from(-1).leftOrNull())
        assertEquals(ThreadCount.ThreadCountError.ZeroCountError, ThreadCount.from(0).leftOrNull())
        assertEquals(3, ThreadCount.from(3).getOrNull()?.count)
    }
}
