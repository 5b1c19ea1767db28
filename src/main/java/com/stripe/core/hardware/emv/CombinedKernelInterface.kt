package com.stripe.core.hardware.emv

import com.stripe.jvmcore.hardware.emv.CardStatus
import com.stripe.jvmcore.hardware.emv.Confirmation
import com.stripe.jvmcore.hardware.emv.TransactionResult

/**
 * The EMV kernel that reader callbacks drive. Handed in by the SDK's caller.
 */
interface CombinedKernelInterface {
    /** Clears the state of the current transaction. */
    fun reset()

    fun cancel()

    fun handleCardStatus(cardStatus: CardStatus)

    /** Asks the kernel to check whether a card is still inserted. */
    fun checkForInsertedCard()

    fun handleApplicationSelectionRequest(applications: List<String>)

    fun handleAccountTypeSelectionRequest()

    fun handleFinalConfirmationRequest()

    /** An online authorisation request, as TLV hex. */
    fun handleAuthRequest(tlv: String)

    /** The final (batch or reversal) data of a transaction, as TLV hex. */
    fun handleFinalData(tlv: String)

    fun handleResult(result: TransactionResult.Result)

    /** The number of PIN digits entered so far. */
    fun handlePinDisplayUpdate(digits: Int)

    fun handlePinEntryRequest()

    /** A PIN entry that completed, with null for success or the error that ended it. */
    fun handlePinReceived(error: Confirmation.Pin.Error?)
}
