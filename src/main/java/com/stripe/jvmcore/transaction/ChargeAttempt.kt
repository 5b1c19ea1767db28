package com.stripe.jvmcore.transaction

/** Where an attempt to charge the collected card stands. */
sealed class ChargeAttempt {
    /** The attempt has ended and its outcome is known. */
    object CompletedAttempt : ChargeAttempt()

    /** The attempt needs the card collected again before it can end. */
    object ExtendedAttempt : ChargeAttempt()
}
