/*
 * Stages of a reader update, held in UpdateSummary.state.
 */
package com.stripe.core.readerupdate

enum class UpdateState {
    IDLE,
    CHECKING_FOR_UPDATE,
    INSTALLING_UPDATE,
}
