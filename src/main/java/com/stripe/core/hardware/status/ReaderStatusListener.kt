package com.stripe.core.hardware.status

import com.stripe.core.hardware.ReaderConfiguration
import com.stripe.core.hardware.tipping.TipSelectionResult
import com.stripe.jvmcore.hardware.emv.TransactionResult
import com.stripe.jvmcore.hardware.status.CancellationType
import com.stripe.jvmcore.hardware.status.ReaderDisplayMessage
import com.stripe.jvmcore.hardware.status.ReaderEvent

/**
 * Hears what the reader reports while it takes a card. Handed in by the SDK's caller.
 */
interface ReaderStatusListener {
    /** The reader now waits for a card in the ways [readerConfiguration] allows. */
    fun handleRequestReaderConfiguration(readerConfiguration: ReaderConfiguration)

    /** The current operation was cancelled; [cancellationType] is null when the reader did not say when. */
    fun handleCancellation(cancellationType: CancellationType? = null)

    fun handleReaderEvent(event: ReaderEvent)

    fun handleReaderDisplayMessage(message: ReaderDisplayMessage)

    fun handleApplicationSelectionRequest()

    fun handleAccountTypeSelectionRequest()

    fun handleTransactionResult(result: TransactionResult.Result)

    fun handleTipSelectionResult(result: TipSelectionResult)
}
