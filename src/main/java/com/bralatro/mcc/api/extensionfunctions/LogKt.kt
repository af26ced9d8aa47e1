/*
 * Sends debug and error lines to Android Log, tagged by default with the receiver's class name, or
 * with TAG when the receiver is null.
 */
@file:JvmName("LogKt")

package com.bralatro.mcc.api.extensionfunctions

import android.util.Log

const val TAG = "Aptus"

@JvmOverloads
fun Any?.log(string: String, tag: String = this?.javaClass?.name ?: TAG) {
    Log.d(tag, string)
}

@JvmOverloads
fun Any?.logError(string: String, tag: String = this?.javaClass?.name ?: TAG) {
    Log.e(tag, string)
}
