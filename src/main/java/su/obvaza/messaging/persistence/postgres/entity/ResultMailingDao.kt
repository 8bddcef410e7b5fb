/*
 * JPA entity that records the outcome for a named message of a task: its state, a description and
 * the time it ran.
 */
package su.obvaza.messaging.persistence.postgres.entity

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.sql.Timestamp

/**
 * taskId is a plain string column, not a mapped relation to the task entity, and the database
 * fills id from an identity column.
 */
@Entity(name = "mailing_result")
@Table(name = "mailing_results")
data class ResultMailingDao (
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long,

    @Column(name = "task_id")
    var taskId: String,

    @Column(name = "message_name")
    var messageName: String,

    @Column(name = "state")
    var state: String,

    @Column(name = "description")
    var description: String,

    @Column(name = "executed_time")
    var executedTime: Timestamp
)
