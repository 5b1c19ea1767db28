/*
 * Tests for BbposTransactionListener, which turns BBPOS reader callbacks into calls on an EMV
 * kernel, a reader status listener, a magstripe listener and a reader controller. Each
 * collaborator passed in appends a line to the shared calls log, with status listener lines
 * starting with L, so each test checks both which calls a callback makes and their order. The
 * listener gets its reader from the mutable reader field, so a test can switch reader kind or
 * polling between checks. Tip results are collected separately in tips.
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
import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.ReaderConfiguration
import com.stripe.core.hardware.emv.CombinedKernelInterface
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.hardware.tipping.LegacyNoTipSelected
import com.stripe.core.hardware.tipping.LegacyTipSelected
import com.stripe.core.hardware.tipping.LegacyTipSelectionFailure
import com.stripe.core.hardware.tipping.TipSelectionResult
import com.stripe.core.hardware.tipping.TippingSelectionFailureReason
import com.stripe.jvmcore.hardware.emv.CardStatus
import com.stripe.jvmcore.hardware.emv.CheckForCardBehavior
import com.stripe.jvmcore.hardware.emv.ConfigurationListener
import com.stripe.jvmcore.hardware.emv.Confirmation
import com.stripe.jvmcore.hardware.magstripe.MagStripeReadResult
import com.stripe.jvmcore.hardware.magstripe.MagstripeTransactionListener
import com.stripe.jvmcore.hardware.status.CancellationType
import com.stripe.jvmcore.hardware.status.ReaderDisplayMessage
import com.stripe.jvmcore.hardware.status.ReaderEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result as KernelResult

class BbposTransactionListenerTest {
    // Kernel, status listener, magstripe listener and controller calls, in the order made.
    private val calls = mutableListOf<String>()
    private val tips = mutableListOf<TipSelectionResult>()
    /**
     * The listener reads this through a lambda, so callbacks made after an assignment see the new
     * reader. It stays null until a test sets it.
     */
    private var reader: Reader? = null

    private val kernel = object : CombinedKernelInterface {
        override fun reset() { calls += "reset" }
        override fun cancel() { calls += "cancel" }
        override fun handleCardStatus(cardStatus: CardStatus) { calls += "status $cardStatus" }
        override fun checkForInsertedCard() { calls += "checkInserted" }
        override fun handleApplicationSelectionRequest(applications: List<String>) { calls += "selectApp $applications" }
        override fun handleAccountTypeSelectionRequest() { calls += "selectAccount" }
        override fun handleFinalConfirmationRequest() { calls += "finalConfirm" }
        override fun handleAuthRequest(tlv: String) { calls += "auth $tlv" }
        override fun handleFinalData(tlv: String) { calls += "final $tlv" }
        override fun handleResult(result: KernelResult) { calls += "result $result" }
        override fun handlePinDisplayUpdate(digits: Int) { calls += "pinDigits $digits" }
        override fun handlePinEntryRequest() { calls += "pinRequest" }
        override fun handlePinReceived(error: Confirmation.Pin.Error?) { calls += "pin $error" }
    }

    private val status = object : ReaderStatusListener {
        override fun handleRequestReaderConfiguration(readerConfiguration: ReaderConfiguration) {
            calls += "L config ${readerConfiguration.entryModes}"
        }
        override fun handleCancellation(cancellationType: CancellationType?) { calls += "L cancel" }
        override fun handleReaderEvent(event: ReaderEvent) { calls += "L event $event" }
        override fun handleReaderDisplayMessage(message: ReaderDisplayMessage) { calls += "L message $message" }
        override fun handleApplicationSelectionRequest() { calls += "L selectApp" }
        override fun handleAccountTypeSelectionRequest() { calls += "L selectAccount" }
        override fun handleTransactionResult(result: KernelResult) { calls += "L result $result" }
        // Tip results go to tips rather than calls, so the amount test compares the whole ordered
        // list.
        override fun handleTipSelectionResult(result: TipSelectionResult) { tips += result }
    }

    /**
     * The controller comes from the first lambda and logs refresh. The reader comes from the
     * lambda reading the reader field.
     */
    private val listener = BbposTransactionListener(
        { object : BbposReaderController { override fun refresh() { calls += "refresh" } } },
        object : MagstripeTransactionListener {
            override fun handleReadResult(result: MagStripeReadResult) { calls += "swipe $result" }
        },
        kernel,
        object : ConfigurationListener {},
        status,
        { reader },
        BbposReaderInfoFactory(),
        BbposBluetoothDiscoveryFilter(),
        { false },
    )

    /**
     * An anonymous Reader: polls picks POLL_FOR_CARD_REMOVAL over NO_POLLING, and selection is
     * passed as its second constructor argument.
     */
    private fun reader(polls: Boolean = false, selection: Boolean = false) = object : Reader(
        if (polls) CheckForCardBehavior.POLL_FOR_CARD_REMOVAL else CheckForCardBehavior.NO_POLLING,
        selection,
    ) {}

    /** Runs [action] against a fresh call log and returns the calls it made. */
    private fun calls(action: BbposTransactionListener.() -> Unit): List<String> {
        calls.clear()
        listener.action()
        return calls.toList()
    }

    private fun check(type: CheckCardResult.Type, data: CardData = CardData()) =
        calls { onReturnCheckCardResult(type, data) }

    @Test
    fun `waiting for a card reports the configuration then resets the kernel, as does a cancel`() {
        // SWIPE_OR_INSERT is reported as the entry modes [SWIPE, INSERT] before the kernel is
        // reset. A cancelled card check reports the cancellation and resets the same way.
        assertEquals(
            listOf("L config [SWIPE, INSERT]", "reset"),
            calls { onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT) }
        )
        assertEquals(listOf("L cancel", "reset"), calls { onReturnCancelCheckCardResult(false) })
    }

    @Test
    fun `card checks raise the reader event then reach the kernel`() {
        // With no reader set, NO_CARD still raises CARD_REMOVED and passes NO_CARD status to the
        // kernel.
        assertEquals(listOf("L event CARD_REMOVED", "status NO_CARD"), check(CheckCardResult.Type.NO_CARD))
        reader = reader(polls = true)
        // An inserted card makes the kernel check for it only when the reader polls for card
        // removal. Without polling, only the event is raised.
        assertEquals(
            listOf("L event CARD_INSERTED", "checkInserted"),
            check(CheckCardResult.Type.INSERTED_CARD)
        )
        reader = reader(polls = false)
        assertEquals(listOf("L event CARD_INSERTED"), check(CheckCardResult.Type.INSERTED_CARD))
    }

    @Test
    fun `magstripe results reach the magstripe listener`() {
        val full = CardData("E2", "K1", "4242", "2512", "201")
        // A full swipe becomes a success carrying each CardData field. A missing service code
        // gives MSR_FAILURE while an empty ksn gives BAD_SWIPE, so the two fields fail
        // differently.
        assertEquals(
            listOf("swipe MagStripeReadSuccess(encTrack2=E2, ksn=K1, maskedPan=4242, expiryDate=2512, serviceCode=201)"),
            check(CheckCardResult.Type.MSR, full)
        )
        val msrFailure = listOf("swipe MagStripeReadFailure(failureType=MSR_FAILURE)")
        val badSwipe = listOf("swipe MagStripeReadFailure(failureType=BAD_SWIPE)")
        assertEquals(msrFailure, check(CheckCardResult.Type.MSR, full.copy(serviceCode = null)))
        assertEquals(badSwipe, check(CheckCardResult.Type.MSR, full.copy(ksn = "")))
        // Non-MSR types map to failures too: BAD_SWIPE and CARD_NOT_SUPPORTED to BAD_SWIPE, and
        // MAG_HEAD_FAIL to MSR_FAILURE.
        assertEquals(badSwipe, check(CheckCardResult.Type.BAD_SWIPE))
        assertEquals(msrFailure, check(CheckCardResult.Type.MAG_HEAD_FAIL))
        assertEquals(badSwipe, check(CheckCardResult.Type.CARD_NOT_SUPPORTED))
    }

    @Test
    fun `selection requests and final confirm reach the kernel before the listener`() {
        // Selection requests reach the kernel first, the application list included, then the
        // listener. Final confirm reaches only the kernel.
        assertEquals(
            listOf("selectApp [VISA, MC]", "L selectApp"),
            calls { onRequestSelectApplication(listOf("VISA", "MC")) }
        )
        assertEquals(listOf("selectAccount", "L selectAccount"), calls { onRequestSelectAccountType() })
        assertEquals(listOf("finalConfirm"), calls { onRequestFinalConfirm() })
    }

    @Test
    fun `online, batch and reversal data reach the kernel unless empty`() {
        assertEquals(listOf("auth 9F02"), calls { onRequestOnlineProcess("9F02") })
        assertEquals(listOf("final 9F03"), calls { onReturnBatchData("9F03") })
        assertEquals(listOf("final 9F04"), calls { onReturnReversalData("9F04") })
        // An empty TLV string is dropped by all three callbacks, so the kernel gets no call.
        assertEquals(
            emptyList<String>(),
            calls { onRequestOnlineProcess(""); onReturnBatchData(""); onReturnReversalData("") }
        )
    }

    @Test
    fun `transaction results reach the listener, then the kernel or the controller`() {
        // CARD_REMOVED shows a too-early message and raises the removed event. It then maps to
        // ICC_CARD_REMOVED for the listener and the kernel, in that order.
        assertEquals(
            listOf(
                "L message CARD_REMOVED_TOO_EARLY",
                "L event CARD_REMOVED",
                "L result ICC_CARD_REMOVED",
                "result ICC_CARD_REMOVED"
            ),
            calls { onReturnTransactionResult(TransactionResult.Type.CARD_REMOVED) }
        )
        assertEquals(
            listOf("L result APPROVED", "result APPROVED"),
            calls { onReturnTransactionResult(TransactionResult.Type.APPROVED) }
        )
        // NOT_ICC is reported to the listener, but the kernel gets NO_CARD status instead of a
        // result. CANCELED_OR_TIMEOUT refreshes the controller instead.
        assertEquals(
            listOf("L result NOT_ICC", "status NO_CARD"),
            calls { onReturnTransactionResult(TransactionResult.Type.NOT_ICC) }
        )
        assertEquals(
            listOf("L result CANCELED_OR_TIMEOUT", "refresh"),
            calls { onReturnTransactionResult(TransactionResult.Type.CANCELED_OR_TIMEOUT) }
        )
    }

    /**
     * Sends the text with language en and returns the calls it made.
     */
    private fun display(text: DisplayText) = calls { onRequestDisplayText(text, "en") }

    /**
     * NO_EMV_APPS reports EMPTY_CANDIDATE_LIST to the kernel first. The message then depends on
     * the reader: TRY_ANOTHER_CARD for each of the three Wisepad3 kinds and SWIPE_CARD for a plain
     * reader.
     */
    @Test
    fun `no EMV apps asks Wisepad3 readers for another card and others for a swipe`() {
        val wisepads = listOf(
            Reader.BluetoothReader.Wisepad3Reader(CheckForCardBehavior.NO_POLLING, false),
            Reader.UsbReader.Wisepad3Reader(CheckForCardBehavior.NO_POLLING, false),
            Reader.UsbReader.Wisepad3SReader(CheckForCardBehavior.NO_POLLING, false),
        )
        for (wisepad in wisepads) {
            reader = wisepad
            assertEquals(
                listOf("result EMPTY_CANDIDATE_LIST", "L message TRY_ANOTHER_CARD"),
                display(DisplayText.NO_EMV_APPS)
            )
        }
        reader = reader()
        assertEquals(
            listOf("result EMPTY_CANDIDATE_LIST", "L message SWIPE_CARD"),
            display(DisplayText.NO_EMV_APPS)
        )
    }

    @Test
    fun `display texts become reader messages after their kernel calls`() {
        assertEquals(
            listOf("result CONTACTLESS_LIMIT_EXCEEDED", "L message TRY_ANOTHER_CARD"),
            display(DisplayText.CTL_TRANSACTION_LIMIT_EXCEEDED)
        )
        // PRESENT_CARD_AGAIN shows its message before the reset, the reverse of the kernel-first
        // order above. PROCESSING raises CARD_INSERTED and then sets CARD_PROCESSING.
        assertEquals(listOf("L message RETRY_CARD", "reset"), display(DisplayText.PRESENT_CARD_AGAIN))
        assertEquals(
            listOf("L event CARD_INSERTED", "status CARD_PROCESSING"),
            display(DisplayText.PROCESSING)
        )
        // APPROVED makes no calls at all.
        assertEquals(emptyList<String>(), display(DisplayText.APPROVED))
        // INSERT_SWIPE_OR_TRY_ANOTHER_CARD reaches the kernel only when the reader is built with
        // selection true.
        reader = reader(selection = false)
        assertEquals(emptyList<String>(), display(DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD))
        reader = reader(selection = true)
        assertEquals(
            listOf("result INSERT_OR_SWIPE_REQUIRED"),
            display(DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        )
    }

    @Test
    fun `PIN display, entry and results reach the kernel`() {
        // Only the digit count reaches the kernel; the empty first argument is not logged.
        assertEquals(listOf("pinDigits 4"), calls { onRequestDisplayAsterisk("", 4) })
        assertEquals(listOf("pinRequest"), calls { onRequestPinEntry(PinEntrySource.KEYPAD) })
        // ENTERED and BYPASS both confirm with no error, and CANCEL and TIMEOUT cancel the kernel.
        // The length and incorrect-PIN results map to their own Confirmation.Pin.Error.
        val expected = mapOf(
            PinEntryResult.Type.ENTERED to "pin null",
            PinEntryResult.Type.BYPASS to "pin null",
            PinEntryResult.Type.CANCEL to "cancel",
            PinEntryResult.Type.TIMEOUT to "cancel",
            PinEntryResult.Type.WRONG_PIN_LENGTH to "pin WRONG_LENGTH",
            PinEntryResult.Type.INCORRECT_PIN to "pin INCORRECT",
        )
        for ((type, call) in expected) {
            assertEquals(listOf(call), calls { onReturnPinEntryResult(type, PinData()) })
        }
        // An unknown result type throws IllegalArgumentException rather than being ignored.
        assertThrows(IllegalArgumentException::class.java) {
            listener.onReturnPinEntryResult(PinEntryResult.Type.PIN_ENTRY_RESULT_UNKNOWN, PinData())
        }
    }

    @Test
    fun `amount results become tip selection results`() {
        // Six results in give six tip results out, in order. A tipsAmount of 1.50 becomes 150.
        // Success with no data and success with no tipsAmount key fail with different reasons.
        // CANCEL means no tip, and TIMEOUT and INVALID_AMOUNT keep their own reasons.
        listener.onReturnAmount(AmountInputResult.SUCCESS, mapOf("tipsAmount" to "1.50"))
        listener.onReturnAmount(AmountInputResult.SUCCESS, emptyMap())
        listener.onReturnAmount(AmountInputResult.SUCCESS, mapOf("amount" to "100"))
        listener.onReturnAmount(AmountInputResult.CANCEL, emptyMap())
        listener.onReturnAmount(AmountInputResult.TIMEOUT, emptyMap())
        listener.onReturnAmount(AmountInputResult.INVALID_AMOUNT, emptyMap())
        assertEquals(
            listOf(
                LegacyTipSelected(150),
                LegacyTipSelectionFailure(TippingSelectionFailureReason.CALLBACK_NO_DATA),
                LegacyTipSelectionFailure(TippingSelectionFailureReason.CALLBACK_NO_TIP_AMOUNT),
                LegacyNoTipSelected,
                LegacyTipSelectionFailure(TippingSelectionFailureReason.TIMEOUT),
                LegacyTipSelectionFailure(TippingSelectionFailureReason.INVALID_AMOUNT),
            ),
            tips
        )
        // Disabling amount input reports a cancellation to the status listener.
        assertEquals(listOf("L cancel"), calls { onReturnDisableInputAmountResult(true) })
    }
}
