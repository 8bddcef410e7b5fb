/*
 * Wires both Kafka directions. On the way in, a listener container factory deserializes JSON
 * values as DeliveryMailingData and reports failures to KafkaMessageErrorHandler.
 * MailingTaskConsumer passes the data to MailingTaskServiceImpl, which works with
 * AddDelayedMailingTask and a Postgres-backed port that saves delivery-id tasks. On the way out,
 * AddTaskWhenDelayedMailingCompleted is registered on the in-memory publisher and calls
 * MailingTaskCompletedProducer. That producer uses the delivery-id fetch port and a JSON
 * KafkaTemplate. Both Kafka factories start from the spring.kafka properties held in
 * kafkaProperties.
 */
package su.obvaza.messaging.application.configuration

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.kafka.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.core.DefaultKafkaProducerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.support.serializer.JsonDeserializer
import org.springframework.kafka.support.serializer.JsonSerializer

import su.obvaza.kafka.DeliveryMailingData
import su.obvaza.kafka.KafkaMessageErrorHandler
import su.obvaza.kafka.MailingTaskCompleted
import su.obvaza.kafka.MailingTaskCompletedProducer
import su.obvaza.kafka.MailingTaskConsumer
import su.obvaza.kafka.MailingTaskService
import su.obvaza.kafka.MailingTaskServiceImpl
import su.obvaza.kafka.port.FetchDeliveryIdPort
import su.obvaza.kafka.port.SaveDeliveryIdTasksPort
import su.obvaza.kafka.rule.AddTaskWhenDelayedMailingCompleted
import su.obvaza.messaging.application.event.EventPublisherInMemory
import su.obvaza.messaging.persistence.postgres.FetchDeliveryIdPortPsql
import su.obvaza.messaging.persistence.postgres.SaveDeliveryIdTasksPortPsql
import su.obvaza.messaging.persistence.postgres.repository.DeliveryIdTasksRepository
import su.obvaza.messaging.scenario.AddDelayedMailingTask

@Configuration
@EnableKafka
class KafkaConfig {

    /**
     * Injected by field, so consumerFactory and kafkaTemplate can read it only after Spring has
     * populated this configuration instance.
     */
    @Autowired
    private lateinit var kafkaProperties: KafkaProperties

    // Consumer -----------------------------------------------

    private fun consumerFactory(): ConsumerFactory<String, DeliveryMailingData> {
        // Starts from the spring.kafka consumer properties. with returns its last expression, the
        // factory, after the deserializer settings below have been added to the map.
        return with(kafkaProperties.buildConsumerProperties()) {
            put(
                ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                StringDeserializer::class.java
            )
            put(
                ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                JsonDeserializer::class.java
            )
            // Type headers are neither used nor stripped, so every value is read as
            // DeliveryMailingData whatever type header the sender attached.
            put(JsonDeserializer.REMOVE_TYPE_INFO_HEADERS, false)
            put(JsonDeserializer.USE_TYPE_INFO_HEADERS, false)
            put(JsonDeserializer.VALUE_DEFAULT_TYPE, DeliveryMailingData::class.qualifiedName)

            // Deserializer instances are passed along with the property map, which still carries
            // the JSON type settings put above.
            DefaultKafkaConsumerFactory(
                this,
                StringDeserializer(),
                JsonDeserializer<DeliveryMailingData>()
            )
        }
    }

    /**
     * The explicit name lets a listener pick this factory by containerFactory name. Each call
     * builds a fresh consumer factory, and the nullable return type is never null here.
     */
    @Bean(name = ["mailingTaskKafkaListenerContainerFactory"])
    fun kafkaListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, DeliveryMailingData>? {
        val factory = ConcurrentKafkaListenerContainerFactory<String, DeliveryMailingData>()
        factory.consumerFactory = consumerFactory()
        // A new handler instance is created here, separate from the kafkaMessageErrorHandler bean
        // declared below.
        factory.setCommonErrorHandler(KafkaMessageErrorHandler())
        return factory
    }

    // Producer --------------------------------------------------

    @Bean
    fun kafkaTemplate(): KafkaTemplate<String, MailingTaskCompleted> {
        // Keys are sent as plain strings and values as JSON, overriding any serializer classes set
        // under spring.kafka.
        val configs = kafkaProperties.buildProducerProperties().also {
            it[ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG] = StringSerializer::class.java
            it[ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG] = JsonSerializer::class.java
        }

        // The second argument enables auto-flush, so every send flushes the producer immediately
        // instead of waiting for batching.
        return KafkaTemplate(DefaultKafkaProducerFactory(configs), true)
    }

    // Adapters ---------------------------------------------------

    @Bean
    fun saveDeliveryIdTasksPort(deliveryIdTasksRepository: DeliveryIdTasksRepository) : SaveDeliveryIdTasksPort {
        // The save and fetch adapters share the same repository bean, so what one writes the other
        // can read.
        return SaveDeliveryIdTasksPortPsql(deliveryIdTasksRepository)
    }

    @Bean
    fun fetchDeliveryIdPortPsql(deliveryIdTasksRepository: DeliveryIdTasksRepository) : FetchDeliveryIdPort {
        return FetchDeliveryIdPortPsql(deliveryIdTasksRepository)
    }

    // Rule ---------------------------------------------------------

    @Bean
    fun completeTaskRule(
        publisher: EventPublisherInMemory,
        mailingTaskCompletedProducer: MailingTaskCompletedProducer
    ) : AddTaskWhenDelayedMailingCompleted {
        // The listener is registered while this bean is created, so completion events published
        // before then never reach it. Returning it also makes it a bean.
        val listener = AddTaskWhenDelayedMailingCompleted(mailingTaskCompletedProducer)
        publisher.registerListener(listener)
        return listener
    }

    // Services  ------------------------------------------------------

    @Bean
    fun mailingTaskCompletedProducer(
        fetchDeliveryIdTasksPort: FetchDeliveryIdPort,
        kafkaTemplate: KafkaTemplate<String, MailingTaskCompleted>
    ) : MailingTaskCompletedProducer {
        return MailingTaskCompletedProducer(fetchDeliveryIdTasksPort, kafkaTemplate)
    }

    @Bean
    fun kafkaMessageErrorHandler() : KafkaMessageErrorHandler {
        return KafkaMessageErrorHandler()
    }

    /**
     * The declared return type is the implementation, and mailingTaskConsumer asks for the
     * MailingTaskService interface, which Spring resolves to this bean.
     */
    @Bean
    fun mailingTaskService(
        addDelayedMailingTask: AddDelayedMailingTask,
        saveDeliveryIdTasksPort: SaveDeliveryIdTasksPort
    ) : MailingTaskServiceImpl
    {
        return MailingTaskServiceImpl(addDelayedMailingTask, saveDeliveryIdTasksPort)
    }

    @Bean
    fun mailingTaskConsumer(
        mailingTaskService: MailingTaskService
    ) : MailingTaskConsumer
    {
        return MailingTaskConsumer(mailingTaskService)
    }
}
