/*
 * Bundles the text and optional click listener for up to three dialog buttons.
 */
package com.bralatro.mcc.api

import android.content.DialogInterface

import androidx.annotation.Keep

/**
 * Every field has a default, so callers set only what they need; a null action means that button
 * just closes the dialog.
 */
@Keep
data class DialogButtons(val positiveButtonText: String = "",
                         val positiveButtonAction: DialogInterface.OnClickListener? = null,
                         val negativeButtonText: String = "",
                         val negativeButtonAction: DialogInterface.OnClickListener? = null,
                         val neutralButtonText: String = "",
                         val neutralButtonAction: DialogInterface.OnClickListener? = null)
