package su.obvaza.messaging.persistence.postgres

import arrow.core.Either
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.persistence.postgres.entity.TelegramMessageDao
import su.obvaza.messaging.telegram.TelegramMessage
import su.obvaza.messaging.telegram.valueobject.MessageText

fun TelegramMessageDao.toDomain() : TelegramMessage {
    // Any result that is not Right, meaning validation returned a Left, shows the stored text
    // breaks MessageText rules, and loading stops with IllegalStateException.
    val messageText = when (val parsedMessageText = MessageText.from(this.text)) {
        is Either.Right -> parsedMessageText.value
        else -> throw IllegalStateException("Message text $text incorrect")
    }

    // The stored phone number goes through the same check, and a failing one throws the same way.
    val phoneNumber = when (val parsedPhoneNumber = PhoneNumber.from(this.phoneNumber)) {
        is Either.Right -> parsedPhoneNumber.value
        else -> throw IllegalStateException("Phone number ${this.phoneNumber} incorrect")
    }
    return TelegramMessage (
        messageText = messageText,
        phoneNumber = phoneNumber,
    )
}

fun TelegramMessage.toDao() : TelegramMessageDao {
    // The domain message supplies no id, so a fixed 0 is passed.
    return TelegramMessageDao (
        id = 0,
        text = this.messageText.text,
        phoneNumber = this.phoneNumber.number,
    )
}
