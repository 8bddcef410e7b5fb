/*
 * Copies connection settings (host, port, path, timeouts, credentials) from
 * messages.sms.cashserver.* properties into static fields of AdapterFactoryRest. The cache
 * lifetime goes into CacheAdapterFactoryRest, and both objects are then exposed as beans. The
 * settings apply only once these bean methods have run, and code that reads the statics earlier
 * sees their previous values.
 */
package su.obvaza.messaging.application.configuration

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import su.obvaza.messaging.sms.adapter.AdapterFactoryRest
import su.obvaza.messaging.sms.adapter.CacheAdapterFactoryRest

const val CS_CONTEXT = "CSrest/rest/v2/properties/find/sms/property/templates/by/key"

@Configuration
class SmsRestConfig {
    @Bean
    fun adapterFactoryRest(
        @Value("\${messages.sms.cashserver.connection.host:127.0.0.1}") host: String,
        @Value("\${messages.sms.cashserver.connection.port:38051}") port: String,
        @Value("\${messages.sms.cashserver.connection.path:${CS_CONTEXT}}") contextPath: String,
        @Value("\${messages.sms.cashserver.connection.timeout.read:10}") readTimeout: Long,
        @Value("\${messages.sms.cashserver.connection.timeout.connect:10}") connectTimeout: Long,
        @Value("\${messages.sms.cashserver.connection.timeout.user:admin}") user: String,
        @Value("\${messages.sms.cashserver.connection.timeout.password:admin}") password: String
    ) : AdapterFactoryRest {
        // Each assignment overwrites shared static state, so the last call wins if this method
        // runs more than once.
        AdapterFactoryRest.connectionToCsData = AdapterFactoryRest.ConnectionToCsData(
            host = host,
            port = port,
            contextPath = contextPath
        )
        AdapterFactoryRest.readTimeout = readTimeout
        AdapterFactoryRest.connectionTimeout = connectTimeout
        AdapterFactoryRest.authData = AdapterFactoryRest.AuthData(
            user = user,
            password = password
        )
        // Returns the object itself, so the bean is the same instance that holds the statics set
        // above.
        return AdapterFactoryRest
    }

    @Bean
    fun cacheAdapterFactoryRest(
        @Value("\${messages.sms.cashserver.connection.cache.time_live_sec:60}") timeLiveSec: Int
    ): CacheAdapterFactoryRest {
        // The lifetime is in seconds and defaults to 60 when the property is absent.
        CacheAdapterFactoryRest.timeLiveSec = timeLiveSec

        return CacheAdapterFactoryRest
    }
}
