/*
 * Represents a text addressed to a phone number and sent through the bot's HTTP endpoint. The
 * port's outcome is turned into a SendingResult. Equality and hash depend only on the text and the
 * phone number.
 */
package su.obvaza.messaging.telegram

import arrow.core.Either
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.Message
import su.obvaza.messaging.telegram.valueobject.MessageText

class TelegramMessage(
        val messageText: MessageText,
        val phoneNumber: PhoneNumber
) : Message("TELEGRAM") {

    override fun send(): SendingResult {
        // A Left carries the port's error text into SendingResult.error. A Right means the bot
        // answered with status 200.
        return when(val pushMessageResult = TelegramRestPort.pushMessageToUser(messageText.text, phoneNumber.number)) {
            is Either.Right -> SendingResult.ok()
            is Either.Left -> SendingResult.error(pushMessageResult.value.message)
        }
    }

    override fun equals(other: Any?): Boolean = (other is TelegramMessage)
            && messageText == other.messageText
            && phoneNumber == other.phoneNumber

    override fun hashCode(): Int = messageText.hashCode() + phoneNumber.hashCode()
}
