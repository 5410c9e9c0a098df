package devices

/** A device activated for the patron. */
data class DeviceActive(
    val active: Boolean,
    val activationDate: Long,
    val clientCode: String,
    val deviceId: String,
    val model: String,
    val name: String,
)
