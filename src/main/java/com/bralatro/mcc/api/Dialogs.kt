/*
 * Builds and shows AppCompat alert dialogs on an Activity, either with a text message or with a
 * numeric input field. Both route each button click to the matching optional action in a
 * DialogButtons. Both show the dialog at once, so they must run on the UI thread while the
 * Activity is alive.
 */
@file:JvmName("Dialogs")

package com.bralatro.mcc.api

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.InputType
import android.widget.EditText

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog

import kotlin.jvm.JvmOverloads

@JvmOverloads
@Keep
fun Activity.showDialogWithText(dialogTitle: String,
                                dialogText: String,
                                dialogButtons: DialogButtons? = null) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(dialogText)
            .setTitle(dialogTitle)
    // Without DialogButtons only an OK button is set, and its empty listener leaves the dialog's
    // default dismiss on click as the only effect.
    if (dialogButtons == null) {
        builder.setPositiveButton("OK", DialogInterface.OnClickListener { di, i -> })
    } else {
        // Each listener forwards the click, with the same dialog and button index, to the matching
        // action if one is set; a null action makes the click only dismiss.
        builder.setPositiveButton(
            dialogButtons.positiveButtonText,
            DialogInterface.OnClickListener { di, i -> dialogButtons.positiveButtonAction?.onClick(di, i) })
        builder.setNegativeButton(
            dialogButtons.negativeButtonText,
            DialogInterface.OnClickListener { di, i -> dialogButtons.negativeButtonAction?.onClick(di, i) })
        builder.setNeutralButton(
            dialogButtons.neutralButtonText,
            DialogInterface.OnClickListener { di, i -> dialogButtons.neutralButtonAction?.onClick(di, i) })
    }
    builder.create().show()
}

@Keep
@JvmOverloads
fun Activity.showDialogWithNumericalEditText(dialogTitle: String,
                                             dialogHint: String = "",
                                             dialogButtons: DialogButtons) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(dialogTitle)
    val text = EditText(this)
    // Number-only input class, so the soft keyboard offers digits.
    text.inputType = InputType.TYPE_CLASS_NUMBER
    text.setRawInputType(Configuration.KEYBOARD_12KEY)
    text.hint = dialogHint
    // The field is the dialog's whole custom view; there is no message text.
    builder.setView(text)
    builder.setPositiveButton(
        dialogButtons.positiveButtonText,
        DialogInterface.OnClickListener { di, i -> dialogButtons.positiveButtonAction?.onClick(di, i) })
    builder.setNegativeButton(
        dialogButtons.negativeButtonText,
        DialogInterface.OnClickListener { di, i -> dialogButtons.negativeButtonAction?.onClick(di, i) })
    builder.setNeutralButton(
        dialogButtons.neutralButtonText,
        DialogInterface.OnClickListener { di, i -> dialogButtons.neutralButtonAction?.onClick(di, i) })
    // show() on the builder creates and shows the dialog in one call, the same as create().show()
    // above.
    builder.show()
}
