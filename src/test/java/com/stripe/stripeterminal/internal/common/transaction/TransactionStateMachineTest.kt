/*
 * Drives TransactionStateMachine through summary, card status, connection and update events and
 * checks which TransactionState values it enters. Fake reader, transaction repository, settings,
 * update controller and status listener record what the handlers do to them. The onStateChanging
 * hook appends each entered state to states, and assertStates checks and clears that list between
 * steps. A handler on the machine's java.util.logging logger captures the transition messages, so
 * a test can check the reason given for a transition. Tests that need a fresh machine for each
 * case build a new test instance and remove that instance's log handler themselves.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.ReaderConfiguration
import com.stripe.core.hardware.ReaderController
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.hardware.tipping.FixedAmountTipConfig
import com.stripe.core.hardware.tipping.FixedPercentage
import com.stripe.core.hardware.tipping.InvalidTipConfig
import com.stripe.core.hardware.tipping.LegacyTipSelected
import com.stripe.core.hardware.tipping.LocalizedTippingConfig
import com.stripe.core.hardware.tipping.PercentageTipConfig
import com.stripe.core.hardware.tipping.SmartTip
import com.stripe.core.hardware.tipping.TipConfigResult
import com.stripe.core.hardware.tipping.TippingConfig
import com.stripe.core.hardware.tipping.generateValidatedConfig
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController
import com.stripe.core.readerconnection.ConnectionState
import com.stripe.core.readerconnection.ConnectionSummary
import com.stripe.core.readerupdate.UpdateState
import com.stripe.core.readerupdate.UpdateSummary
import com.stripe.core.transaction.SettingsRepository
import com.stripe.core.transaction.Summary
import com.stripe.core.transaction.Transaction
import com.stripe.core.transaction.TransactionRepository
import com.stripe.jvmcore.currency.Amount
import com.stripe.jvmcore.hardware.emv.CardStatus
import com.stripe.jvmcore.hardware.emv.CheckForCardBehavior
import com.stripe.jvmcore.hardware.emv.Confirmation
import com.stripe.jvmcore.hardware.status.CancellationType
import com.stripe.jvmcore.transaction.ChargeAttempt
import java.lang.reflect.Proxy
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.JUnit4
import com.stripe.stripeterminal.internal.common.transaction.TransactionState as S

@RunWith(JUnit4::class)
class TransactionStateMachineTest {
    private val reader = FakeReader()
    private val transactions = FakeTransactions()
    /**
     * Reassigned by the tipping tests; the settings object reads it on every call, so a new value
     * applies to the next update.
     */
    private var tipping = TippingConfig()
    private val settings = object : SettingsRepository {
        override fun getTippingConfig() = tipping
    }
    /**
     * Each entry is the three flags (configs, firmware, keys) of one readSettings call.
     */
    private val readSettings = mutableListOf<List<Boolean>>()
    private val updates = object : ReaderConfigurationUpdateController {
        override fun readSettings(readConfigs: Boolean, readFirmware: Boolean, readKeys: Boolean) {
            readSettings += listOf(readConfigs, readFirmware, readKeys)
        }
    }
    private val cancellations = mutableListOf<Any?>()
    /**
     * A dynamic proxy implements ReaderStatusListener without writing out each method. It records
     * only the first argument of handleCancellation and ignores every other call.
     */
    private val statusListener = Proxy.newProxyInstance(
        ReaderStatusListener::class.java.classLoader,
        arrayOf(ReaderStatusListener::class.java)
    ) { _, method, args ->
        if (method.name == "handleCancellation") cancellations += args?.firstOrNull()
        null
    } as ReaderStatusListener

    private val states = mutableListOf<S>()
    /**
     * The handlers get the fakes they act on. The hook records states in the order they are
     * entered, including several states entered during one update.
     */
    private val machine = TransactionStateMachine(
        EmptyHandler(transactions), CheckForUpdateHandler(updates), CollectHandler(reader),
        CollectPaymentPresentHandler(reader), ConnectHandler(reader), DisconnectHandler(),
        DiscoveryHandler(), InstallUpdatesHandler(), PaymentProcessingHandler(),
        PaymentCompleteHandler(statusListener), SessionHandler(), ApplicationSelectionHandler(),
        AccountSelectionHandler(), LanguageSelectionHandler(), ReaderInfoHandler(),
        RemoveHandler(reader), ChargeAttemptSummaryHandler(), CancelledHandler(),
        TippingSelectionHandler(reader, transactions, settings)
    ).also { it.onStateChanging = { state -> states += state } }

    private val config = ReaderConfiguration(setOf(ReaderConfiguration.EntryMode.INSERT))
    private val payment = Summary(type = Transaction.Type.PAYMENT_METHOD, readerConfiguration = config)

    private val logged = mutableListOf<String>()
    /**
     * Logger.getLogger hands back the same named logger to every test instance, so each handler
     * added here stays attached until it is removed.
     */
    private val logger = Logger.getLogger(TransactionStateMachine::class.java.name)
    private val logHandler = object : Handler() {
        override fun publish(record: LogRecord) { logged += record.message }
        override fun flush() {}
        override fun close() {}
    }.also { logger.addHandler(it) }

    /**
     * Without this, handlers from earlier tests would stay on the shared logger and keep filling
     * their own lists.
     */
    @After
    fun removeLogHandler() = logger.removeHandler(logHandler)

    /**
     * Clearing the list means each call checks only the transitions since the previous check.
     * Called with no arguments, it asserts that no transition happened.
     */
    private fun assertStates(vararg expected: S) {
        assertEquals(expected.toList(), states)
        states.clear()
    }

    /**
     * Moves the machine through COLLECT into PAYMENT_PROCESSING; several tests start from that
     * state.
     */
    private fun collecting() {
        machine.update(summary = payment)
        machine.update(cardStatus = CardStatus.CARD_PROCESSING)
        assertStates(S.COLLECT, S.PAYMENT_PROCESSING)
    }

    @Test
    fun connectsToTheReaderThenFetchesItsInfo() {
        val device = Reader.UsbReader.Wisepad3Reader(CheckForCardBehavior.values().first(), false)
        machine.update(connectionSummary = ConnectionSummary(ConnectionState.CONNECTING, device))
        assertStates(S.CONNECT)
        // Entering CONNECT makes the connect handler call connect on the reader with the device
        // from the summary.
        assertEquals(listOf<Any>("connect" to device), reader.calls)

        machine.update(connectionSummary = ConnectionSummary(ConnectionState.FETCHING_INFO, device))
        assertStates(S.READER_INFO)
    }

    @Test
    fun collectsAPaymentThroughToTheChargeAttemptSummary() {
        collecting()
        // Entering COLLECT enables the reader with the summary's reader configuration.
        assertEquals(listOf<Any>("enable" to config), reader.calls)

        // A single update with a payment and an idle card walks through two states,
        // PAYMENT_COMPLETE and then COLLECT_PAYMENT_PRESENT.
        machine.update(summary = payment.copy(hasPayment = true), cardStatus = CardStatus.CARD_IDLE)
        assertStates(S.PAYMENT_COMPLETE, S.COLLECT_PAYMENT_PRESENT)

        machine.update(summary = payment.copy(hasPayment = true, chargeAttempt = ChargeAttempt.CompletedAttempt))
        // Only the first state is checked, so states entered after CHARGE_ATTEMPT_SUMMARY in the
        // same update do not affect this test.
        assertEquals(S.CHARGE_ATTEMPT_SUMMARY, states.first())
        // A completed charge attempt must not be reported as a cancellation.
        assertTrue(cancellations.isEmpty())
    }

    @Test
    fun terminatedErrorCancelsBackToEmptyAndTellsTheStatusListener() {
        machine.update(summary = payment)
        machine.update(summary = payment.copy(error = Transaction.Error.TERMINATED))
        // The first update only reaches COLLECT. The TERMINATED error then walks through
        // processing and completion back to EMPTY in one update.
        assertStates(S.COLLECT, S.PAYMENT_PROCESSING, S.PAYMENT_COMPLETE, S.EMPTY)
        assertEquals(listOf<Any?>(CancellationType.CANCEL_DURING_OPERATION), cancellations)
    }

    @Test
    fun confirmationsReachTheirSelectionStates() {
        collecting()
        // Each confirmation enters its selection state, and the next summary without a
        // confirmation returns to PAYMENT_PROCESSING.
        listOf(
            Confirmation.ApplicationSelection to S.APPLICATION_SELECTION,
            Confirmation.AccountSelection to S.ACCOUNT_SELECTION,
            Confirmation.LanguageSelection to S.LANGUAGE_SELECTION,
        ).forEach { (confirmation, state) ->
            machine.update(summary = payment.copy(confirmation = confirmation))
            // Once answered, processing goes on.
            machine.update(summary = payment)
            assertStates(state, S.PAYMENT_PROCESSING)
        }
        // A PIN request stays in processing.
        machine.update(summary = payment.copy(confirmation = Confirmation.Pin()))
        assertStates()
    }

    @Test
    fun tippingStartsOnTheReaderAndASelectedTipReturnsToCollect() {
        val amount = Amount(1000, "USD")
        // With USD mapped to three fixed percentages, a 1000 USD amount gives a
        // PercentageTipConfig with 10, 15 and 20. That config is passed to the reader together
        // with the summary's reader configuration.
        tipping = TippingConfig(
            localized_tipping_config = mapOf(
                "USD" to LocalizedTippingConfig(fixed_percentage = FixedPercentage(listOf(10, 15, 20)))
            )
        )
        val tipSummary = Summary(type = Transaction.Type.TIPPING_SELECTION, amount = amount, readerConfiguration = config)
        machine.update(summary = tipSummary)
        assertStates(S.TIPPING_SELECTION)
        assertEquals(
            listOf<Any>("tipping" to (config to PercentageTipConfig(amount, listOf(10, 15, 20)))),
            reader.calls
        )

        // The selected tip of 150 takes its currency from the summary amount and is stored as 150
        // USD in the transaction repository. The machine then goes back to COLLECT.
        machine.update(summary = tipSummary.copy(tipSelectionResult = LegacyTipSelected(150)))
        assertStates(S.COLLECT)
        assertEquals(Amount(150, "USD"), transactions.amountTip)
    }

    @Test
    fun tippingSkipsToCollectWhenSomethingIsMissingOrInvalid() {
        val tipSummary = Summary(type = Transaction.Type.TIPPING_SELECTION, amount = Amount(1000, "USD"), readerConfiguration = config)
        val valid = LocalizedTippingConfig(fixed_percentage = FixedPercentage(listOf(10)))
        val fourOptions = LocalizedTippingConfig(fixed_percentage = FixedPercentage(listOf(5, 10, 15, 20)))
        // The cases are a missing amount, an unusable currency code, a missing reader
        // configuration, a currency with no entry in the config map, and four percentages where
        // three were accepted in the previous test. In each case the machine enters
        // TIPPING_SELECTION and leaves it for COLLECT at once.
        listOf(
            tipSummary.copy(amount = null) to valid,
            // XXQ names no currency.
            tipSummary.copy(amount = Amount(1000, "XXQ")) to valid,
            tipSummary.copy(readerConfiguration = null) to valid,
            tipSummary.copy(amount = Amount(1000, "EUR")) to valid,
            tipSummary to fourOptions,
        ).forEach { (summary, localized) ->
            val test = TransactionStateMachineTest()
            // XXQ is given a valid config, so in that case the skip comes from the currency code
            // itself and not from a missing config.
            test.tipping = TippingConfig(localized_tipping_config = mapOf("USD" to localized, "XXQ" to valid))
            test.machine.update(summary = summary)
            assertEquals(listOf(S.TIPPING_SELECTION, S.COLLECT), test.states)
            assertTrue(test.reader.calls.none { it.first == "tipping" })
            test.removeLogHandler()
        }
    }

    @Test
    fun smartTipOffersAmountsBelowItsThresholdAndPercentagesFromIt() {
        // The threshold is 1000. An amount of 999 is below it and gets the fixed amounts 100 and
        // 200, while exactly 1000 gets the percentages 10 and 20.
        val smart = LocalizedTippingConfig(
            smart_tip = SmartTip(smart_tip_threshold = 1000, percentages = listOf(10, 20), amounts = listOf(100, 200))
        )
        val below = Amount(999, "USD")
        val at = Amount(1000, "USD")
        assertEquals(FixedAmountTipConfig(below, listOf(100L, 200L)), smart.generateValidatedConfig(below))
        assertEquals(PercentageTipConfig(at, listOf(10, 20)), smart.generateValidatedConfig(at))
        val zero: TipConfigResult =
            LocalizedTippingConfig(fixed_percentage = FixedPercentage(listOf(0))).generateValidatedConfig(at)
        assertTrue(zero is InvalidTipConfig)
    }

    @Test
    fun checkForUpdateReadsTheReaderSettings() {
        machine.update(updateSummary = UpdateSummary(UpdateState.CHECKING_FOR_UPDATE))
        assertStates(S.CHECK_FOR_UPDATE)
        // Entering CHECK_FOR_UPDATE asks for configs, firmware and keys, so one call with all
        // three flags true is expected.
        assertEquals(listOf(listOf(true, true, true)), readSettings)
    }

    @Test
    fun cardRemovalReturnsToEmpty() {
        // An idle card while the machine is empty leads to REMOVE, and NO_CARD then returns it to
        // EMPTY.
        machine.update(cardStatus = CardStatus.CARD_IDLE)
        machine.update(cardStatus = CardStatus.NO_CARD)
        assertStates(S.REMOVE, S.EMPTY)
    }

    @Test
    fun disconnectingWinsOverCardRemovalAndReturnsToEmptyOnceDisconnected() {
        machine.update(cardStatus = CardStatus.CARD_IDLE)
        // With DISCONNECTING and NO_CARD in the same update, DISCONNECT is entered instead of
        // EMPTY. The repeated DISCONNECTING update adds no state, and only NOT_CONNECTED leads
        // back to EMPTY.
        machine.update(
            connectionSummary = ConnectionSummary(ConnectionState.DISCONNECTING),
            cardStatus = CardStatus.NO_CARD
        )
        machine.update(connectionSummary = ConnectionSummary(ConnectionState.DISCONNECTING))
        machine.update(connectionSummary = ConnectionSummary(ConnectionState.NOT_CONNECTED))
        assertStates(S.REMOVE, S.DISCONNECT, S.EMPTY)
    }

    @Test
    fun collectChecksCardStatusBeforeErrorBeforePayment() {
        // The summary has both a TERMINATED error and a payment. The logged reason shows which
        // check wins: a card status of CARD_NOT_WORKING gives "Contact - bad insert", and no card
        // status gives "Transaction error".
        val both = payment.copy(error = Transaction.Error.TERMINATED, hasPayment = true)
        listOf(
            CardStatus.CARD_NOT_WORKING to "Contact - bad insert",
            null to "Transaction error",
        ).forEach { (cardStatus, reason) ->
            val test = TransactionStateMachineTest()
            test.machine.update(summary = payment)
            test.machine.update(summary = both, cardStatus = cardStatus)
            assertTrue(test.logged.any { it.endsWith("COLLECT -> PAYMENT_PROCESSING: $reason") })
            test.removeLogHandler()
        }
        // Without an error, a payment alone is logged with the reason "Magstripe or contactless".
        machine.update(summary = payment)
        machine.update(summary = payment.copy(hasPayment = true))
        assertTrue(logged.any { it.endsWith("COLLECT -> PAYMENT_PROCESSING: Magstripe or contactless") })
    }

    private class FakeReader : ReaderController {
        /**
         * Each call is logged as a name paired with its argument. Tipping nests the reader
         * configuration and the tip config in a second pair.
         */
        val calls = mutableListOf<Pair<String, Any?>>()
        override fun connect(reader: Reader) { calls += "connect" to reader }
        override fun enable(readerConfiguration: ReaderConfiguration) { calls += "enable" to readerConfiguration }
        override fun disable() { calls += "disable" to null }
        override fun startTippingSelection(readerConfiguration: ReaderConfiguration, tipConfig: TipConfigResult) {
            calls += "tipping" to (readerConfiguration to tipConfig)
        }
    }

    private class FakeTransactions : TransactionRepository {
        /**
         * Set by the tipping handler once a tip is selected.
         */
        override var amountTip: Amount? = null
        override fun resetContext() {}
    }
}
