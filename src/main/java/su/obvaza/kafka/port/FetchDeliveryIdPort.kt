/*
 * Looks up the delivery id for a task id, returning either a DeliveryIdError or the id.
 */
package su.obvaza.kafka.port

import arrow.core.Either

interface FetchDeliveryIdPort {

    fun getDeliveryIdByTaskId(taskId: String): Either<DeliveryIdError, String>

    class DeliveryIdError(val description: String)
}
