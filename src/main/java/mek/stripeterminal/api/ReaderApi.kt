package mek.stripeterminal.api

data class ReaderApi(
    val deviceType: DeviceTypeApi?,
    val simulated: Boolean,
    val serialNumber: String,
    val label: String?,
    val locationId: String?
) {

    /**
     * Fields go out as a positional list in declaration order. The device type travels as its
     * ordinal, and absent values stay null.
     */
    fun serialize(): List<Any?> {
        return listOf(
            deviceType?.ordinal, simulated, serialNumber, label, locationId
        )
    }
}
