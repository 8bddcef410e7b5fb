package su.obvaza.mailing.rest

data class MailingData(
    val phoneNumber: String,
    val text: String,
    val settingsKey: String?,
    val gateways: List<String>
)
