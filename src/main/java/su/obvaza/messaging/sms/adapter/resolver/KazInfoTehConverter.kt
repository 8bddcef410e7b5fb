/*
 * Builds a KazInfoTehAdapter from an SMS property template when its URL, sender, phone regexp and
 * auth key are all non-empty; otherwise it yields NullSettingsSmsGateway on the left.
 */
package su.obvaza.messaging.sms.adapter.resolver

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import su.obvaza.messaging.sms.adapter.AdapterResolverImpl
import su.obvaza.messaging.sms.adapter.KazInfoTehAdapter
import su.obvaza.messaging.sms.adapter.PhoneTransformer
import su.obvaza.messaging.sms.adapter.SmsPropertyTemplate

data object KazInfoTehConverter : AdapterConverter {

    override fun nameAdapter(): String = "KAZ_INFO_TEH"

    override fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolverImpl.NullSettingsSmsGateway, KazInfoTehAdapter> =
        if (smsPropertyTemplate.smsUrl.isNullOrEmpty()
            || smsPropertyTemplate.fromSms.isNullOrEmpty()
            || smsPropertyTemplate.regexpTransformPhoneForSms.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKey.isNullOrEmpty()
        ) {
            AdapterResolverImpl.NullSettingsSmsGateway().left()
        } else {
            KazInfoTehAdapter(
                url = smsPropertyTemplate.smsUrl,
                from = smsPropertyTemplate.fromSms,
                authKey = smsPropertyTemplate.smsAuthorizationKey,
                phoneTransformer = smsPropertyTemplate.regexpTransformPhoneForSms.let { PhoneTransformer(it) },
            ).right()
        }
}
