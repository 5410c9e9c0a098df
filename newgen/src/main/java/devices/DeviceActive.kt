package devices

/** A device activated for the patron; `d()` is the device's id. */
data class DeviceActive(
    val active: Boolean,
    val activationDate: Long,
    val clientCode: String,
    val deviceId: String,
    val model: String,
    val name: String,
) {
    fun d() = deviceId
}
