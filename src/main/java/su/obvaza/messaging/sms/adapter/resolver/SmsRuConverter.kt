/*
 * Builds an SmsRuAdapter from an SMS property template, checking the same four settings as the
 * KazInfoTeh converter and returning NullSettingsSmsGateway on the left when any is null or empty.
 */
package su.obvaza.messaging.sms.adapter.resolver

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import su.obvaza.messaging.sms.adapter.AdapterResolverImpl
import su.obvaza.messaging.sms.adapter.PhoneTransformer
import su.obvaza.messaging.sms.adapter.SmsPropertyTemplate
import su.obvaza.messaging.sms.adapter.SmsRuAdapter

data object SmsRuConverter : AdapterConverter {

    override fun nameAdapter(): String = "SMS_RU"

    override fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolverImpl.NullSettingsSmsGateway, SmsRuAdapter> =
        if (smsPropertyTemplate.smsUrl.isNullOrEmpty() // как-то пробрасывать ошибки
            || smsPropertyTemplate.fromSms.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKey.isNullOrEmpty()
            || smsPropertyTemplate.regexpTransformPhoneForSms.isNullOrEmpty()
        ) {
            AdapterResolverImpl.NullSettingsSmsGateway().left()
        } else {
            // The authorization key is passed as apiId, so that template setting holds this
            // gateway's API identifier.
            SmsRuAdapter(
                url = smsPropertyTemplate.smsUrl,
                apiId = smsPropertyTemplate.smsAuthorizationKey,
                from = smsPropertyTemplate.fromSms,
                phoneTransformer = smsPropertyTemplate.regexpTransformPhoneForSms.let { PhoneTransformer(it) }
            ).right()
        }
}
