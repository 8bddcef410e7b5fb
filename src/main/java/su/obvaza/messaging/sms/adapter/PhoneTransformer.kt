package su.obvaza.messaging.sms.adapter

import su.obvaza.mailing.common.valueobject.PhoneNumber

class PhoneTransformer(
    val transformMask: String,
) {

    // Every "\1" in the mask is replaced by the phone number
    fun transform(phoneNumber: PhoneNumber): String {
        // Literal text match, not regex; a mask without \1 comes back unchanged.
        return transformMask.replace("\\1", phoneNumber.number)
    }
}
