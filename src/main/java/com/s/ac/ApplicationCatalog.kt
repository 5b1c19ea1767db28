package com.s.ac

/** Payment applications known by their application id (hex). */
enum class ApplicationCatalog(val id: String) {
    VISA("A0000000031010"),
    VISA_ELECTRON("A0000000032010"),
    MASTERCARD("A0000000041010"),
    MAESTRO("A0000000043060"),
    AMERICAN_EXPRESS("A00000002501"),
    DISCOVER("A0000001523010"),
    INTERAC("A0000002771010"),
    JCB("A0000000651010"),
    ;

    companion object {
        /** The application with this id (case-insensitive), or null. */
        fun fromId(id: String?): ApplicationCatalog? = entries.firstOrNull { it.id.equals(id, ignoreCase = true) }
    }
}
