package com.stripe.core.hardware.updates

/**
 * Reads the reader's installed settings to find out which updates it needs. Handed in by the SDK's
 * caller.
 */
interface ReaderConfigurationUpdateController {
    fun readSettings(readConfigs: Boolean, readFirmware: Boolean, readKeys: Boolean)
}
