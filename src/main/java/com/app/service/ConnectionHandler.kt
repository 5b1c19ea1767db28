package com.app.service

import android.os.Parcelable
import kotlinx.coroutines.channels.Channel

/** Hands a connection's payload on to whoever awaits it; a newer payload replaces one not yet taken. */
object ConnectionHandler {
    private val connections = Channel<Parcelable>(Channel.CONFLATED)

    fun handle(parcelable: Parcelable) {
        connections.trySend(parcelable)
    }

    suspend fun awaitConnection(): Parcelable = connections.receive()
}
