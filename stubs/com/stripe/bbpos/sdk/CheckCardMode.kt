// Stand-in for the card-reader device SDK: the ways a reader can wait for a card.
package com.stripe.bbpos.sdk

enum class CheckCardMode {
    SWIPE,
    INSERT,
    TAP,
    SWIPE_OR_INSERT,
    SWIPE_OR_TAP,
    INSERT_OR_TAP,
    SWIPE_OR_INSERT_OR_TAP,
}
