/*
 * Supplies the UTC system clock that Event uses to stamp its date.
 */
package su.obvaza.mailing.common.time

import java.time.Clock

object TimeProvider {
    fun clock(): Clock {
        return Clock.systemUTC()
    }
}
