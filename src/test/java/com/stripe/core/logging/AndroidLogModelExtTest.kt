/*
 * Checks that an Intent's toLogModel keeps the action, and keeps the component as package and
 * class wrapped in braces.
 */
package com.stripe.core.logging

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.stripe.proto.model.observability.schema.android.Intent as IntentLog

@RunWith(RobolectricTestRunner::class)
class AndroidLogModelExtTest {
    @Test
    fun intentToLogModelKeepsActionAndShortComponent() {
        val intent = Intent("com.app.START").setComponent(ComponentName("com.app", "com.app.Main"))
        assertEquals(IntentLog("com.app.START", "{com.app/com.app.Main}"), intent.toLogModel())
        // An Intent with no action or component maps both fields to empty strings, not nulls.
        assertEquals(IntentLog("", ""), Intent().toLogModel())
    }
}
