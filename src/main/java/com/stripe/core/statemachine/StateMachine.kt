package com.stripe.core.statemachine

/**
 * A machine in one state [S] at a time, holding data [D]. Each state has a handler: it is told when
 * its state is entered and, while its state is current, of every data update.
 */
abstract class StateMachine<S : Any, D : Any> {
    interface StateHandler<S, D> {
        /** Its state was entered [from] the previous state, with the [current] data. */
        fun onEnter(current: D?, from: S?) {}

        /** The data changed while its state is current. */
        fun onApplicationDataUpdate(new: D, old: D?) {}
    }

    private val handlers = mutableMapOf<S, StateHandler<S, D>>()
    private var data: D? = null
    private var state: S? = null

    fun registerHandler(state: S, handler: StateHandler<S, D>) {
        handlers[state] = handler
    }

    /** Enters [state], even when it is already current, and runs its handler's onEnter. */
    @Synchronized
    fun transitionTo(state: S, reason: String? = null) {
        val prevState = this.state
        onStateChanging(state, prevState, data, reason)
        this.state = state
        handlers[state]?.onEnter(data, prevState)
    }

    fun getData(): D? = data

    /** Stores [newData] and hands it to the current state's handler. */
    @Synchronized
    fun updateData(newData: D) {
        val old = data
        data = newData
        state?.let { handlers[it] }?.onApplicationDataUpdate(newData, old)
    }

    /** Called before the machine moves from [prevState] to [state]. */
    protected open fun onStateChanging(state: S, prevState: S?, data: D?, reason: String?) {}
}
