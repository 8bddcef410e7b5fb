package unnamed

import java.time.Clock

object TimeProvider {
    fun clock(): Clock {
        return Clock.systemUTC()
    }
}
