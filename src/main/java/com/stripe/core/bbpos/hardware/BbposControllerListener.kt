/*
 * Declares one abstract handler for each event the device SDK reports during a card transaction:
 * waiting for and reading a card, selection and confirmation, online processing, batch or reversal
 * data, the result, PIN and amount entry, and tamper. The constructor's listeners, factory and
 * discovery filter are kept as private properties. The debug-log flag comes as a Provider, so its
 * value is read at each get() call rather than fixed when the object is built.
 */
package com.stripe.core.bbpos.hardware

import com.stripe.bbpos.sdk.CardData
import com.stripe.bbpos.sdk.CheckCardMode
import com.stripe.bbpos.sdk.CheckCardResult
import com.stripe.bbpos.sdk.DisplayText
import com.stripe.bbpos.sdk.PinData
import com.stripe.bbpos.sdk.PinEntryResult
import com.stripe.bbpos.sdk.PinEntrySource
import com.stripe.bbpos.sdk.TransactionResult
import com.stripe.core.bbpos.hardware.api.AmountInputResult
import com.stripe.core.bbpos.hardware.discovery.BbposBluetoothDiscoveryFilter
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.jvmcore.hardware.emv.ConfigurationListener
import com.stripe.jvmcore.hardware.status.BbposTamper
import javax.inject.Provider

/**
 * Receives the card-reader device SDK's callbacks. Subclasses turn them into kernel and reader
 * status calls.
 */
abstract class BbposControllerListener(
    private val readerStatusListener: ReaderStatusListener,
    private val configurationListener: ConfigurationListener,
    private val bbposReaderInfoFactory: BbposReaderInfoFactory,
    private val discoveryFilter: BbposBluetoothDiscoveryFilter,
    private val debugLogsShouldBeSentToSplunk: Provider<Boolean>,
) {
    /** The reader waits for a card in [checkCardMode]. */
    abstract fun onWaitingForCard(checkCardMode: CheckCardMode)

    abstract fun onReturnCancelCheckCardResult(isSuccess: Boolean)

    abstract fun onReturnCheckCardResult(checkCardResult: CheckCardResult.Type, cardData: CardData)

    abstract fun onRequestSelectApplication(appList: List<String>)

    abstract fun onRequestSelectAccountType()

    abstract fun onRequestFinalConfirm()

    /** [tlv] is the online authorisation request, as TLV hex. */
    abstract fun onRequestOnlineProcess(tlv: String)

    abstract fun onReturnBatchData(tlv: String)

    /**
     * Reversal data arrives as TLV hex, the same form as batch data;
     * CombinedKernelInterface.handleFinalData takes either.
     */
    abstract fun onReturnReversalData(tlv: String)

    /**
     * The result is the device SDK's type; BbposTranslation.toTransactionResult maps it to the
     * reader-independent one.
     */
    abstract fun onReturnTransactionResult(result: TransactionResult.Type)

    abstract fun onRequestDisplayText(displayText: DisplayText, displayTextLanguage: String)

    abstract fun onRequestDisplayAsterisk(unmaskedDigits: String, numOfAsterisk: Int)

    abstract fun onRequestPinEntry(pinEntrySource: PinEntrySource)

    abstract fun onReturnPinEntryResult(result: PinEntryResult.Type, pinData: PinData)

    abstract fun onReturnSetPinPadButtonsResult(isSuccess: Boolean)

    /** [data] holds what was entered, keyed by field name (such as "tipsAmount"). */
    abstract fun onReturnAmount(result: AmountInputResult, data: Map<String, String>)

    abstract fun onReturnDisableInputAmountResult(isSuccess: Boolean)

    abstract fun onDeviceTampered(bbposTamper: BbposTamper)
}
