package su.obvaza.kafka

data class DeliveryMailingData(
    val id: String,
    val phoneNumber: String,
    val message: String,
    val settingsKey: String?,
    val gatewaysOrder: List<String>
)
