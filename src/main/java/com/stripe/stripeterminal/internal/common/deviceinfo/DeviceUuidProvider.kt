/*
 * Returns a random UUID string kept in private shared preferences: the first call creates and
 * stores one, and later calls read back that same value.
 */
package com.stripe.stripeterminal.internal.common.deviceinfo

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

private const val SHARED_PREFS = "stripe_terminal_shared_prefs"

private const val PREF_UNIQUE_ID = "pref_unique_id"

fun getDeviceUuid(context: Context): String {
    val sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
    sharedPrefs.getString(PREF_UNIQUE_ID, null)
        ?.let { return it }
    return createDeviceUuid(sharedPrefs)
}

private fun createDeviceUuid(sharedPrefs: SharedPreferences): String {
    val id = UUID.randomUUID().toString()
    val editor = sharedPrefs.edit()
    editor.putString(PREF_UNIQUE_ID, id)
    // apply writes to disk asynchronously, so the id is returned before it is saved.
    editor.apply()
    return id
}
