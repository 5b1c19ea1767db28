/*
 * Maps each device SDK transaction result type onto the reader-independent result enum, one to
 * one, so reader-neutral code never handles the SDK's type.
 */
package com.stripe.core.bbpos.hardware

import com.stripe.bbpos.sdk.TransactionResult
import com.stripe.jvmcore.hardware.emv.TransactionResult.Result

/**
 * Translates the device SDK's values into the reader-independent ones.
 */
object BbposTranslation {
    /**
     * The when has no else branch, so every SDK value must have its own branch here.
     */
    fun toTransactionResult(type: TransactionResult.Type): Result = when (type) {
        TransactionResult.Type.APPROVED -> Result.APPROVED
        TransactionResult.Type.DECLINED -> Result.DECLINED
        TransactionResult.Type.TERMINATED -> Result.TERMINATED
        TransactionResult.Type.CANCELED_OR_TIMEOUT -> Result.CANCELED_OR_TIMEOUT
        TransactionResult.Type.NOT_ICC -> Result.NOT_ICC
        // This is the only value whose name changes: CARD_REMOVED becomes ICC_CARD_REMOVED.
        TransactionResult.Type.CARD_REMOVED -> Result.ICC_CARD_REMOVED
        TransactionResult.Type.CARD_BLOCKED -> Result.CARD_BLOCKED
        TransactionResult.Type.CARD_NOT_SUPPORTED -> Result.CARD_NOT_SUPPORTED
        TransactionResult.Type.APPLICATION_BLOCKED -> Result.APPLICATION_BLOCKED
        TransactionResult.Type.MULTIPLE_CARDS_DETECTED -> Result.MULTIPLE_CARDS_DETECTED
        TransactionResult.Type.CONTACTLESS_LIMIT_EXCEEDED -> Result.CONTACTLESS_LIMIT_EXCEEDED
        TransactionResult.Type.DEVICE_ERROR -> Result.DEVICE_ERROR
    }
}
