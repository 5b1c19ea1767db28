package com.stripe.stripeterminal.external.models

/** What the customer gave for one input. */
sealed class CollectInputsOutcome
