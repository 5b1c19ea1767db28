/*
 * Checks that getDeviceUuid returns a UUID string and that a second call with the same application
 * context returns the same value rather than a new one.
 */
package com.stripe.stripeterminal.internal.common.deviceinfo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeviceUuidProviderTest {
    @Test
    fun deviceUuidIsCreatedOnceThenTheSame() {
        val context = RuntimeEnvironment.getApplication()
        val first = getDeviceUuid(context)
        // Passing the value through UUID.fromString and back only gives the same string if it is
        // already in canonical lowercase, hyphenated form.
        assertEquals(first, UUID.fromString(first).toString())
        assertEquals(first, getDeviceUuid(context))
    }
}
