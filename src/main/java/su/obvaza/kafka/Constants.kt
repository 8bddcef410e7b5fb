/*
 * Kafka topic names and consumer group id shared by this package.
 */
package su.obvaza.kafka

const val DELIVERY_TASK_TOPIC = "DELIVERY_TASK"
const val DELIVERY_STATUS_TOPIC = "DELIVERY_STATUS"
const val GROUP_ID = "mail-task-group-id"
