/*
 * Turns a mailing request into one message for each requested gateway. Each gateway name becomes a
 * Telegram or SMS message, or a marker for an unknown name or a failed validation. The markers are
 * sorted into their own collections. Unknown gateways are reported first, then validation errors,
 * and only if there are neither is the message list returned.
 */
package su.obvaza.mailing.rest

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.Message
import su.obvaza.messaging.sms.SmsMessage
import su.obvaza.messaging.sms.valueobject.SmsMessageText
import su.obvaza.messaging.telegram.TelegramMessage
import su.obvaza.messaging.telegram.valueobject.MessageText

data class MailingData(
    val phoneNumber: String,
    val text: String,
    val settingsKey: String?,
    val gateways: List<String>
)

/**
 * Example: gateways ["SMS","FAX","TELEGRAM"] with valid text and phone give
 * GatewaysDoNotExist(["FAX"]), and the two good messages are dropped. Duplicate names such as
 * ["SMS","SMS"] give two SMS messages. An empty gateways list gives an empty list on the right
 * side.
 */
fun MailingData.extractMessages(): Either<ExtractMessageError, List<Message>> {
    val messages: MutableList<Message> = mutableListOf()
    val badGateways = mutableListOf<String>()
    /**
     * A set, so two gateways that both reject the phone number add one description.
     */
    val errors = mutableSetOf<String>()

    gateways.forEach { gateway ->
        when(val message = when(gateway) {
            "TELEGRAM" -> extractTelegramMessage()
            "SMS" -> extractSmsMessage()
            else -> BadMessage(gateway)
        }) {
            is BadMessage -> badGateways.add(message.gatewayDescription)
            is ErrorMessage -> errors.add(message.description)
            else -> messages.add(message)
        }
    }

    /**
     * Only one kind of failure is ever returned. Validation errors are hidden while any gateway
     * name is unknown.
     */
    return when {
        badGateways.isNotEmpty() -> ExtractMessageError.GatewaysDoNotExist(badGateways).left()
        errors.isNotEmpty() -> ExtractMessageError.OccurredErrors(errors).left()
        else -> messages.right()
    }
}

private fun MailingData.extractSmsMessage(): Message {
    // The text is checked before the phone. If the text fails, the phone is never checked and only
    // the text error is reported. A null settingsKey becomes an empty string.
    return SmsMessageText.from(text).flatMap { smsMessageText ->
        PhoneNumber.from(phoneNumber).map { phoneNumber -> // TODO - надо ли нормализовать номер телефона в MailingData.extractSmsMessage?
            SmsMessage(
                phoneNumber,
                smsMessageText,
                settingsKey ?: "" // TODO - перенести формлирование ключа в контекст сущности, надо получить связывание объектов.
            )
        }
    }.fold(
        { error ->
            val description = when {
                // Any other error from either check maps to the generic unknown-error text.
                error is PhoneNumber.PhoneNumberError.PhoneNumberIncorrect -> "Некорректный номер телефона"
                error is SmsMessageText.MessageTextError.TextVeryLongError -> "Слишком длинное сообщение"
                else -> "Неизвестная ошибка"
            }
            ErrorMessage(description)
        },
        { sms ->
            sms
        }
    )
}

private fun MailingData.extractTelegramMessage(): Message {
    // Same flow as the SMS case but with Telegram text rules and no settings key.
    return MessageText.from(text).flatMap { messageText ->
        PhoneNumber.from(phoneNumber).map { phoneNumber ->
            TelegramMessage(
                messageText,
                phoneNumber
            )
        }
    }.fold(
        { error ->
            val description = when {
                error is PhoneNumber.PhoneNumberError.PhoneNumberIncorrect -> "Некорректный номер телефона"
                error is MessageText.MessageTextError.TextVeryLongError -> "Слишком длинное сообщение"
                else -> "Неизвестная ошибка"
            }
            ErrorMessage(description)
        },
        { telegram ->
            telegram
        }
    )
}
