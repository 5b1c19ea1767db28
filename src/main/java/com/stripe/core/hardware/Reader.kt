package com.stripe.core.hardware

import com.stripe.jvmcore.hardware.emv.CheckForCardBehavior

/**
 * A connected card reader, and what its firmware can do.
 */
abstract class Reader(
    /** How the reader's firmware notices that an inserted card was removed. */
    val checkForCardBehavior: CheckForCardBehavior,
    /** Whether the reader's firmware handles application selection itself. */
    val firmwareCanHandleSelection: Boolean,
) {
    abstract class BluetoothReader(
        checkForCardBehavior: CheckForCardBehavior,
        firmwareCanHandleSelection: Boolean,
    ) : Reader(checkForCardBehavior, firmwareCanHandleSelection) {
        class Wisepad3Reader(
            checkForCardBehavior: CheckForCardBehavior,
            firmwareCanHandleSelection: Boolean,
        ) : BluetoothReader(checkForCardBehavior, firmwareCanHandleSelection)
    }

    abstract class UsbReader(
        checkForCardBehavior: CheckForCardBehavior,
        firmwareCanHandleSelection: Boolean,
    ) : Reader(checkForCardBehavior, firmwareCanHandleSelection) {
        class Wisepad3Reader(
            checkForCardBehavior: CheckForCardBehavior,
            firmwareCanHandleSelection: Boolean,
        ) : UsbReader(checkForCardBehavior, firmwareCanHandleSelection)

        class Wisepad3SReader(
            checkForCardBehavior: CheckForCardBehavior,
            firmwareCanHandleSelection: Boolean,
        ) : UsbReader(checkForCardBehavior, firmwareCanHandleSelection)
    }
}
