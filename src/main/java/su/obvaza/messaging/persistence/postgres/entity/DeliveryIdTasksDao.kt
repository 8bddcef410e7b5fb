/*
 * JPA entity that links one task_id, the primary key, to one delivery_id. The caller sets taskId;
 * nothing generates it.
 */
package su.obvaza.messaging.persistence.postgres.entity

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity(name = "delivery_id_tasks")
@Table(name = "delivery_id_tasks")
class DeliveryIdTasksDao(
    @Id
    @Column(name = "task_id")
    var taskId: String,
    @Column(name = "delivery_id")
    var deliveryId: String,
 )
