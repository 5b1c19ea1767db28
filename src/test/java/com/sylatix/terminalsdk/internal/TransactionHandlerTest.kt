/*
 * Checks that TransactionHandler runs card requests on the CardSession's own thread. While a
 * request is running the session is busy and refuses others, abortTransaction frees it, and null
 * data is rejected up front. FakeCard blocks each process call on a latch, so the test controls
 * how long a request runs, and it records each request and any interrupt.
 */
package com.sylatix.terminalsdk.internal

import com.sylatix.terminalsdk.emv.Tag
import com.sylatix.terminalsdk.exception.LibraryUncheckedException
import com.sylatix.terminalsdk.iso8825.BerTlv
import com.sylatix.terminalsdk.objects.PaymentData
import com.sylatix.terminalsdk.objects.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TransactionHandlerTest {
    /** Card side whose requests wait for [release]. */
    private class FakeCard : CardSession.Card {
        val requests = mutableListOf<Pair<TransactionType, PaymentData?>>()
        /**
         * The latch is counted down once and never reset, so every later process call returns at
         * once.
         */
        var release = CountDownLatch(1)
        /**
         * Written on the session thread and read by the test thread.
         */
        @Volatile var interrupted = false

        override fun process(type: TransactionType, paymentData: PaymentData?, cardData: ByteArray?,
                             tags: ArrayList<Tag>?, onlineResponse: ArrayList<BerTlv>?) {
            // Locked because the abort test polls this list from the test thread while the session
            // thread adds to it.
            synchronized(requests) { requests += type to paymentData }
            try {
                release.await(5, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }

        override fun transceive(commandAPDU: Any): Any = "response to $commandAPDU"
    }

    private val card = FakeCard()
    private val session = CardSession(card)
    private val handler = TransactionHandler(session)

    /**
     * Polls for up to five seconds and then fails if the session is still busy.
     */
    private fun awaitIdle() {
        val end = System.currentTimeMillis() + 5000
        while (session.isBusy && System.currentTimeMillis() < end) Thread.sleep(5)
        assertFalse(session.isBusy)
    }

    @Test
    fun requestsRunOnTheSessionThreadAndABusySessionRefusesOthers() {
        handler.prepareForTransaction()
        val payment = PaymentData(1250, 978)

        // Returns while the card is still blocked on the latch, so the session stays busy for the
        // three refused calls.
        handler.initiatePayment(payment)
        assertTrue(session.isBusy)
        assertThrows(Exception::class.java) { handler.prepareForTransaction() }
        assertThrows(Exception::class.java) { handler.readCard(ArrayList()) }
        assertThrows(Exception::class.java) { handler.executeCommand("00B2") }
        card.release.countDown()
        awaitIdle()

        handler.readCard(ArrayList())
        awaitIdle()
        handler.changePin()
        awaitIdle()
        // executeCommand returns the card's transceive answer directly to the caller.
        assertEquals("response to 00B2", handler.executeCommand("00B2"))
        handler.clean()

        val purchase = TransactionType.TRANSACTION_TYPE_PURCHASE
        // readCard is sent as a purchase too. The three calls refused while busy never reached the
        // card.
        assertEquals(listOf(purchase, purchase, TransactionType.TRANSACTION_TYPE_PINCHANGE), card.requests.map { it.first })
        assertSame(payment, card.requests[0].second)
    }

    @Test
    fun abortStopsTheRunningRequestAndFreesTheSession() {
        handler.changePin()
        // Waits until changePin has reached the card, so the abort hits a running request.
        while (synchronized(card.requests) { card.requests.isEmpty() }) Thread.sleep(5)

        handler.abortTransaction()

        // The session is free right after the abort returns, before the card thread has seen its
        // interrupt.
        assertFalse(session.isBusy)
        val end = System.currentTimeMillis() + 5000
        while (!card.interrupted && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue(card.interrupted)
    }

    @Test
    fun missingDataIsRefused() {
        for (request in listOf({ handler.initiatePayment(null) }, { handler.readCard(null) }, { handler.executeCommand(null) })) {
            // Each null argument raises LibraryUncheckedException with this message. None of them
            // starts a request, so the session stays idle.
            assertEquals("X6F42", assertThrows(LibraryUncheckedException::class.java) { request() }.message)
        }
        assertFalse(session.isBusy)
    }
}
