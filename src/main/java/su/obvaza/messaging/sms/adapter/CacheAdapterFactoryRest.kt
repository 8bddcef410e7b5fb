/*
 * Caches SMS adapters per key in a process-wide singleton and asks another AdapterFactory only on
 * a cache miss or when an entry has outlived its time-to-live. Two concurrent maps share the same
 * key: one holds the adapter, the other the moment it was stored, read from TimeProvider's clock.
 * A miss whose lookup fails returns that error and caches nothing, while an expired entry whose
 * refresh fails keeps serving the old adapter.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.right
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.AdapterFactory
import su.obvaza.messaging.sms.AdapterFactory.AdapterFactoryError
import su.obvaza.mailing.common.time.TimeProvider

object CacheAdapterFactoryRest : AdapterFactory {
    private const val DEFAULT_TIME_LIVE_SEC = 60

    /**
     * These fields are public and mutable, so replacing the delegate, either map or the lifetime
     * changes what every later call on the shared object sees.
     */
    var originalAdapterFactory: AdapterFactory = AdapterFactoryRest
    var writeTimes = ConcurrentHashMap<String, LocalDateTime>()
    var cachedAdapters = ConcurrentHashMap<String, Adapter>()
    /**
     * The lifetime is compared with whole elapsed seconds using a strict greater-than. With 60, an
     * entry stored 60.9 seconds ago counts as 60 and is still served, and it is refreshed only
     * from 61 seconds on.
     */
    var timeLiveSec: Int = DEFAULT_TIME_LIVE_SEC

    override fun resolveForKey(keyId: String): Either<AdapterFactoryError, Adapter> {
        val localCachedAdapter = cachedAdapters[keyId]
        val localWriteTime = writeTimes[keyId]
        val result: Either<AdapterFactoryError, Adapter> = if (localCachedAdapter == null) {
            // Only a successful lookup fills both maps; an error passes through unchanged, so the
            // next call for this key asks the delegate again.
            originalAdapterFactory.resolveForKey(keyId).map { adapter ->
                cachedAdapters[keyId] = adapter
                writeTimes[keyId] = LocalDateTime.now(TimeProvider.clock())
                adapter
            }
        } else {
            val shouldBeUpdated =
                ChronoUnit.SECONDS.between(localWriteTime, LocalDateTime.now(TimeProvider.clock())) > timeLiveSec
            if (shouldBeUpdated) {
                // If the refresh fails, the stale cached adapter is still returned
                originalAdapterFactory.resolveForKey(keyId).fold(
                    { error ->
                        LoggerFactory.getLogger(CacheAdapterFactoryRest::class.java)
                            .error("Нет доступа к серверу. ${error.description}")
                        localCachedAdapter.right()
                    },
                    { newAdapter ->
                        cachedAdapters[keyId] = newAdapter
                        writeTimes[keyId] = LocalDateTime.now(TimeProvider.clock())
                        newAdapter.right()
                    }
                )
            } else {
                localCachedAdapter.right()
            }
        }
        return result
    }
}
