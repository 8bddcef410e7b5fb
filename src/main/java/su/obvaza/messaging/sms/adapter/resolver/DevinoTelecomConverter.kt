/*
 * Builds a DevinoTelecomAdapter from an SMS property template once every setting it needs is
 * present; otherwise it returns NullSettingsSmsGateway on the left.
 */
package su.obvaza.messaging.sms.adapter.resolver

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import su.obvaza.messaging.sms.adapter.AdapterResolverImpl
import su.obvaza.messaging.sms.adapter.DevinoTelecomAdapter
import su.obvaza.messaging.sms.adapter.PhoneTransformer
import su.obvaza.messaging.sms.adapter.SmsPropertyTemplate

data object DevinoTelecomConverter : AdapterConverter {

    override fun nameAdapter(): String  = "DEVINO_TELECOM"

    /**
     * The return type narrows the interface's Either to the concrete error and adapter types,
     * which is allowed because Arrow's Either is covariant in both sides.
     */
    override fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolverImpl.NullSettingsSmsGateway, DevinoTelecomAdapter> =
        if (smsPropertyTemplate.smsUrl.isNullOrEmpty() // как-то пробрасывать ошибки
            || smsPropertyTemplate.fromSms.isNullOrEmpty()
            || smsPropertyTemplate.regexpTransformPhoneForSms.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKey.isNullOrEmpty()
            || smsPropertyTemplate.shortenUrlInMessage == null
            ) {
            AdapterResolverImpl.NullSettingsSmsGateway().left()
        } else {
            // The check above lets smart casts treat these properties as non-null here, so no !!
            // is needed.
            DevinoTelecomAdapter(
                url = smsPropertyTemplate.smsUrl,
                from = smsPropertyTemplate.fromSms,
                authKey = smsPropertyTemplate.smsAuthorizationKey,
                phoneTransformer = smsPropertyTemplate.regexpTransformPhoneForSms.let { PhoneTransformer(it) },
                shortenUrlInMessage = smsPropertyTemplate.shortenUrlInMessage
            ).right()
        }
}
