/*
 * Wraps Android permission name strings in enum constants, so callers can pass a constant and read
 * its permission string instead of handling raw text.
 */
package com.bralatro.mcc.api

import android.Manifest

enum class BralatroPermission(val permission: String) {
    READ_LOGS(Manifest.permission.READ_LOGS),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
    SEND_SMS(Manifest.permission.SEND_SMS),
    READ_SMS(Manifest.permission.READ_SMS),
    RECEIVE_SMS(Manifest.permission.RECEIVE_SMS),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    /**
     * Written as a literal string rather than a Manifest constant; the install-referrer entry
     * names a Play Store permission outside the android namespace.
     */
    FOREGROUND_SERVICE("android.permission.FOREGROUND_SERVICE"),
    BIND_GET_INSTALL_REFERRER_SERVICE("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE")
}
