/*
 * Turns one delivery request into one message per requested gateway, or into a single error.
 * extractMessages walks gatewaysOrder and asks a per-gateway builder for each name. The builders
 * check the text and phone number and return either a real message or an ErrorMessage, while
 * unknown names become BadMessage. These placeholder Message subclasses let failures travel in the
 * same stream until the final decision.
 */
package su.obvaza.kafka

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.mailing.common.valueobject.PhoneNumber.PhoneNumberError.PhoneNumberIncorrect
import su.obvaza.messaging.Message
import su.obvaza.messaging.sms.SmsMessage
import su.obvaza.messaging.sms.valueobject.SmsMessageText
import su.obvaza.messaging.telegram.TelegramMessage
import su.obvaza.messaging.telegram.valueobject.MessageText

data class DeliveryMailingData(
    val id: String,
    val phoneNumber: String,
    val message: String,
    val settingsKey: String?,
    val gatewaysOrder: List<String>
)

/**
 * Messages keep the order of gatewaysOrder, and a gateway listed twice yields two messages.
 * Example: ["SMS", "FAX"] gives GatewaysDoNotExist(["FAX"]) even when the SMS data is valid, and
 * an empty gatewaysOrder gives an empty Right list.
 */
fun DeliveryMailingData.extractMessages(): Either<ExtractMessageError, List<Message>> {
    val messages = mutableListOf<Message>()
    val badGateways = mutableListOf<String>()
    /**
     * A set, so the same error text produced by both gateways is kept once.
     */
    val errors = mutableSetOf<String>()

    gatewaysOrder.forEach {
        when (val message = when (it) {
            "TELEGRAM" -> extractTelegramMessage(this)
            "SMS" -> extractSmsMessage(this)
            else -> BadMessage(it)
        }) {
            is BadMessage -> badGateways += message.gatewayDescription
            is ErrorMessage -> errors += message.description
            else -> messages += message
        }
    }

    /**
     * Unknown gateways take priority, so any validation errors collected alongside them are
     * dropped.
     */
    return when {
        badGateways.isNotEmpty() -> ExtractMessageError.GatewaysDoNotExist(badGateways).left()
        errors.isNotEmpty() -> ExtractMessageError.OccurredErrors(errors).left()
        else -> messages.right()
    }
}

private fun extractSmsMessage(data: DeliveryMailingData): Message {
    // The text is checked before the phone number, so when both are invalid only the text error is
    // reported; a null settingsKey is replaced before building SmsMessage.
    return SmsMessageText.from(data.message).flatMap { smsMessageText ->
        PhoneNumber.from(data.phoneNumber).map { phoneNumber ->
            SmsMessage(phoneNumber, smsMessageText, data.settingsKey ?: "")
        }
    }.fold(
        {
            // Only an incorrect phone number and an overlong text get their own descriptions;
            // every other error type falls to the generic one.
            ErrorMessage(
                when(it) {
                    is PhoneNumberIncorrect -> "Некорректный номер телефона"
                    is SmsMessageText.MessageTextError.TextVeryLongError -> "Слишком длинное сообщение"
                    else -> "Неизвестная ошибка"
                }
            )
        },
        {
            it
        }
    )
}

private fun extractTelegramMessage(data: DeliveryMailingData): Message {
    // Same flow as the SMS builder, but the text is checked by MessageText and no settings key is
    // passed.
    return MessageText.from(data.message).flatMap { messageText ->
        PhoneNumber.from(data.phoneNumber).map { phoneNumber ->
            TelegramMessage(messageText, phoneNumber)
        }
    }.fold(
        {
            ErrorMessage(
                when(it) {
                    is PhoneNumberIncorrect -> "Некорректный номер телефона"
                    is MessageText.MessageTextError.TextVeryLongError -> "Слишком длинное сообщение"
                    else -> "Неизвестная ошибка"
                }
            )
        },
        {
            it
        }
    )
}
