/*
 * Looks up the delivery id saved for a task id through the repository. It returns it as Right, or
 * as a Left DeliveryIdError naming the task when there is no row or the row has no delivery id.
 */
package su.obvaza.messaging.persistence.postgres

import arrow.core.Either
import arrow.core.left
import arrow.core.right

import su.obvaza.kafka.port.FetchDeliveryIdPort
import su.obvaza.messaging.persistence.postgres.repository.DeliveryIdTasksRepository

class FetchDeliveryIdPortPsql(
    private val deliveryIdTasksRepository: DeliveryIdTasksRepository
) : FetchDeliveryIdPort {

    override fun getDeliveryIdByTaskId(taskId: String): Either<FetchDeliveryIdPort.DeliveryIdError, String> =
        deliveryIdTasksRepository.findFirstByTaskId(taskId)?.deliveryId?.right()
            ?: FetchDeliveryIdPort.DeliveryIdError("No delivery id for task $taskId").left()
}
