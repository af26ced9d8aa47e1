package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.bralatro.mcc.api.MccService;

/**
 * A preference screen bound to {@link MccService} from onCreate to onDestroy, so the service is
 * still there in onStop.
 */
public class BoundPreferenceActivity extends PreferenceActivity {

    private MccService mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof MccService.LocalBinder) {
                mService = ((MccService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBound = bindService(new Intent(this, MccService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * @return the bound service, or null until it is bound
     */
    public MccService getService() {
        return mService;
    }

    /**
     * @return this activity, so code written for fragments reads the same here
     */
    public Activity getActivity() {
        return this;
    }
}
