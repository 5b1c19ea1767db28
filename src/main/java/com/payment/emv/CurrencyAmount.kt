package com.payment.emv

import com.stripe.jvmcore.hardware.emv.ApplicationId

/** The application ids a candidate's application id must start with to be kept (Build.filterMatching). */
class CurrencyAmount(val applicationIds: List<ApplicationId>)
