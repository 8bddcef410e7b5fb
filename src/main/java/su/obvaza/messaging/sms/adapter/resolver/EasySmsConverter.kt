/*
 * Builds an EasySmsAdapter from an SMS property template, requiring six string settings to be
 * non-empty and returning NullSettingsSmsGateway on the left if any is missing.
 */
package su.obvaza.messaging.sms.adapter.resolver

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import su.obvaza.messaging.sms.adapter.AdapterResolverImpl
import su.obvaza.messaging.sms.adapter.EasySmsAdapter
import su.obvaza.messaging.sms.adapter.PhoneTransformer
import su.obvaza.messaging.sms.adapter.SmsPropertyTemplate

data object EasySmsConverter : AdapterConverter {

    override fun nameAdapter(): String = "EASY_SMS"

    /**
     * Unlike the Devino converter, this one also requires senderSms and the password, and it never
     * reads shortenUrlInMessage.
     */
    override fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolverImpl.NullSettingsSmsGateway, EasySmsAdapter> =
        if (smsPropertyTemplate.smsUrl.isNullOrEmpty()
            || smsPropertyTemplate.senderSms.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKey.isNullOrEmpty()
            || smsPropertyTemplate.smsAuthorizationKeyPassword.isNullOrEmpty()
            || smsPropertyTemplate.fromSms.isNullOrEmpty()
            || smsPropertyTemplate.regexpTransformPhoneForSms.isNullOrEmpty()
        ) {
            AdapterResolverImpl.NullSettingsSmsGateway().left()
        } else {
            // Arguments are positional, so they go in this order: url, sender, key, password,
            // from, then the phone transformer built from the regexp.
            EasySmsAdapter(
                smsPropertyTemplate.smsUrl,
                smsPropertyTemplate.senderSms,
                smsPropertyTemplate.smsAuthorizationKey,
                smsPropertyTemplate.smsAuthorizationKeyPassword,
                smsPropertyTemplate.fromSms,
                PhoneTransformer(smsPropertyTemplate.regexpTransformPhoneForSms)
            ).right()
        }
}
