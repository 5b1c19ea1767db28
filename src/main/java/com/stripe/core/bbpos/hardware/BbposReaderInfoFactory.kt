package com.stripe.core.bbpos.hardware

import javax.inject.Inject

/**
 * Builds reader information from what the connected reader reports.
 */
class BbposReaderInfoFactory @Inject constructor()
