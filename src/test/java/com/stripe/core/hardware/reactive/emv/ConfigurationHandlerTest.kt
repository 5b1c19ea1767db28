/*
 * Checks DeviceInfoRepository.storeConfigIntoMerchantNameTag for every BBPosHardware value. It
 * must be false for the eleven listed devices, true for all others, and true when no hardware is
 * set.
 */
package com.stripe.core.hardware.reactive.emv

import com.stripe.jvmcore.device.DeviceInfoRepository
import com.stripe.proto.model.common.BBPosHardware
import com.stripe.proto.model.common.HardwareModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigurationHandlerTest {
    private fun store(hardware: BBPosHardware?) =
        DeviceInfoRepository(HardwareModel(bbpos_hardware = hardware)).storeConfigIntoMerchantNameTag

    @Test
    fun storesConfigIntoMerchantNameTagExceptOnTheListedDevices() {
        val listed = setOf(
            BBPosHardware.WISEPOS_E, BBPosHardware.WISEPOS_E_DEBUG, BBPosHardware.WISEPOS_E_DEVKIT,
            BBPosHardware.STRIPE_S700, BBPosHardware.STRIPE_S700_DEBUG, BBPosHardware.STRIPE_S700_DEVKIT,
            BBPosHardware.SHOPIFY_ETNA, BBPosHardware.SHOPIFY_ETNA_DEBUG,
            BBPosHardware.S7, BBPosHardware.S7_DEBUG, BBPosHardware.WISEPOSPLUS
        )
        for (hardware in BBPosHardware.values()) {
            // The hardware name is the assertion message, so a failure names the device whose flag
            // is wrong.
            assertEquals(hardware.name, hardware !in listed, store(hardware))
        }
        // A HardwareModel with no hardware still stores the config.
        assertTrue(store(null))
    }
}
