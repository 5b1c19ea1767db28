/*
 * Works out, for each reader hardware model, whether configuration is stored in the merchant name
 * tag. It is exposed as an extension property on DeviceInfoRepository.
 */
package com.stripe.core.hardware.reactive.emv

import com.stripe.jvmcore.device.DeviceInfoRepository
import com.stripe.proto.model.common.BBPosHardware

val DeviceInfoRepository.storeConfigIntoMerchantNameTag: Boolean
    get() {
        return when (hardwareModel.bbpos_hardware) {
            // These models return false. The when has no else branch, so any new BBPosHardware
            // constant must be added to one of the two groups before this compiles.
            BBPosHardware.WISEPOS_E,
            BBPosHardware.STRIPE_S700,
            BBPosHardware.SHOPIFY_ETNA,
            BBPosHardware.WISEPOS_E_DEBUG,
            BBPosHardware.WISEPOS_E_DEVKIT,
            BBPosHardware.STRIPE_S700_DEBUG,
            BBPosHardware.STRIPE_S700_DEVKIT,
            BBPosHardware.SHOPIFY_ETNA_DEBUG,
            BBPosHardware.S7,
            BBPosHardware.S7_DEBUG,
            BBPosHardware.WISEPOSPLUS -> false
            // An unset model and a null hardware value both count as true, the same as these
            // reader models.
            BBPosHardware.CHIPPER2X,
            BBPosHardware.WISECUBE,
            BBPosHardware.CHIPPER1X,
            BBPosHardware.WISEPAD3,
            BBPosHardware.WISEPAD3S,
            BBPosHardware.STRIPEM2,
            BBPosHardware.BBPOS_MODEL_NOT_SET,
            null -> true
        }
    }
