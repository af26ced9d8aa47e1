package com.bralatro.megafon.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.fragments.EulaFragment;
import com.bralatro.megafon.ui.fragments.RegistrationFragment;

/**
 * Entry screen. It shows the EULA first, then registration, and only then moves on to
 * HomeActivity.
 */
public class LaunchActivity extends FragmentActivity {

    /**
     * This dialog is static, so it is shared by every activity that calls displayRoamingPopup.
     * That prevents a second popup from stacking on top of one that is already showing. The
     * activity that opened it dismisses it when destroyed, through dismissRoamingPopup.
     */
    private static AlertDialog mRoamingPopupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load settings
        MccServiceSettings.updateSettings(this);

        // Set defaults
        CommonResources.setupDefaultSettings(this);

        RegistrationManager registrationManager = RegistrationManager.getInstance(this);

        // The EULA is checked before registration, so the registration screen can only appear once
        // the EULA has been accepted.
        if (!EulaFragment.hasSeenEula(this)) {
            // Display EULA on first boot of the app
            setContentView(R.layout.eula_fragment_container);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new EulaFragment(), HomeActivity.FRAGMENT_EULA)
                    .commit();
        }
        else if (!registrationManager.isRegistered()) {
            // Uses the same layout as the EULA, so the replace in displayRegistrationFragment can
            // find R.id.fragment_container.
            setContentView(R.layout.eula_fragment_container);
            // Always display registration screen if not yet registered
            displayRegistrationFragment();
        }
        else {
            // Continue to main app immediately
            startMainActivity();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Roaming is checked again on every resume, not only when the app is first launched.
        displayRoamingPopup(this);
    }

    @Override
    protected void onDestroy() {
        dismissRoamingPopup(this);
        super.onDestroy();
    }

    public void startMainActivity() {

        BralatroTools.log(this.getClass().getName(), "EULA seen, jumping to main app!");

        // Start main activity
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        // Remove this activity from the back stack
        finish();
    }

    /**
     * Checks registration again, so it can be called once registration finishes and will then go
     * on to the main app.
     */
    public void displayRegistrationFragment() {
        RegistrationManager registrationManager = RegistrationManager.getInstance(this);
        if (registrationManager.isRegistered()) {
            // If user is already registered, jump to the main app
            startMainActivity();
        }
        else {
            // Display registration screen
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new RegistrationFragment(), "registration")
                    .commit();
        }
    }

    /**
     * Returns true when the popup is showing, either because it was already up or because it was
     * just opened; callers then skip their normal startup. The popup cannot be cancelled, and OK
     * finishes the activity that opened it.
     */
    public static boolean displayRoamingPopup(final Activity activity) {
        // While a popup is up, roaming is not checked again; it has to be dismissed first.
        if (mRoamingPopupDialog != null && mRoamingPopupDialog.isShowing()) {
            return true;
        }
        // Refresh settings for correct roaming State
        MccServiceSettings.refreshSharedSettings(activity);
        if (MccServiceSettings.isUserRoaming(activity)) {
            AlertDialog.Builder builder = UITools.buildStandardAlert(activity, R.drawable.dialog_alert_icon, R.string.roaming_popup_title, R.string.roaming_popup_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                builder.setNegativeButton("DEBUG SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Jump to the debug settings screen
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }
            mRoamingPopupDialog = builder.create();
            mRoamingPopupDialog.setOwnerActivity(activity);
            mRoamingPopupDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Dismisses the roaming popup if this activity opened it, so that the popup does not keep a
     * destroyed activity and a recreated one shows its own.
     */
    public static void dismissRoamingPopup(Activity activity) {
        if (mRoamingPopupDialog != null && mRoamingPopupDialog.getOwnerActivity() == activity) {
            mRoamingPopupDialog.dismiss();
            mRoamingPopupDialog = null;
        }
    }
    
}
