/*
 * Lets the user edit the app's settings, then pushes the changes to the running service when the
 * screen stops. onCreate records the current status bar icon setting as a baseline, loads either
 * the debug or the regular preference XML, and fills in the app version and registration
 * summaries. It then sets up the shared navigation bar. onStop refreshes the shared settings and
 * the service's data collector. It rebuilds the service notification only when the status bar icon
 * setting differs from the baseline that onCreate stored.
 */
package com.bralatro.megafon.ui;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundPreferenceActivity;
import com.bralatro.megafon.R;

public class SettingsActivity extends BoundPreferenceActivity {

	public static final String PREFERENCES_XML_RESOURCE_ID = "preferences_xml_resource_id";
	/**
	 * The status bar icon setting as the notification last showed it: as it was when the screen
	 * opened, or as onStop last applied it. onStop rebuilds the notification only when the
	 * current value differs.
	 */
	private boolean mOrigShowStatusBarIcon = true;


	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The registration entry stays visible only when the launching intent carries true under
        // "show_registration_details"; with no extras or no such key it is removed.
        boolean showRegistrationDetails = false;

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            showRegistrationDetails = extras.getBoolean("show_registration_details");
        }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Default true matches the default read in onStop, so an unset preference compares equal
		// and triggers no rebuild.
		mOrigShowStatusBarIcon = prefs.getBoolean(getResources().getString(R.string.key_show_status_bar_icon), true);

		// If DEBUG_MODE_ENABLED is true in MccServiceSettings, load debug specific preferences, else load regular.
        if(MccServiceSettings.DEBUG_MODE_ENABLED){
            addPreferencesFromResource(R.xml.debug_preferences);
        }else{
            addPreferencesFromResource(R.xml.preferences);
        }

		// findPreference returns null when the loaded XML lacks the key, so each lookup is
		// checked, e.g. the debug XML without "appversion".
		Preference appVersion = getPreferenceManager().findPreference("appversion");
		if (appVersion != null) {
			// For example, version "2.1" with build code 37 gives the summary "2.1 (Build 37)".
			appVersion.setSummary(MccServiceSettings.getAppVersion(this) + " (Build " + BralatroTools.getBaseAppVersionCode(this) + ")");
		}

        RegistrationDetails registrationDetails = RegistrationManager.getInstance(this).getRegistrationDetails();

        // If the details are null or a getter throws, the exception is swallowed before removal,
        // so the entry keeps its XML summary and stays on screen.
        try{
            Preference registrationId = getPreferenceManager().findPreference("mf_registrationid");
            if(registrationId != null){
                registrationId.setSummary("ID: " + registrationDetails.getRegistrationId() + "\nMSISDN: " + registrationDetails.getMsisdn());
                PreferenceScreen ps = getPreferenceScreen();
                if(ps != null &&  !showRegistrationDetails){
                    ps.removePreference(registrationId);
                }
            }
        }catch (Exception e){}
		
		// The findViewById results below are used without null checks, so this layout must contain
		// all four navigation bar views.
		setContentView(R.layout.preferences_list);

		ImageView logo = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
		logo.setVisibility(View.GONE);

		TextView title = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setTypeface(CommonResources.getNormalTypeface());
		title.setText(R.string.settings_title);

		ImageButton btnBack = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing leads to onStop, which applies the edited settings.
				SettingsActivity.this.finish();
			}
		});
		
		ImageButton btnSettings = (ImageButton) getActivity().findViewById(R.id.navigation_bar_settings_button);
		btnSettings.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Runs on every stop, even when nothing was changed.
		MccServiceSettings.refreshSharedSettings(this);

		// Refresh the service's data collector.
		MccService mccService = getService();
		// When no service is available, the collector refresh and the notification rebuild are
		// skipped and the baseline is kept, so a later onStop tries again.
		if (mccService != null) {
			mccService.getDataCollector().refresh();
		}

		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		boolean checkStatusBar = prefs.getBoolean(getResources().getString(R.string.key_show_status_bar_icon), true);
		if (checkStatusBar != mOrigShowStatusBarIcon) {
			if (mccService != null) {
				/*
				 * Update the service notification.
				 */

				int iconId, iconPriority;

				// On Jelly Bean if the icon shouldn't be displayed, show a MIN priority icon which is hidden further on
				// the notification bar
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (checkStatusBar) {
						iconId = R.drawable.megafon_notification_icon;
						iconPriority = Notification.PRIORITY_DEFAULT;
					} else {
						iconId = R.drawable.megafon_notification_icon;
						iconPriority = Notification.PRIORITY_MIN;
					}
				} else {
					// Below Jelly Bean, the hidden case swaps the drawable for ic_placeholder and
					// keeps default priority.
					if (checkStatusBar) {
						iconId = R.drawable.megafon_notification_icon;
						iconPriority = Notification.PRIORITY_DEFAULT;
					} else {
						iconId = R.drawable.ic_placeholder;
						iconPriority = Notification.PRIORITY_DEFAULT;
					}
				}

				// Tapping the notification opens HomeActivity; SINGLE_TOP reuses an instance
				// already on top instead of stacking another.
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// The new icon and priority are passed to setup before the refresh call.
				mccService.setupServiceNotification(intent, getString(R.string.ongoing_notification_title), getString(R.string.ongoing_notification_text), iconId, iconPriority, "0", "0");
				mccService.refreshServiceNotification(true);
				// The baseline moves only after a rebuild, so switching the setting back on a
				// later visit triggers another rebuild.
				mOrigShowStatusBarIcon = checkStatusBar;
			}
		}
	}

}
