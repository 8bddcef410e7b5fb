package su.obvaza.messaging.application.configuration

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import su.obvaza.messaging.telegram.ConnectionAttributes
import su.obvaza.messaging.telegram.TelegramRestPort

@Configuration
class TelegramRestConfig {

    @Bean
    fun telegramRestPort(
        @Value("\${messages.telegram.bot.connection.host:127.0.0.1}") host: String,
        @Value("\${messages.telegram.bot.connection.port:3300}") port: String,
        @Value("\${messages.telegram.bot.connection.path:bot}") contextPath: String
    ): TelegramRestPort {

        // The attributes are written onto the shared object itself, so code that uses
        // TelegramRestPort before this bean is created sees whatever value the object held before.
        TelegramRestPort.connectionAttributes = ConnectionAttributes(host, port, contextPath)

        return TelegramRestPort
    }
}
