package com.stripe.jvmcore.dagger

import javax.inject.Qualifier

/**
 * Marks the application-wide [android.content.Context], as opposed to an activity's.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ForApplication
