package com.bralatro.mcc.api.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;

import java.util.List;

/**
 * An activity bound to {@link MccService} from onCreate to onDestroy. It hands the service to
 * {@link #serviceConnected(MccService)} once bound, and passes the back key to the top
 * {@link BoundFragment} shown.
 */
public class BoundFragmentActivity extends FragmentActivity {

    private MccService mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof MccService.LocalBinder) {
                mService = ((MccService.LocalBinder) binder).getService();
                if (mService != null) {
                    serviceConnected(mService);
                }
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
     * Called on the main thread once the service is bound.
     */
    public void serviceConnected(MccService service) {
    }

    /**
     * @return the bound service, or null until it is bound
     */
    public MccService getService() {
        return mService;
    }

    /**
     * The top visible BoundFragment (the one added last) gets the back key first; the usual back
     * handling runs only when it does not handle the key.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BoundFragment && fragment.isVisible()) {
                if (((BoundFragment) fragment).onBackKeyPressed()) {
                    return;
                }
                break;
            }
        }
        super.onBackPressed();
    }
}
