package com.stripe.core.readerupdate

/** Where a reader update stands. */
data class UpdateSummary(val state: UpdateState)
