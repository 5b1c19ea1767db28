package com.s.ac

import com.sylatix.terminalsdk.iso8825.BerTlv

/** What Build.createResult made of one candidate application; data is the candidate's raw entry. */
sealed class SelectionResult(val data: ByteArray)

/** A candidate whose application id is in the catalog. */
class KnownApplicationResult(val catalog: ApplicationCatalog, val applicationTlv: BerTlv, data: ByteArray) : SelectionResult(data)

/** A candidate that is not in the catalog, or has no application id. */
class FallbackResult(val kind: Enum<*>, val applicationId: String, data: ByteArray) : SelectionResult(data)
