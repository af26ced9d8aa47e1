/*
 * Extension functions on Context keep per-key first-run flags in a private SharedPreferences file
 * named by FIRST_RUN.
 */
@file:JvmName("FirstRun")

package com.bralatro.mcc.api.tools

import android.content.Context
import android.content.SharedPreferences

private const val FIRST_RUN = "first_run"

fun Context.hasRun(stringToCheck: String): Boolean {
    // A key that was never set reads as false.
    return getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE).getBoolean(stringToCheck, false)
}

fun Context.setHasRun(stringToCheck: String) {
    val editor: SharedPreferences.Editor =
        getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE).edit()
    editor.putBoolean(stringToCheck, true)
    // apply updates memory at once and writes to disk asynchronously.
    editor.apply()
}
