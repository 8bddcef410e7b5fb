/*
 * Records the pairing of a delivery id with a TaskId and returns nothing.
 */
package su.obvaza.kafka.port

import su.obvaza.messaging.TaskId

interface SaveDeliveryIdTasksPort {

    fun save(deliveryId: String, taskId: TaskId)
}
