/*
 * Holds the single transaction state machine over TransactionState with ApplicationData as its
 * payload. Construction links one handler to each state, then enters EMPTY. Callers push partial
 * changes through update, which merges the non-null pieces into the current data under a lock and
 * hands the result to the base machine. Each transition is logged and forwarded to an optional
 * listener.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionSummary
import com.stripe.core.readerupdate.UpdateSummary
import com.stripe.core.statemachine.StateMachine
import com.stripe.core.transaction.Summary
import com.stripe.jvmcore.hardware.emv.CardStatus

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TransactionStateMachine @Inject internal constructor(
  private val emptyHandler: EmptyHandler,
  private val checkForUpdateHandler: CheckForUpdateHandler,
  private val collectHandler: CollectHandler,
  private val collectPaymentPresentHandler: CollectPaymentPresentHandler,
  private val connectHandler: ConnectHandler,
  private val disconnectHandler: DisconnectHandler,
  private val discoveryHandler: DiscoveryHandler,
  private val installUpdatesHandler: InstallUpdatesHandler,
  private val paymentProcessingHandler: PaymentProcessingHandler,
  private val paymentCompleteHandler: PaymentCompleteHandler,
  private val sessionHandler: SessionHandler,
  private val applicationSelectionHandler: ApplicationSelectionHandler,
  private val accountSelectionHandler: AccountSelectionHandler,
  private val languageSelection: LanguageSelectionHandler,
  private val readerInfoHandler: ReaderInfoHandler,
  private val removeHandler: RemoveHandler,
  private val chargeAttemptSummaryHandler: ChargeAttemptSummaryHandler,
  private val cancelledHandler: CancelledHandler,
  private val tippingSelectionHandler: TippingSelectionHandler
) : StateMachine<TransactionState, ApplicationData>() {

  /**
   * Invoked with the new state on each transition, after the log line; null means no listener.
   */
  var onStateChanging: ((TransactionState) -> Unit)? = null

  /**
   * Handlers are registered first so EMPTY already has its handler when the first transition is
   * made.
   */
  init {
    registerHandlers()
    setInitialState()
  }

  private fun registerHandlers() {
    // The when is an expression over the enum, so it must be exhaustive: a new TransactionState
    // without a branch fails to compile, and each state gets exactly one handler.
    for (state in TransactionState.values()) {
      val handler: TransactionStateHandler = when (state) {
        TransactionState.EMPTY -> emptyHandler
        TransactionState.CHECK_FOR_UPDATE -> checkForUpdateHandler
        TransactionState.COLLECT -> collectHandler
        TransactionState.COLLECT_PAYMENT_PRESENT -> collectPaymentPresentHandler
        TransactionState.CONNECT -> connectHandler
        TransactionState.DISCONNECT -> disconnectHandler
        TransactionState.DISCOVER -> discoveryHandler
        TransactionState.INSTALL_UPDATES -> installUpdatesHandler
        TransactionState.PAYMENT_PROCESSING -> paymentProcessingHandler
        TransactionState.PAYMENT_COMPLETE -> paymentCompleteHandler
        TransactionState.START_SESSION -> sessionHandler
        TransactionState.APPLICATION_SELECTION -> applicationSelectionHandler
        TransactionState.ACCOUNT_SELECTION -> accountSelectionHandler
        TransactionState.LANGUAGE_SELECTION -> languageSelection
        TransactionState.READER_INFO -> readerInfoHandler
        TransactionState.REMOVE -> removeHandler
        TransactionState.CHARGE_ATTEMPT_SUMMARY -> chargeAttemptSummaryHandler
        TransactionState.CANCELLED -> cancelledHandler
        TransactionState.TIPPING_SELECTION -> tippingSelectionHandler
      }
      // Each handler is given this machine, which is how handlers such as TippingSelectionHandler
      // can call transitionTo.
      handler.register(this)
    }
  }

  private fun setInitialState() {
    transitionTo(TransactionState.EMPTY)
  }

  fun update(
    summary: Summary? = null,
    connectionSummary: ConnectionSummary? = null,
    updateSummary: UpdateSummary? = null,
    cardStatus: CardStatus? = null
  ) {
    // Locking on the machine keeps the read, copy and write of the data together, so two
    // concurrent updates cannot each start from the same old data and drop the other's change.
    synchronized(this) {
      // Before any data exists, the merge starts from a fresh ApplicationData.
      var newData = getDataOrDefault()

      // A null argument means keep the existing value, so update cannot clear a field; e.g.
      // update(cardStatus = s) keeps the current summary, connectionSummary and updateSummary.
      if (summary != null) {
        newData = newData.copy(summary = summary)
      }

      if (connectionSummary != null) {
        newData = newData.copy(connectionSummary = connectionSummary)
      }

      if (updateSummary != null) {
        newData = newData.copy(updateSummary = updateSummary)
      }

      if (cardStatus != null) {
        newData = newData.copy(cardStatus = cardStatus)
      }

      // The merged copy goes to the base machine once, even when several pieces changed together.
      updateData(newData)
    }
  }

  private fun getDataOrDefault(): ApplicationData {
    return getData() ?: ApplicationData()
  }

  override fun onStateChanging(
    state: TransactionState,
    prevState: TransactionState?,
    data: ApplicationData?,
    reason: String?
  ) {
    // prevState is null on the first transition, so the log shows "null -> EMPTY".
    LOGGER.i("onStateChanged: ${prevState?.name} -> ${state.name}: $reason")
    onStateChanging?.invoke(state)
  }
}
