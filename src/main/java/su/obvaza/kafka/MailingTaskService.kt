/*
 * Contract for turning one delivery message into a scheduled mailing task.
 */
package su.obvaza.kafka

import arrow.core.Either

interface MailingTaskService {
    fun executeTask(mailingData: DeliveryMailingData): Either<SaveDeliveryTaskError, Unit>
}
