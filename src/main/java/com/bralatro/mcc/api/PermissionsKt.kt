@file:JvmName("PermissionsKt")

package com.bralatro.mcc.api

import android.content.pm.PackageManager
import com.bralatro.mcc.api.tools.BralatroTools

/**
 * The receiver is left unchanged and a new array is returned. One occurrence of each given
 * permission string is removed, and the remaining order is kept.
 */
fun Array<String>.removePermissions(vararg permissions: BralatroPermission): Array<String> {
    return this.toMutableList().also { list ->
        permissions.forEach { list.remove(it.permission) }
    }.toTypedArray()
}

/**
 * Returns the same array instance when READ_EXTERNAL_STORAGE is absent, and a new array otherwise.
 */
fun Array<String>.removeReadStoragePermission(): Array<String> {

    /*
     * This function will remove READ_EXTERNAL_STORAGE from the permissions array, if present, so that
     * checks run against the array can be successful
     */
    return if (contains(BralatroPermission.READ_EXTERNAL_STORAGE.permission)) {
        removePermissions(BralatroPermission.READ_EXTERNAL_STORAGE)
    } else {
        this
    }
}

/**
 * Get whether a permission has been granted
 */
@JvmName("hasPermission")
fun BralatroPermission.hasPermission(): Boolean {
    // Goes through BralatroTools.checkSelfPermission instead of ContextCompat, unlike the
    // companion-object version.
    return BralatroTools.checkSelfPermission(AppContext.context, this.permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Get whether all permissions in the array have been granted
 */
@JvmName("hasPermissions")
fun Array<BralatroPermission>.hasPermissions(): Boolean {
    // Stops at the first denied permission without logging. An empty array yields true.
    forEach {
        if (BralatroTools.checkSelfPermission(
                AppContext.context,
                it.permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
    }
    return true
}

fun IntArray.getHasPermissions(): Boolean {
    //as soon as one permission is denied return false
    this.forEach {
        if (it != PackageManager.PERMISSION_GRANTED) {
            BralatroTools.log("Permissions", "Permission denied: $it")
            return false
        }
    }
    BralatroTools.log("Permissions", "All checked permissions granted")
    return true
}

/**
 * Converts an array of [BralatroPermission] objects to an array of corresponding string values
 */
fun Array<BralatroPermission>.getAsStringArray(): Array<String> {
    // Yields the Android permission strings, whereas Permissions.asStringArray yields enum names.
    return this.map { it.permission }.toTypedArray()
}
