package mek.stripeterminal.api

data class ReceiptDetailsApi(
    val accountType: String?,
    val applicationPreferredName: String?,
    val authorizationCode: String?,
    val authorizationResponseCode: String?,
    val applicationCryptogram: String?,
    val dedicatedFileName: String?,
    val transactionStatusInformation: String?,
    val terminalVerificationResults: String?
) {

    /**
     * Fields go out as a positional list in declaration order; absent values stay null.
     */
    fun serialize(): List<Any?> {
        return listOf(
            accountType, applicationPreferredName, authorizationCode, authorizationResponseCode, applicationCryptogram, dedicatedFileName, transactionStatusInformation, terminalVerificationResults
        )
    }
}
