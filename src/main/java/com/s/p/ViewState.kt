package com.s.p

/** Visibility of the amount on the payment screen, one of View.VISIBLE or View.GONE. */
data class ViewState(val visibility: Int)
