/*
 * Requests runtime permissions for an Activity or a Fragment, checks whether the core permissions
 * warrant a rationale, and shows a blocking alert that asks for them again. Each permission array
 * is turned into strings before reaching the platform, and the request code is passed through so
 * the caller's result callback can tell requests apart.
 */
@file:JvmName("MccPermissions")

package com.bralatro.megafon.tools

import android.Manifest
import android.app.Activity
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.bralatro.mcc.api.BralatroPermission
import com.bralatro.mcc.api.Permissions
import com.bralatro.mcc.api.getAsStringArray
import com.bralatro.megafon.R
import com.bralatro.megafon.ui.UITools

import kotlin.jvm.JvmOverloads

/**
 * These request codes only label requests; the result callback receives the same number back.
 */
const val DEFAULT_PERMISSIONS_REQUEST_CODE = 0
const val CORE_PERMISSIONS_REQUEST_CODE = 1
const val WELCOME_CORE_PERMISSIONS_REQUEST_CODE = 2

fun getReportAProblemPermissions(): Array<BralatroPermission> = Permissions.problemReportPermissions

@JvmOverloads
fun requestPermissions(permissions: Array<BralatroPermission>, activity: Activity, requestCode: Int = DEFAULT_PERMISSIONS_REQUEST_CODE) {
    ActivityCompat.requestPermissions(activity, permissions.getAsStringArray(), requestCode)
    Log.d("MccPermissions", "Requested permissions")
}

@JvmOverloads
fun requestPermissions(permissions: Array<BralatroPermission>, fragment: Fragment, requestCode: Int = DEFAULT_PERMISSIONS_REQUEST_CODE) {
    // Going through the fragment rather than its activity routes the result to the fragment's own
    // permission callback.
    fragment.requestPermissions(permissions.getAsStringArray(), requestCode)
    Log.d("MccPermissions", "Requested permissions")
}

fun shouldShowCorePermissionRationale(fragmentActivity: FragmentActivity): Boolean {
    // True if any of the three permissions needs a rationale; evaluation stops at the first true
    // check.
    return ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.READ_PHONE_STATE)
            || ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.ACCESS_FINE_LOCATION)
}

@JvmOverloads
fun FragmentActivity?.displayNoCorePermissionsAlert(requestCode: Int = CORE_PERMISSIONS_REQUEST_CODE) {
    // On a null receiver nothing is shown.
    this?.let {
        val builder = UITools.buildStandardAlert(it, R.drawable.dialog_alert_icon, R.string.background_testing_title, R.string.background_testing_text)
        // Back presses and outside taps do not close the alert. Only the positive button does,
        // and it asks for the core permissions again with requestCode.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.command_yes) { dialog, _ ->
            dialog.dismiss()
            // Here it is the FragmentActivity, so the Activity overload handles the request.
            requestPermissions(Permissions.corePermissions, it, requestCode)
        }
        val alert = builder.create()
        alert.show()
    }
}
