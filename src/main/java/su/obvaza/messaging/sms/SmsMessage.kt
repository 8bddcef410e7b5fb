/*
 * Sends an SMS by asking its adapter factory for the adapter that matches settingsKey, then
 * passing the text and phone number to that adapter. A factory error or an adapter error becomes
 * an error SendingResult. Only success at both steps gives ok.
 */
package su.obvaza.messaging.sms

import arrow.core.Either
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.Message
import su.obvaza.messaging.sms.adapter.CacheAdapterFactoryRest
import su.obvaza.messaging.sms.valueobject.SmsMessageText

class SmsMessage(
        val phoneNumber: PhoneNumber,
        val message: SmsMessageText,
        val settingsKey: String
) : Message("SMS") {
    /**
     * Mutable, so a different factory can be set before send is called.
     */
    var adapterFactory: AdapterFactory = CacheAdapterFactoryRest

    override fun send(): Message.SendingResult {
        val sending = adapterFactory.resolveForKey(settingsKey).map { it.execute(message.text, phoneNumber) }
        return sending.fold(
                {
                    // An empty key is shown as <default> in the error text.
                    Message.SendingResult.error("Sms adapter by ${settingsKey.ifEmpty { "<default>" }} has errors: ${it.description}")
                },
                { res ->
                    res.fold({
                        Message.SendingResult.error(it.description)
                    }, {
                        Message.SendingResult.ok()
                    })
                }
        )
    }
}
