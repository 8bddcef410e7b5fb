/*
 * Carries a validation failure description through extractMessages as a Message; it can never be
 * sent.
 */
package su.obvaza.kafka

import su.obvaza.messaging.Message

class ErrorMessage(val description: String) : Message("ERROR_MESSAGE") {
    override fun send(): SendingResult {
        throw UnsupportedOperationException("Send not available for bad message.")
    }
}
