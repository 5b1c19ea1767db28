// Stand-in for the card-reader device SDK: where a PIN is entered.
package com.stripe.bbpos.sdk

enum class PinEntrySource {
    KEYPAD,
    PHONE,
}
