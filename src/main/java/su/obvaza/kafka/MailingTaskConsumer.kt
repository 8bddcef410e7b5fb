/*
 * Kafka listener that takes delivery task messages from DELIVERY_TASK_TOPIC and passes each one to
 * MailingTaskService.executeTask. It logs the outcome and returns the service's Either unchanged.
 */
package su.obvaza.kafka

import arrow.core.Either
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener

class MailingTaskConsumer(
    private val mailingTaskService: MailingTaskService
) {
    @KafkaListener(
        containerFactory = "mailingTaskKafkaListenerContainerFactory",
        topics = [DELIVERY_TASK_TOPIC],
        groupId = GROUP_ID
    )
    /**
     * executeTask returns a Left only when the delivery id is empty, so the error branch logs
     * nothing else. Extraction and scheduling failures are logged inside the service instead.
     */
    fun taskConsumer(mailingData: DeliveryMailingData): Either<SaveDeliveryTaskError, Unit> {
        LoggerFactory.getLogger(MailingTaskConsumer::class.java).info("Message received from: [${mailingData.phoneNumber}]")
        return mailingTaskService.executeTask(mailingData)
            .onRight { LoggerFactory.getLogger(MailingTaskConsumer::class.java).info("Executing task with id {}", mailingData.id) }
            .onLeft { LoggerFactory.getLogger(MailingTaskConsumer::class.java).error("Can't send data to topic! ${it.description}")
            }
    }
}
