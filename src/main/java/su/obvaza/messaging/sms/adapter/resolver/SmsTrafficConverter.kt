/*
 * Builds an SmsTrafficAdapter from an SMS property template and splits a semicolon-joined URL into
 * a primary address and an optional alternative one. Missing settings yield NullSettingsSmsGateway
 * on the left.
 */
package su.obvaza.messaging.sms.adapter.resolver

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.adapter.AdapterResolver
import su.obvaza.messaging.sms.adapter.AdapterResolverImpl
import su.obvaza.messaging.sms.adapter.PhoneTransformer
import su.obvaza.messaging.sms.adapter.SmsPropertyTemplate
import su.obvaza.messaging.sms.adapter.SmsTrafficAdapter

data object SmsTrafficConverter : AdapterConverter {

    override fun nameAdapter(): String = "SMS_TRAFFIC"

    /**
     * Keeps the interface's wide return types rather than narrowing them as the other converters
     * here do.
     */
    override fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolver.AdapterResolveError, Adapter> =
        if (smsPropertyTemplate.smsUrl.isNullOrEmpty()
            || smsPropertyTemplate.fromSms.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKey.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKeyPassword.isNullOrEmpty()
            || smsPropertyTemplate.regexpTransformPhoneForSms.isNullOrEmpty()
        ) {
            AdapterResolverImpl.NullSettingsSmsGateway().left()
        } else {
            // url starts from the smart-cast, non-null smsUrl, so it stays a non-null String after
            // it is reassigned.
            var url = smsPropertyTemplate.smsUrl
            // Stays null when smsUrl has no semicolon, so the adapter then gets only the primary
            // address.
            var alternativeUrl: String? = null

            // "primary;alternative" holds a fallback address after the separator
            if (url.contains(";")) {
                // With "a;b;c", url becomes "a", alternativeUrl becomes "b" and "c" is dropped; a
                // trailing "a;" leaves alternativeUrl empty rather than null.
                val urls = url.split(";")
                url = urls[0]
                alternativeUrl = urls[1]
            }

            SmsTrafficAdapter(
                url,
                alternativeUrl,
                smsPropertyTemplate.smsAuthorizationKey,
                smsPropertyTemplate.smsAuthorizationKeyPassword,
                smsPropertyTemplate.fromSms,
                PhoneTransformer(smsPropertyTemplate.regexpTransformPhoneForSms)
            ).right()
        }
}
