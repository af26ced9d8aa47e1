@file:JvmName("Toast")

package com.bralatro.mcc.api.extensionfunctions

import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.bralatro.mcc.api.MccServiceSettings

/**
 * Toasts are suppressed only on API level 25 (N_MR1). Every other SDK level shows them, and every
 * helper in this file checks this first.
 */
private fun criteriaValid() = Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1

/**
 * Basically it allows you to keep adding toasts all over
 * the place as debugging aids whenever you feel you need
 * to, but then you can turn on / off all debug toasts from a
 * single flag in the code (MccServiceSettings.DEBUG_MODE_ENABLED)
 *
 * Note: that you only need to use the debugToast() variants
 * when you want to put some content on the screen for
 * debug purposes. For general User Interaction, continue to
 * use the existing Toast methods
 */

/**
 * Context based toasts
 */

fun Context.toast(textToToast: String) {
    if (criteriaValid()) {
        Toast.makeText(this, textToToast, Toast.LENGTH_SHORT).show()
    }
}

fun Context.toast(@StringRes textToToast: Int) {
    if (criteriaValid()) {
        Toast.makeText(this, textToToast, Toast.LENGTH_SHORT).show()
    }
}

fun Context.toastLong(textToToast: String) {
    if (criteriaValid()) {
        Toast.makeText(this, textToToast, Toast.LENGTH_LONG).show()
    }
}

fun Context.toastLong(@StringRes textToToast: Int) {
    if (criteriaValid()) {
        Toast.makeText(this, textToToast, Toast.LENGTH_LONG).show()
    }
}

/**
 * Shown only when MccServiceSettings.DEBUG_MODE_ENABLED is set, with the "DBG: " prefix marking
 * the text as a debug aid.
 */
fun Context.debugToast(textToToast: String) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        Toast.makeText(this, "DBG: $textToToast", Toast.LENGTH_SHORT).show()
    }
}

fun Context.debugToast(@StringRes textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        Toast.makeText(this, "DBG: ${getString(textToToast)}", Toast.LENGTH_SHORT).show()
    }
}

fun Context.debugToastLong(@StringRes textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        Toast.makeText(this, "DBG: ${getString(textToToast)}", Toast.LENGTH_LONG).show()
    }
}

fun Context.debugToastLong(textToToast: String) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        Toast.makeText(this, "DBG: $textToToast", Toast.LENGTH_LONG).show()
    }
}

/**
 * Fragment based toasts. See notes above.
 */

fun Fragment.toast(textToToast: String) {
    // The context is null while the fragment is not attached, so the call then shows nothing and
    // does not throw.
    if (criteriaValid()) {
        this.context?.toast(textToToast)
    }
}

fun Fragment.toast(@StringRes textToToast: Int) {
    if (criteriaValid()) {
        this.context?.toast(textToToast)
    }
}

fun Fragment.toastLong(textToToast: String) {
    if (criteriaValid()) {
        this.context?.toastLong(textToToast)
    }
}

fun Fragment.toastLong(@StringRes textToToast: Int) {
    if (criteriaValid()) {
        this.context?.toastLong(textToToast)
    }
}

fun Fragment.debugToast(textToToast: String) {
    // The flag and SDK checks here repeat the ones in the Context variant; removing either check
    // still leaves the toast gated.
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        this.context?.debugToast(textToToast)
    }
}

fun Fragment.debugToast(@StringRes textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        this.context?.debugToast(textToToast)
    }
}

fun Fragment.debugToastLong(@StringRes textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        this.context?.debugToastLong(textToToast)
    }
}

fun Fragment.debugToastLong(textToToast: String) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid()) {
        this.context?.debugToastLong(textToToast)
    }
}
