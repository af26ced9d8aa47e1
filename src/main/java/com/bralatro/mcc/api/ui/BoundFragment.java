package com.bralatro.mcc.api.ui;

import android.app.Dialog;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;

/**
 * A fragment shown by a {@link BoundFragmentActivity}, which gives it the bound service and the
 * back key.
 */
public class BoundFragment extends Fragment {

    /**
     * @return the service bound by the host activity, or null while it is not bound or the
     * fragment is not attached
     */
    public MccService getService() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BoundFragmentActivity) {
            return ((BoundFragmentActivity) activity).getService();
        }
        return null;
    }

    /**
     * Called by the host activity when the back key is pressed while this fragment is the top
     * one shown.
     *
     * @return true if the key was handled; false lets the activity handle it as usual
     */
    public boolean onBackKeyPressed() {
        return false;
    }

    /**
     * After delayMillis, dismisses a confirmation that closes itself, then leaves the screen by
     * leave. A fragment detached by then has lost the dialog's window with its activity, and once
     * its state is saved (the user has left the app) the screen stays as it is. new Handler()
     * binds to the calling thread's looper, so this must be called on a looper thread such as the
     * UI thread.
     */
    protected void dismissLater(final Dialog alert, long delayMillis, final Runnable leave) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    alert.dismiss();
                    if (!isStateSaved()) {
                        leave.run();
                    }
                }
            }
        }, delayMillis);
    }
}
