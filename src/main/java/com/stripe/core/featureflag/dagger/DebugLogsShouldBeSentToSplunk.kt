package com.stripe.core.featureflag.dagger

import javax.inject.Qualifier

/**
 * Qualifies the injected flag that tells whether debug logs are sent to the remote log service.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DebugLogsShouldBeSentToSplunk
