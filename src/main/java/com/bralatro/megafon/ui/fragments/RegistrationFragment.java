/*
 * Runs the first-run registration screen: it gets core permissions, checks roaming, SIM and mobile
 * data, then starts a worker thread that verifies the phone and registers it. The continue button
 * is rebound as the screen moves between the permission step, the intro view and the manual number
 * view. The worker reports its outcome through local broadcasts to a receiver that is registered
 * only for the current run, which turns the result into an error dialog, a switch to manual number
 * entry, or a hand-off to the main activity. Pausing cancels any run in progress.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Permissions;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationException;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.tools.MccPermissions;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LaunchActivity;
import com.bralatro.megafon.ui.UITools;

import java.io.IOException;

/**
 * Must be hosted by a LaunchActivity, because a successful registration casts the host activity to
 * that type to start the main screen.
 */
public class RegistrationFragment extends Fragment {

    public static final int EULA_VERSION = 1;

    private ViewGroup mIntroViewGroup;
    private ViewGroup mMsisdnInputViewGroup;
    private EditText mMsisdnEditText;

    private View mContinueButton;

    /**
     * The progress and error dialogs are kept so performRegistrationCheck can refuse a new attempt
     * while either one is still on screen.
     */
    private AlertDialog mRegistrationProgressDialog;
    private AlertDialog mRegistrationErrorDialog;
    /**
     * Kept so that repeated taps on a competitor SIM do not stack several copies of the blocking
     * dialog.
     */
    private AlertDialog mCompetitorSimDialog;
    private boolean mRegistering = false;

    /**
     * Holds the latest worker run; a new run cancels the previous one before replacing it, so only
     * the newest run can broadcast a result.
     */
    private RegistrationHttpThread mRegistrationThread = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup fragmentView = (ViewGroup)inflater.inflate(R.layout.fragment_registration, container, false);

        // The normal typeface is applied to the whole inflated tree before the child views are
        // looked up.
        UITools.applyTypeface(CommonResources.getNormalTypeface(), fragmentView);

        mIntroViewGroup = (ViewGroup) fragmentView.findViewById(R.id.registration_intro_container);
        mMsisdnInputViewGroup = (ViewGroup) fragmentView.findViewById(R.id.registration_number_container);

        mMsisdnEditText = (EditText) fragmentView.findViewById(R.id.registration_manual_phonenumber_phone_number);

        mContinueButton = fragmentView.findViewById(R.id.continue_button);

        // This binds the button to the registration check, but onActivityCreated runs later and
        // replaces that binding with the permission request, so the first tap asks for
        // permissions.
        displayIntroScreen();

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the listener set in onCreateView; registration only becomes reachable again
        // once onRequestPermissionsResult sees a grant and calls displayIntroScreen.
        mContinueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MccPermissions.requestPermissions(Permissions.getCorePermissions(), RegistrationFragment.this, MccPermissions.WELCOME_CORE_PERMISSIONS_REQUEST_CODE);
            }
        });
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen aborts any run: the progress dialog closes, the receiver is removed
        // and the worker is flagged, so no result reaches a paused fragment.
        cancelRegistration();
    }

    /**
     * Shown at start, after permissions are granted and after a failed registration; the null
     * argument sends the worker down the header enrichment path instead of the number check.
     */
    public void displayIntroScreen() {
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRegistrationCheck(null);
            }
        });
        mIntroViewGroup.setVisibility(View.VISIBLE);
        mMsisdnInputViewGroup.setVisibility(View.GONE);
        hideKeyboard();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MccPermissions.WELCOME_CORE_PERMISSIONS_REQUEST_CODE) {
            // An empty result array is treated as a denial; on denial the button keeps its
            // permission-request listener, so the next tap asks again.
            if (grantResults.length > 0 && Permissions.hasPermissions(grantResults)) {
                displayIntroScreen();
            } else {
                MccPermissions.displayNoCorePermissionsAlert(requireActivity());
            }
        }
    }

    /**
     * Reached when the worker reports a header enrichment failure; from here on the button sends a
     * typed number to the number check.
     */
    public void displayMsisdnInputScreen() {
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prefix is added to whatever the cleaner returns, so a cleaned input of 10
                // characters gives 11 and passes, while 9 characters gives 10 and shows the
                // invalid number alert.
                String msisdn = "7" + BralatroTools.cleanMsisdn(mMsisdnEditText.getText().toString());

                if (msisdn.length() < 11) {
                    AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.error_invalid_phone_number_title, R.string.error_invalid_phone_number_text);
                    builder.setPositiveButton(R.string.command_ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    performRegistrationCheck(msisdn);
                }
            }
        });

        mIntroViewGroup.setVisibility(View.GONE);
        mMsisdnInputViewGroup.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    /**
     * Returns true only when the stored details already say registered; every other path,
     * including starting a new run, returns false and the outcome arrives later through the
     * broadcast receiver. Any exception is logged and also yields false.
     */
    public boolean performRegistrationCheck(String whitelistMsisdn) {
        try {

            hideKeyboard();

            // Roaming ends the check silently, with no dialog shown.
            if (MccServiceSettings.isUserRoaming(getActivity())) {
                return false;
            }

            // Blocks a second run while a progress or error dialog is showing, which also stops
            // double taps from starting two workers.
            if ((mRegistrationProgressDialog != null && mRegistrationProgressDialog.isShowing())
                    || (mRegistrationErrorDialog != null && mRegistrationErrorDialog.isShowing())) {
                return false;
            }

            RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());
            RegistrationDetails rd = registrationManager.getRegistrationDetails();
            if (rd != null && rd.isRegistered()) {
                return true;
            } else {

                // Debug mode skips both the SIM check and the mobile data check and goes straight
                // to registration.
                if (!MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.isUsingCompetitorSim(getActivity(), false)) {
                    if (mCompetitorSimDialog == null || !mCompetitorSimDialog.isShowing()) {
                        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.error_invalid_sim_title, R.string.error_invalid_sim_text);
                        builder.setCancelable(false);
                        // This dialog cannot be cancelled and its only button finishes the host
                        // activity, so the user cannot continue on that SIM.
                        builder.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().finish();
                            }
                        });
                        mCompetitorSimDialog = builder.create();
                        mCompetitorSimDialog.show();
                    }
                    return false;
                } else if (!MccServiceSettings.DEBUG_MODE_ENABLED && !BralatroNetworkTools.isMobileDataConnected(getActivity())) {
                    // Mobile data is off here; the message depends on whether Wi-Fi is connected,
                    // and both dialogs are stored as the error dialog so the guard above sees
                    // them.
                    if (BralatroNetworkTools.isWifiConnected(getActivity())) {
                        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.error_disable_wifi_title, R.string.error_disable_wifi_text);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.command_ok, null);
                        mRegistrationErrorDialog = builder.create();
                        mRegistrationErrorDialog.show();
                    } else {
                        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.error_no_mobile_data_title, R.string.error_no_mobile_data_text);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.command_ok, null);
                        mRegistrationErrorDialog = builder.create();
                        mRegistrationErrorDialog.show();
                    }
                    return false;
                } else {

                    _performRegistration(whitelistMsisdn);

                    return false;
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        return false;
    }

    /**
     * Called on pause and by the progress dialog's cancel button; the worker thread is not
     * stopped, only flagged, so it runs on but sends no further broadcasts.
     */
    public void cancelRegistration() {
        mRegistering = false;
        if (mRegistrationProgressDialog != null) {
            mRegistrationProgressDialog.dismiss();
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mRegistrationBroadcastReceiver);

        if (mRegistrationThread != null) {
            mRegistrationThread.cancel();
        }
    }

    /**
     * Registered fresh by each run in _performRegistration and removed as soon as it reacts, so
     * each run's result is handled at most once.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A missing extra reads as 0, the same value the worker sends with a plain update.
            int errorCode = intent.getIntExtra("errorCode", 0);

            // Both the update and the error action go to registrationUpdated, which decides
            // success from the stored registration details rather than from the code.
            if (action.equals("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION") || action.equals("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION")) {
                registrationUpdated(errorCode);
            } else if (action.equals("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION")) {
                // A header enrichment failure is not shown as an error; the user is moved to
                // manual number entry instead, and the next tap starts a run with the typed
                // number.
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                lbm.unregisterReceiver(mRegistrationBroadcastReceiver);
                displayMsisdnInputScreen();
                if (mRegistrationProgressDialog != null) {
                    mRegistrationProgressDialog.dismiss();
                }
            }
        }
    };

    /**
     * For example, a failed number check arrives with 6001 and the dialog text ends in " (6001)";
     * the intro screen is restored first so the next tap starts again from the header enrichment
     * path.
     */
    public void registrationUpdated(int errorCode) {
        mRegistering = false;

        if (mRegistrationProgressDialog != null) {
            mRegistrationProgressDialog.dismiss();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mRegistrationBroadcastReceiver);
        RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());
        RegistrationDetails rd = registrationManager.getRegistrationDetails();
        if (!rd.isRegistered()) {
            displayIntroScreen();
            AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, getResources().getString(R.string.error_registration_error_title), getResources().getString(R.string.error_registration_error_text) + " (" + errorCode + ")");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.command_ok, null);
            mRegistrationErrorDialog = builder.create();
            mRegistrationErrorDialog.show();
        } else {

            // The listener is cleared before the main activity starts so a late tap cannot start
            // another registration.
            mContinueButton.setOnClickListener(null);

            LaunchActivity parent = (LaunchActivity) getActivity();
            parent.startMainActivity();
        }
    }

    /**
     * Sets up the receiver and progress dialog before starting the thread, so a broadcast sent
     * quickly by the worker still finds a registered receiver.
     */
    public void _performRegistration(String whitelistMsisdn) {

        if (mRegistrationThread != null) {
            mRegistrationThread.cancel();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Removing the receiver first drops any registration left over from an earlier run;
        // LocalBroadcastManager removes all filters of a receiver at once, so the three
        // registrations below are undone by a single unregister call.
        lbm.unregisterReceiver(mRegistrationBroadcastReceiver);
        lbm.registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION"));
        lbm.registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION"));
        lbm.registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION"));

        AlertDialog.Builder progressBuilder = UITools.buildStandardProgressAlert(getActivity(), R.string.progress_registering_title, 0);
        progressBuilder.setCancelable(false);
        // The dialog cannot be dismissed by back or outside touch; this button is the only way out
        // before a result arrives.
        progressBuilder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelRegistration();
            }
        });
        mRegistrationProgressDialog = progressBuilder.create();
        mRegistrationProgressDialog.show();

        mRegistering = true;

        // The two flags are set as opposites: without a number only header enrichment runs, with a
        // number only the number check runs, and the registration stage follows either one.
        if (whitelistMsisdn == null) {
            mRegistrationThread = new RegistrationHttpThread(true, false, null);
            mRegistrationThread.start();
        } else {
            mRegistrationThread = new RegistrationHttpThread(false, true, whitelistMsisdn);
            mRegistrationThread.start();
        }
    }

    private class RegistrationHttpThread extends Thread {

        /**
         * Volatile because cancel() is called on the main thread while run() reads and writes the
         * flag on the worker thread.
         */
        private volatile boolean mIsCancelled = false;
        private boolean mPerformHeCheck = false;
        private String mWhitelistMsisdn = null;
        private boolean mPerformWhitelistCheck = false;

        public RegistrationHttpThread(boolean performHeCheck, boolean performWhitelistCheck, String msisdnString) {
            mPerformHeCheck = performHeCheck;
            mPerformWhitelistCheck = performWhitelistCheck;
            mWhitelistMsisdn = msisdnString;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public void run() {

            // Each run starts uncancelled unless cancel came first. From here on every failing
            // stage sets this flag, so later stages are skipped and at most one result broadcast
            // goes out per run.
            FragmentActivity context = getActivity();

            RegistrationManager registrationManager = RegistrationManager.getInstance(context);

            // If the check throws, error 1004 is sent and the flag is set, so the false result
            // then sends nothing more; only a check that returns false sends the header enrichment
            // action with 1001.
            if (mPerformHeCheck) {
                boolean heCheck = false;
                try {
                    heCheck = registrationManager.performHeaderEnrichmentCheck(context);
                } catch (Exception e) {
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    if (lbm != null && !mIsCancelled) {
                        Intent errorIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
                        errorIntent.putExtra("errorCode", 1004);
                        lbm.sendBroadcast(errorIntent);
                    }
                    mIsCancelled = true;
                }

                if (!heCheck) {
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    if (lbm != null && !mIsCancelled) {
                        Intent errorIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION");
                        errorIntent.putExtra("errorCode", 1001);
                        lbm.sendBroadcast(errorIntent);
                    }
                    mIsCancelled = true;
                }
            }

            if (!mIsCancelled && mPerformWhitelistCheck) {
                try {
                    // The typed number is appended as the p query parameter; only a response equal
                    // to yes, ignoring case, stores the number and lets the run continue.
                    String response = HttpTools.getData(getActivity(), MccServiceSettings.getBaseUrl(true) + "/CheckValidPhoneNumber/isValid.ashx?p=" + mWhitelistMsisdn);

                    if (response != null && response.equalsIgnoreCase("yes")) {
                        MccServiceSettings.setMsisdn(context, mWhitelistMsisdn);
                    } else {
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                        if (lbm != null && !mIsCancelled) {
                            Intent errorIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
                            // A response other than yes, including null, ends the run with 6001,
                            // while an exception during the request ends it with 6002.
                            errorIntent.putExtra("errorCode", 6001);
                            lbm.sendBroadcast(errorIntent);
                        }
                        mIsCancelled = true;
                    }
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                    if (lbm != null && !mIsCancelled) {
                        Intent errorIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
                        errorIntent.putExtra("errorCode", 6002);
                        lbm.sendBroadcast(errorIntent);
                    }
                    mIsCancelled = true;
                }
            }

            if (!mIsCancelled) {
                try {
                    // The popup call and the timestamp are reached only when the check does not
                    // throw; a RegistrationException from this block sends 1002 and an IOException
                    // sends 1003.
                    registrationManager.performRegistrationCheck(context);
                    registrationManager.popupDisplayed(context);
                    MccServiceSettings.setLastRegistrationTimestamp(context, BralatroTools.currentTimeMillis());
                } catch (RegistrationException e) {
                    if (!mIsCancelled) {
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                        if (lbm != null && !mIsCancelled) {
                            Intent errorIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
                            errorIntent.putExtra("errorCode", 1002);
                            lbm.sendBroadcast(errorIntent);
                        }
                    }
                    mIsCancelled = true;
                } catch (IOException e) {
                    BralatroTools.logException(getClass().getName(), e);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    if (lbm != null && !mIsCancelled) {
                        Intent errorIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
                        errorIntent.putExtra("errorCode", 1003);
                        lbm.sendBroadcast(errorIntent);
                    }
                    mIsCancelled = true;
                }
            }

            // Sent only when no stage failed and no cancel arrived; the receiver then calls
            // registrationUpdated with 0, which still reads the stored details to decide success.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            if (lbm != null && !mIsCancelled) {
                Intent updateIntent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION");
                updateIntent.putExtra("errorCode", 0);
                lbm.sendBroadcast(updateIntent);
            }
        }
    }

    /**
     * Safe to call before attachment or after detachment because of the activity check; it does
     * nothing when no view holds focus.
     */
    public void hideKeyboard() {
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
