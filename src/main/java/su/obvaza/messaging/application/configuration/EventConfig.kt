/*
 * Supplies the single in-memory event publisher that the Kafka and queue configurations register
 * their rule listeners on.
 */
package su.obvaza.messaging.application.configuration

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import su.obvaza.mailing.common.event.EventPublisher
import su.obvaza.messaging.application.event.EventPublisherInMemory

@Configuration
class EventConfig {

    @Bean
    fun eventPublisher(): EventPublisher {
        return EventPublisherInMemory()
    }
}
