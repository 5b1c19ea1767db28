package com.stripe.core.transaction

import com.stripe.core.hardware.tipping.TippingConfig

/** The account's reader settings. Handed in by the SDK's caller. */
interface SettingsRepository {
    fun getTippingConfig(): TippingConfig
}
