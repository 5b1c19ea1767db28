package com.example.megapospointofsale.printer

/**
 * A printer found by a scan. address and type are what connect() takes back.
 */
data class PrinterInfo(
    val name: String,
    val address: String,
    val type: String // "bluetooth", "usb"
) {
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "address" to address,
        "type" to type
    )
}
