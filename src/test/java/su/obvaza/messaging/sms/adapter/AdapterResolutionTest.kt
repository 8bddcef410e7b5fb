/*
 * Unit tests for choosing an SMS adapter. AdapterResolverImpl builds an adapter from a property
 * template or refuses it. CacheAdapterFactoryRest caches adapters per key in front of a
 * replaceable original factory. The cache test swaps in a counting factory and backdates
 * writeTimes entries to force expiry instead of waiting.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.time.LocalDateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.AdapterFactory
import su.obvaza.mailing.common.time.TimeProvider

class AdapterResolutionTest {

    /**
     * Only the URL and the gateway type vary; the other template fields stay fixed.
     */
    private fun template(type: String?, url: String? = "http://127.0.0.1/sms") =
        SmsPropertyTemplate(url, "7\\1", "Obvaza", null, type, "key", null, null)

    @Test
    fun `the resolver refuses an unknown gateway type and missing settings`() {
        assertEquals("Unsupported gateway FAX_GATE", AdapterResolverImpl.resolve(template("FAX_GATE")).leftOrNull()?.description)
        // A null type is reported as Null in the message.
        assertEquals("Unsupported gateway Null", AdapterResolverImpl.resolve(template(null)).leftOrNull()?.description)
        assertEquals("Some settings is not blank", AdapterResolverImpl.resolve(template("SMS_RU", url = null)).leftOrNull()?.description)
    }

    /**
     * Counts calls and returns a new adapter each time, or an error while fails is set, so object
     * identity shows whether the cache answered.
     */
    class CountingFactory : AdapterFactory {
        var calls = 0
        var fails = false

        override fun resolveForKey(keyId: String): Either<AdapterFactory.AdapterFactoryError, Adapter> {
            calls++
            return if (fails) AdapterFactory.AdapterFactoryError("down").left()
            else object : Adapter {
                override fun execute(message: String, phoneNumber: PhoneNumber) = Unit.right()
            }.right()
        }
    }

    /**
     * The cache's factory is global state, so it is saved here and put back after each test.
     */
    private val defaultFactory = CacheAdapterFactoryRest.originalAdapterFactory

    @AfterEach
    fun restore() {
        CacheAdapterFactoryRest.originalAdapterFactory = defaultFactory
    }

    @Test
    fun `the cache keeps an adapter for timeLiveSec, then asks again and keeps the stale one when asking fails`() {
        val factory = CountingFactory()
        CacheAdapterFactoryRest.originalAdapterFactory = factory
        val key = "cache-test"

        val first = CacheAdapterFactoryRest.resolveForKey(key).getOrNull()
        // The second lookup is answered by the cache: the same object, and still one factory call.
        assertSame(first, CacheAdapterFactoryRest.resolveForKey(key).getOrNull())
        assertEquals(1, factory.calls)

        // One second past timeLiveSec before now, so the entry counts as expired.
        val expired = LocalDateTime.now(TimeProvider.clock()).minusSeconds(CacheAdapterFactoryRest.timeLiveSec + 1L)
        CacheAdapterFactoryRest.writeTimes[key] = expired
        val second = CacheAdapterFactoryRest.resolveForKey(key).getOrNull()
        assertEquals(2, factory.calls)
        assertNotSame(first, second)

        // The entry is expired again but the factory now fails: the stale adapter is returned, and
        // the failed call still counts, making three.
        CacheAdapterFactoryRest.writeTimes[key] = expired
        factory.fails = true
        assertSame(second, CacheAdapterFactoryRest.resolveForKey(key).getOrNull())
        assertEquals(3, factory.calls)
    }
}
