/*
 * Marks a requested gateway name that is unknown. It only carries that name and cannot be sent.
 */
package su.obvaza.mailing.rest

import su.obvaza.messaging.Message

class BadMessage(val gatewayDescription: String) : Message("FAKE_BAD_PORT") {

    override fun send(): SendingResult {
        throw UnsupportedOperationException("Send not available for bad message.")
    }
}
