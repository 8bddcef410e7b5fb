/*
 * Publishes a finished mailing task to DELIVERY_STATUS_TOPIC. It first looks up the delivery id
 * linked to the task id through FetchDeliveryIdPort. If no id is found, it logs the error and
 * sends nothing.
 */
package su.obvaza.kafka

import org.slf4j.LoggerFactory
import org.springframework.kafka.core.KafkaTemplate
import su.obvaza.kafka.port.FetchDeliveryIdPort

class MailingTaskCompletedProducer(
    private val fetchDeliveryIdPort: FetchDeliveryIdPort,
    private val kafkaTemplate: KafkaTemplate<String, MailingTaskCompleted>
) {
    fun sendMailingTaskCompleted(mailingTaskCompleted: MailingTaskCompleted) {
        LoggerFactory.getLogger(MailingTaskCompletedProducer::class.java).info("sending data to topic:'DELIVERY_STATUS'")
        fetchDeliveryIdPort.getDeliveryIdByTaskId(mailingTaskCompleted.taskId.id)
            .onRight {
                // This changes the caller's object before sending. The same delivery id is then
                // used both in the payload and as the Kafka record key.
                mailingTaskCompleted.deliveryId = it
                kafkaTemplate.send(DELIVERY_STATUS_TOPIC, it, mailingTaskCompleted)
            }
            .onLeft {
                LoggerFactory.getLogger(MailingTaskCompletedProducer::class.java)
                    .error("Can't send data to topic! ${it.description}")
            }
    }
}
