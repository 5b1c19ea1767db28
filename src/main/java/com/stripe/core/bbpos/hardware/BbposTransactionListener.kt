/*
 * Translates callbacks from the BBPOS reader SDK into calls on the EMV kernel interface, the
 * magstripe listener and the reader status listener. Card-detection results are first turned into
 * reader events, then routed either to the kernel for chip and contactless reads or to the
 * magstripe listener for swipes. Later EMV steps (application and account selection, final
 * confirmation, online authorization, batch and reversal data, PIN entry) are forwarded to the
 * kernel as they arrive. The kernel is reset when a new card wait starts, on cancellation and on a
 * present-card-again prompt, so each read starts without kernel state from the last one.
 * Reader-specific branches query the connected reader provider on every call instead of caching
 * the reader.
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
import com.stripe.core.bbpos.hardware.emv.CheckCardModeConverter
import com.stripe.core.featureflag.dagger.DebugLogsShouldBeSentToSplunk
import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.dagger.BluetoothUsbPinPadReaders
import com.stripe.core.hardware.emv.CombinedKernelInterface
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.hardware.tipping.LegacyNoTipSelected
import com.stripe.core.hardware.tipping.LegacyTipSelected
import com.stripe.core.hardware.tipping.LegacyTipSelectionFailure
import com.stripe.core.hardware.tipping.TippingSelectionFailureReason
import com.stripe.jvmcore.hardware.emv.CardStatus
import com.stripe.jvmcore.hardware.emv.CheckForCardBehavior
import com.stripe.jvmcore.hardware.emv.ConfigurationListener
import com.stripe.jvmcore.hardware.emv.Confirmation
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result.CHECK_MOBILE_DEVICE
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result.CONTACTLESS_LIMIT_EXCEEDED
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result.EMPTY_CANDIDATE_LIST
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result.ICC_CARD_REMOVED
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result.INSERT_OR_SWIPE_REQUIRED
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result.MULTIPLE_CARDS_DETECTED
import com.stripe.jvmcore.hardware.magstripe.MagStripeReadFailure
import com.stripe.jvmcore.hardware.magstripe.MagStripeReadSuccess
import com.stripe.jvmcore.hardware.magstripe.MagstripeTransactionListener
import com.stripe.jvmcore.hardware.status.BbposTamper
import com.stripe.jvmcore.hardware.status.ReaderDisplayMessage
import com.stripe.jvmcore.hardware.status.ReaderEvent
import com.stripe.jvmcore.logging.terminal.log.Log

import dagger.Lazy

import javax.inject.Provider

/**
 * A [BbposControllerListener] implementation for EMV and
 * magstripe transactions.
 */
class BbposTransactionListener(
    private val readerController: Lazy<BbposReaderController>,
    private val magstripeListener: MagstripeTransactionListener,
    private val kernelInterface: CombinedKernelInterface,
    configurationListener: ConfigurationListener,
    private val readerStatusListener: ReaderStatusListener,
    private val connectedReaderProvider: Provider<Reader?>,
    bbposReaderInfoFactory: BbposReaderInfoFactory,
    discoveryFilter: BbposBluetoothDiscoveryFilter,
    @DebugLogsShouldBeSentToSplunk debugLogsShouldBeSentToSplunk: Provider<Boolean>,
) : BbposControllerListener(
    readerStatusListener,
    configurationListener,
    bbposReaderInfoFactory,
    discoveryFilter,
    debugLogsShouldBeSentToSplunk
) {

    // Whether the connected reader polls for card removal
    private val isFirmwareThatPolls: Boolean
        get() = connectedReaderProvider.get()
            ?.checkForCardBehavior == CheckForCardBehavior.POLL_FOR_CARD_REMOVAL

    // Whether the connected reader's firmware can handle application selection
    private val isFirmwareThatCanHandleSelection: Boolean
        get() = connectedReaderProvider.get()?.firmwareCanHandleSelection == true

    /**
     * Called when the reader starts waiting for a card. The status listener gets the reader
     * configuration derived from the check-card mode before the kernel is reset.
     */
    override fun onWaitingForCard(checkCardMode: CheckCardMode) {
        LOGGER.i("onWaitingForCard $checkCardMode")
        readerStatusListener.handleRequestReaderConfiguration(
            CheckCardModeConverter.toReaderConfiguration(checkCardMode)
        )

        // We are trying to start a new transaction. Clear out any state.
        kernelInterface.reset()
    }

    override fun onReturnCancelCheckCardResult(isSuccess: Boolean) {
        LOGGER.i("onReturnCancelCheckCardResult $isSuccess")
        // Cancellation is reported and the kernel reset whatever isSuccess holds, so a cancel the
        // reader reports as failed still clears kernel state.
        readerStatusListener.handleCancellation()
        kernelInterface.reset()
    }

    /**
     * Raises any reader event first through notifyReaderStatusListener, then routes the result.
     * For example, INSERTED_CARD first produces CARD_INSERTED and only then reaches the
     * polling-firmware check.
     */
    override fun onReturnCheckCardResult(
        checkCardResult: CheckCardResult.Type,
        cardData: CardData
    ) {
        LOGGER.i("onReturnCheckCardResult $checkCardResult")
        notifyReaderStatusListener(checkCardResult)
        when (checkCardResult) {
            CheckCardResult.Type.NO_CARD -> kernelInterface.handleCardStatus(CardStatus.NO_CARD)
            // When the connected reader does not poll for card removal, or no reader is connected
            // (the provider returns null, so the property is false), the kernel gets nothing here
            // and only the CARD_INSERTED event has been raised.
            CheckCardResult.Type.INSERTED_CARD -> if (isFirmwareThatPolls) {
                // Readers that poll for card removal need the inserted card checked explicitly
                kernelInterface.checkForInsertedCard()
            }

            // NOT_ICC is handled like an inserted card but raises no reader event, because
            // notifyReaderStatusListener ignores this type.
            CheckCardResult.Type.NOT_ICC -> if (isFirmwareThatPolls) {
                kernelInterface.checkForInsertedCard()
            }

            CheckCardResult.Type.BAD_SWIPE -> {
                // This is one of magswipe failure cases handled by [MagStripeReadFailure]
                magstripeListener.handleReadResult(
                    MagStripeReadFailure(
                        MagStripeReadFailure.FailureType.BAD_SWIPE
                    )
                )
            }

            // The null check smart-casts the five fields, so they can be passed to
            // MagStripeReadSuccess as non-null values.
            CheckCardResult.Type.MSR -> with(cardData) {
                // Any missing field is an MSR_FAILURE. For example, a read with a track and KSN
                // but a null maskedPan is reported as MSR_FAILURE, not BAD_SWIPE.
                if (encTrack2 == null || ksn == null || maskedPan == null || expiryDate == null || serviceCode == null) {
                    LOGGER.w("Magstripe read was missing one or more required values")
                    magstripeListener.handleReadResult(
                        MagStripeReadFailure(MagStripeReadFailure.FailureType.MSR_FAILURE)
                    )
                } else if (encTrack2.isEmpty() || ksn.isEmpty()) {
                    // Only an empty encTrack2 or ksn is a bad swipe. Empty but non-null maskedPan,
                    // expiryDate or serviceCode values still reach the success branch.
                    magstripeListener.handleReadResult(
                        MagStripeReadFailure(MagStripeReadFailure.FailureType.BAD_SWIPE)
                    )
                } else {
                    magstripeListener.handleReadResult(
                        MagStripeReadSuccess(
                            encTrack2,
                            ksn,
                            maskedPan,
                            expiryDate,
                            serviceCode
                        )
                    )
                }
            }

            // A magnetic head failure uses the same MSR_FAILURE type as a read with missing
            // fields.
            CheckCardResult.Type.MAG_HEAD_FAIL -> {
                magstripeListener.handleReadResult(
                    MagStripeReadFailure(MagStripeReadFailure.FailureType.MSR_FAILURE)
                )
            }

            // Only logged. Neither the kernel nor the magstripe listener hears of it.
            CheckCardResult.Type.USE_ICC_CARD -> {
                LOGGER.w("Received USE_ICC_CARD, which should be deprecated")
            }

            CheckCardResult.Type.MANUAL_PAN_ENTRY -> LOGGER.w("Received MANUAL_PAN_ENTRY, which should not be used")
            CheckCardResult.Type.CARD_NOT_SUPPORTED -> {
                // Reported to the magstripe listener as a bad swipe
                magstripeListener.handleReadResult(
                    MagStripeReadFailure(
                        MagStripeReadFailure.FailureType.BAD_SWIPE
                    )
                )
            }

            else -> {}
        }
    }

    /**
     * Only NO_CARD and INSERTED_CARD map to reader events, CARD_REMOVED and CARD_INSERTED. Every
     * other check-card type produces no call.
     */
    fun notifyReaderStatusListener(checkCardResult: CheckCardResult.Type) {
        when (checkCardResult) {
            CheckCardResult.Type.NO_CARD ->
                readerStatusListener.handleReaderEvent(ReaderEvent.CARD_REMOVED)

            CheckCardResult.Type.INSERTED_CARD ->
                readerStatusListener.handleReaderEvent(ReaderEvent.CARD_INSERTED)

            else -> null
        }
    }

    /**
     * The kernel receives the application list before the status listener is told that a selection
     * is being requested.
     */
    override fun onRequestSelectApplication(appList: List<String>) {
        LOGGER.i("onRequestSelectApplication")
        kernelInterface.handleApplicationSelectionRequest(appList)
        readerStatusListener.handleApplicationSelectionRequest()
    }

    override fun onRequestSelectAccountType() {
        LOGGER.i("onRequestSelectAccountType")
        kernelInterface.handleAccountTypeSelectionRequest()
        readerStatusListener.handleAccountTypeSelectionRequest()
    }

    override fun onRequestFinalConfirm() {
        LOGGER.i("onRequestFinalConfirm")
        kernelInterface.handleFinalConfirmationRequest()
    }

    /**
     * An empty TLV string is dropped, so the kernel gets no authorization request for that
     * callback.
     */
    override fun onRequestOnlineProcess(tlv: String) {
        LOGGER.i("onRequestOnlineProcess")
        if (tlv.isNotEmpty()) {
            kernelInterface.handleAuthRequest(tlv)
        }
    }

    /**
     * Batch data and reversal data both go to handleFinalData, each behind the same empty-string
     * filter.
     */
    override fun onReturnBatchData(tlv: String) {
        LOGGER.i("onReturnBatchData")
        if (tlv.isNotEmpty()) {
            kernelInterface.handleFinalData(tlv)
        }
    }

    override fun onReturnReversalData(tlv: String) {
        LOGGER.i("onReturnReversalData")
        if (tlv.isNotEmpty()) {
            kernelInterface.handleFinalData(tlv)
        }
    }

    /**
     * The SDK result is translated once, and that translated value feeds both the status listener
     * and the kernel.
     */
    override fun onReturnTransactionResult(result: TransactionResult.Type) {
        LOGGER.i("onReturnTransactionResult $result")
        val internalTransactionResult = BbposTranslation.toTransactionResult(result)

        // A card removed mid-transaction gets the too-early message, then a CARD_REMOVED event,
        // both before the status listener sees the transaction result.
        if (internalTransactionResult == ICC_CARD_REMOVED) {
            readerStatusListener.handleReaderDisplayMessage(ReaderDisplayMessage.CARD_REMOVED_TOO_EARLY)
            readerStatusListener.handleReaderEvent(ReaderEvent.CARD_REMOVED)
        }

        readerStatusListener.handleTransactionResult(internalTransactionResult)

        // Of all results, only NOT_ICC and CANCELED_OR_TIMEOUT skip kernel.handleResult. The first
        // becomes a NO_CARD status and the second refreshes the controller instead.
        when (result) {
            TransactionResult.Type.NOT_ICC -> {
                // A NOT_ICC result is treated as the card having been removed
                kernelInterface.handleCardStatus(CardStatus.NO_CARD)
            }

            // The controller is injected as a dagger Lazy, so this call resolves it if it was not
            // already resolved. Lazy then returns the same instance on later calls.
            TransactionResult.Type.CANCELED_OR_TIMEOUT -> {
                // The transaction is over, so hard-reset the controller.
                readerController.get().refresh()
            }

            else -> kernelInterface.handleResult(internalTransactionResult)
        }
    }

    /**
     * The when expression yields the message to show, or null for none. Branches that also inform
     * the kernel do so before the message is sent to the status listener below.
     */
    override fun onRequestDisplayText(displayText: DisplayText, displayTextLanguage: String) {
        LOGGER.i("onRequestDisplayText $displayText")
        val readerDisplayMessage = when (displayText) {
            // PROCESSING shows nothing. It raises CARD_INSERTED and sets the kernel card status to
            // CARD_PROCESSING.
            DisplayText.PROCESSING -> {
                readerStatusListener.handleReaderEvent(ReaderEvent.CARD_INSERTED)
                kernelInterface.handleCardStatus(CardStatus.CARD_PROCESSING)
                null
            }

            // Unlike CTL_APP_NOT_SUPPORTED, which shows the same message, this case also reports
            // INSERT_OR_SWIPE_REQUIRED to the kernel.
            DisplayText.CTL_NO_EMV_APPS -> {
                kernelInterface.handleResult(INSERT_OR_SWIPE_REQUIRED)

                ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            }

            DisplayText.CTL_APP_NOT_SUPPORTED -> ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD

            DisplayText.CTL_TRANSACTION_LIMIT_EXCEEDED -> {
                kernelInterface.handleResult(CONTACTLESS_LIMIT_EXCEEDED)

                ReaderDisplayMessage.TRY_ANOTHER_CARD
            }

            DisplayText.INSERT_OR_SWIPE_CARD -> {
                kernelInterface.handleResult(INSERT_OR_SWIPE_REQUIRED)

                ReaderDisplayMessage.INSERT_OR_SWIPE_CARD
            }

            // This text never produces a message. On firmware that cannot handle selection, the
            // callback has no effect at all.
            DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD -> {
                if (isFirmwareThatCanHandleSelection) {
                    // Firmware that handles selection treats this as an insert/swipe required
                    kernelInterface.handleResult(INSERT_OR_SWIPE_REQUIRED)
                }
                null
            }

            DisplayText.NO_EMV_APPS -> {
                // Wisepad3 readers ask for another card; other readers ask for a swipe
                val reader = connectedReaderProvider.get()
                // A null reader fails all three type checks, so with no connected reader the
                // message is SWIPE_CARD.
                val message = if (reader is Reader.BluetoothReader.Wisepad3Reader ||
                    reader is Reader.UsbReader.Wisepad3Reader ||
                    reader is Reader.UsbReader.Wisepad3SReader
                ) {
                    ReaderDisplayMessage.TRY_ANOTHER_CARD
                } else {
                    ReaderDisplayMessage.SWIPE_CARD
                }

                kernelInterface.handleResult(EMPTY_CANDIDATE_LIST)

                message
            }

            // An unreadable chip is given to the kernel as a card status rather than as a
            // transaction result.
            DisplayText.NOT_ICC_CARD -> {
                kernelInterface.handleCardStatus(CardStatus.CARD_NOT_WORKING)

                ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            }

            DisplayText.USE_MAG_STRIPE -> {
                ReaderDisplayMessage.SWIPE_CARD
            }

            DisplayText.MULTIPLE_CARDS_DETECTED -> {
                kernelInterface.handleResult(MULTIPLE_CARDS_DETECTED)

                ReaderDisplayMessage.MULTIPLE_CONTACTLESS_CARDS_DETECTED
            }

            // NOT_ACCEPTED, PRESENT_CARD_AGAIN, INSERT_CARD and REMOVE_CARD only change the
            // display and send nothing to the kernel here.
            DisplayText.NOT_ACCEPTED -> ReaderDisplayMessage.TRY_ANOTHER_CARD
            DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE -> {
                kernelInterface.handleResult(CHECK_MOBILE_DEVICE)

                ReaderDisplayMessage.CHECK_MOBILE_DEVICE
            }

            DisplayText.PRESENT_CARD_AGAIN -> ReaderDisplayMessage.RETRY_CARD
            DisplayText.INSERT_CARD -> ReaderDisplayMessage.INSERT_CARD
            DisplayText.REMOVE_CARD -> ReaderDisplayMessage.REMOVE_CARD

            // other display texts are not mapped
            else -> null
        }

        readerDisplayMessage?.let { message -> readerStatusListener.handleReaderDisplayMessage(message) }
        // The reset runs after the RETRY_CARD message has been sent, so the prompt is shown before
        // kernel state is cleared.
        if (displayText == DisplayText.PRESENT_CARD_AGAIN) {
            // Reset the kernel state and wait for another read attempt.
            kernelInterface.reset()
        }
    }

    override fun onRequestDisplayAsterisk(unmaskedDigits: String, numOfAsterisk: Int) {
        // Forward the number of entered PIN digits to the kernel
        kernelInterface.handlePinDisplayUpdate(numOfAsterisk)
    }

    override fun onRequestPinEntry(pinEntrySource: PinEntrySource) {
        LOGGER.i("onRequestPinEntry $pinEntrySource")
        kernelInterface.handlePinEntryRequest()
    }

    /**
     * Both ENTERED and BYPASS pass a null error, and both CANCEL and TIMEOUT cancel the kernel. An
     * unknown type throws IllegalArgumentException out of this callback.
     */
    override fun onReturnPinEntryResult(result: PinEntryResult.Type, pinData: PinData) {
        LOGGER.i("onReturnPinEntryResult $result")
        when (result) {
            PinEntryResult.Type.ENTERED -> kernelInterface.handlePinReceived(null)
            PinEntryResult.Type.CANCEL -> kernelInterface.cancel()
            PinEntryResult.Type.TIMEOUT -> kernelInterface.cancel()
            PinEntryResult.Type.BYPASS -> kernelInterface.handlePinReceived(null)
            PinEntryResult.Type.WRONG_PIN_LENGTH -> kernelInterface.handlePinReceived(Confirmation.Pin.Error.WRONG_LENGTH)
            PinEntryResult.Type.INCORRECT_PIN -> kernelInterface.handlePinReceived(Confirmation.Pin.Error.INCORRECT)
            // The trailing let makes the when an expression, so the compiler requires every
            // PinEntryResult.Type to be handled here.
            PinEntryResult.Type.PIN_ENTRY_RESULT_UNKNOWN -> throw IllegalArgumentException("Invalid PinEntryResult.Type")
        }.let {}
    }

    override fun onReturnSetPinPadButtonsResult(isSuccess: Boolean) {
        // Only logged
        LOGGER.i("onReturnSetPinPadButtonsResult $isSuccess")
    }

    /**
     * Turns the reader's amount-input outcome into a legacy tip selection result for the status
     * listener.
     */
    @BluetoothUsbPinPadReaders
    override fun onReturnAmount(result: AmountInputResult, data: Map<String, String>) {
        LOGGER.i("onReturnAmount amountInputResult: $result, data: $data")
        when (result) {
            AmountInputResult.SUCCESS -> {
                // An empty map is CALLBACK_NO_DATA. Otherwise only the tipsAmount entry is read,
                // and every non-digit character is stripped before parsing.
                val tipSelectionResult = if (data.isNotEmpty()) {
                    // For example, "1.50" becomes "150" and then 150. A missing key, a value with
                    // no digits (leaving "", which parses to null) or a digit string too long for
                    // a Long all yield CALLBACK_NO_TIP_AMOUNT.
                    val tipAmountInteger = data["tipsAmount"]
                        ?.filter { it.isDigit() }
                        ?.toLongOrNull()
                    if (tipAmountInteger == null) {
                        LegacyTipSelectionFailure(TippingSelectionFailureReason.CALLBACK_NO_TIP_AMOUNT)
                    } else {
                        LegacyTipSelected(tipAmountInteger)
                    }
                } else {
                    LegacyTipSelectionFailure(TippingSelectionFailureReason.CALLBACK_NO_DATA)
                }

                readerStatusListener.handleTipSelectionResult(tipSelectionResult)
            }
            // A cancelled amount entry is reported as no tip selected, not as a tipping failure.
            AmountInputResult.CANCEL ->
                readerStatusListener.handleTipSelectionResult(LegacyNoTipSelected)

            AmountInputResult.TIMEOUT ->
                readerStatusListener.handleTipSelectionResult(
                    LegacyTipSelectionFailure(
                        TippingSelectionFailureReason.TIMEOUT
                    )
                )

            AmountInputResult.INVALID_AMOUNT ->
                readerStatusListener.handleTipSelectionResult(
                    LegacyTipSelectionFailure(
                        TippingSelectionFailureReason.INVALID_AMOUNT
                    )
                )
            else -> {}
        }
    }

    @BluetoothUsbPinPadReaders
    override fun onReturnDisableInputAmountResult(isSuccess: Boolean) {
        // Reported to the status listener as a cancellation whatever isSuccess holds.
        LOGGER.i("onReturnDisableInputAmountResult $isSuccess")
        // Disabling amount input is reported as a cancellation
        readerStatusListener.handleCancellation()
    }

    override fun onDeviceTampered(bbposTamper: BbposTamper) {
        // Tampering is not handled by this listener
    }

    companion object {
        /**
         * One logger shared by all instances of this listener.
         */
        private val LOGGER = Log.getLogger(BbposTransactionListener::class.java)
    }
}
