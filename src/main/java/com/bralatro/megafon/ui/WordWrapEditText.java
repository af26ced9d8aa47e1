/*
 * An EditText that rewrites the editor attributes handed to the input method, so the keyboard's
 * enter key carries the Done action and is not left without one.
 */
package com.bralatro.megafon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class WordWrapEditText extends EditText {

    public WordWrapEditText(Context context) {
        super(context);
    }

    public WordWrapEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WordWrapEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        int imeActions = outAttrs.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        // Any overlap with the Done bits counts, not only an exact Done action.
        if ((imeActions & android.view.inputmethod.EditorInfo.IME_ACTION_DONE) != 0) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            // set the DONE action
            outAttrs.imeOptions |= android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
        }
        // Clearing this flag lets the input method use the enter key for the action set above
        // rather than for a plain enter key.
        if ((outAttrs.imeOptions & android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return conn;
    }
}
