/*
 * Holds one process-wide Context in a lateinit field; reading it before it is assigned throws.
 */
package com.bralatro.mcc.api

import android.annotation.SuppressLint
import android.content.Context

class AppContext {
    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        @set:JvmName("setApplicationContext")
        lateinit var context: Context

        fun doNothing() { }
    }
}
