/*
 * Groups the nullable settings for an SMS gateway, such as URL, sender, credentials and gateway
 * type, into one value.
 */
package su.obvaza.messaging.sms.adapter

data class SmsPropertyTemplate (
  val smsUrl: String?,
  val regexpTransformPhoneForSms: String?,
  val fromSms: String?,
  val senderSms: String?,
  val smsGateType: String?,
  val smsAuthorizationKey : String?,
  val smsAuthorizationKeyPassword : String?,
  val shortenUrlInMessage: Boolean?
)
