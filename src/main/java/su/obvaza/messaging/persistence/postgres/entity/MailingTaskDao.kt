/*
 * JPA entity for a mailing task, keyed by a caller-supplied taskId. It owns an optional Telegram
 * message and an optional SMS message through one-to-one foreign-key columns, and it carries a
 * creation timestamp and an optional session id.
 */
package su.obvaza.messaging.persistence.postgres.entity

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import java.sql.Timestamp

/**
 * With CascadeType.ALL on both links, saving, merging or removing a task does the same to its
 * attached message rows. Either link may be null.
 */
@Entity(name = "mailing_task")
@Table(name = "mailing_tasks")
data class MailingTaskDao(
    @Id
    @Column(name = "task_id")
    var taskId: String,

    @Column(name = "messages_order")
    var messagesOrder: String,

    @OneToOne(
        cascade = [CascadeType.ALL],
    )
    @JoinColumn(
        name = "message_telegram_id",
        referencedColumnName = "id"
    )
    var telegramMessage: TelegramMessageDao?,

    @OneToOne(
        cascade = [CascadeType.ALL],
    )
    @JoinColumn(
        name = "message_sms_id",
        referencedColumnName = "id"
    )
    var smsMessage: SmsMessageDao?,

    @Column(name = "created_at")
    var createdAt: Timestamp,

    @Column(name = "session_id")
    var sessionId: String? = null,
)
