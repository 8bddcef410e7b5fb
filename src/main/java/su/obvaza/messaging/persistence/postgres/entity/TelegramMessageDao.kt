/*
 * Maps rows of the telegram_messages table: message text and phone number, keyed by an id the
 * database generates on insert.
 */
package su.obvaza.messaging.persistence.postgres.entity

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * The entity name differs from the table name.
 */
@Entity(name = "telegram_message")
@Table(name = "telegram_messages")
data class TelegramMessageDao(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long,

    @Column(name = "text")
    var text: String,

    @Column(name = "phone_number")
    var phoneNumber: String,
)
