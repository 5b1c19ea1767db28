package com.stripe.core.hardware.dagger

/**
 * Marks code that only applies to Bluetooth and USB readers with a PIN pad.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class BluetoothUsbPinPadReaders
