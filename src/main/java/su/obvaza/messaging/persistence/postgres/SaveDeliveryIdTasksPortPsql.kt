/*
 * Records which task a delivery id produced by saving one DeliveryIdTasksDao row per call.
 * FetchDeliveryIdPortPsql later reads that pair back by task id.
 */
package su.obvaza.messaging.persistence.postgres

import su.obvaza.kafka.port.SaveDeliveryIdTasksPort
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.persistence.postgres.entity.DeliveryIdTasksDao
import su.obvaza.messaging.persistence.postgres.repository.DeliveryIdTasksRepository

class SaveDeliveryIdTasksPortPsql(
    private val deliveryIdTasksRepository: DeliveryIdTasksRepository
) : SaveDeliveryIdTasksPort {

    override fun save(deliveryId: String, taskId: TaskId) {
        deliveryIdTasksRepository.save(DeliveryIdTasksDao(taskId = taskId.id, deliveryId = deliveryId))
    }
}
