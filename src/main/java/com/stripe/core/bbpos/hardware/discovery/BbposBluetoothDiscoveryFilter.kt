package com.stripe.core.bbpos.hardware.discovery

import javax.inject.Inject

/**
 * Chooses which Bluetooth devices found while discovering are card readers.
 */
class BbposBluetoothDiscoveryFilter @Inject constructor()
