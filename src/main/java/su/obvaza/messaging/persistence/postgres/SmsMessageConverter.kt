/*
 * Converts SMS messages between the domain and the stored row. Reading re-validates the text and
 * phone number through their value-object parsers and throws IllegalStateException when a stored
 * value no longer passes. Writing copies the plain strings.
 */
package su.obvaza.messaging.persistence.postgres

import arrow.core.Either
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.persistence.postgres.entity.SmsMessageDao
import su.obvaza.messaging.sms.SmsMessage
import su.obvaza.messaging.sms.valueobject.SmsMessageText

fun SmsMessageDao.toDomain() : SmsMessage {
    val messageText = when (val parsedMessageText = SmsMessageText.from(this.text)) {
        is Either.Right -> parsedMessageText.value
        else -> throw IllegalStateException("Message text $text incorrect")
    }

    val phoneNumber = when (val parsedPhoneNumber = PhoneNumber.from(this.phoneNumber)) {
        is Either.Right -> parsedPhoneNumber.value
        else -> throw IllegalStateException("Phone number ${this.phoneNumber} incorrect")
    }
    return SmsMessage (
        phoneNumber = phoneNumber,
        message = messageText,
        settingsKey = this.settingsKey,
    )
}

fun SmsMessage.toDao() : SmsMessageDao {
    // id 0 is passed for the new row, and settingsKey is copied as is in both directions.
    return SmsMessageDao (
        id = 0,
        text = this.message.text,
        phoneNumber = this.phoneNumber.number,
        settingsKey = this.settingsKey,
    )
}
