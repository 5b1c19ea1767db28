/*
 * Base for the transaction state handlers: register stores the machine and registers this handler
 * under its own state, and transitionTo asks that stored machine to change state.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.statemachine.StateMachine
import com.stripe.jvmcore.logging.terminal.log.Log

/**
 * Shared logger of the transaction handlers, named after TransactionStateMachine's class.
 */
internal val LOGGER = Log.getLogger(TransactionStateMachine::class.java)

/** Handles one [state] of the transaction state machine it is registered with. */
abstract class TransactionStateHandler(
    private val state: TransactionState
) : StateMachine.StateHandler<TransactionState, ApplicationData> {
    private var stateMachine: StateMachine<TransactionState, ApplicationData>? = null

    fun register(stateMachine: StateMachine<TransactionState, ApplicationData>) {
        this.stateMachine = stateMachine
        stateMachine.registerHandler(state, this)
    }

    // Before register has run the stored machine is null, so this call does nothing.
    protected fun transitionTo(state: TransactionState, reason: String? = null) {
        stateMachine?.transitionTo(state, reason)
    }
}
