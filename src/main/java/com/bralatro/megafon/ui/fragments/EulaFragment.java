/*
 * Shows the licence text in a web view with accept and decline buttons. Accepting first asks
 * whether scheduled background tests may run. Either answer stores the accepted version under
 * "seen_eula" and that choice in the default shared preferences, then asks LaunchActivity to show
 * registration. Declining finishes the activity and stores nothing. hasSeenEula reads the same
 * stored version, so callers can tell whether this screen is still needed. onCreateView must
 * assign the web view before onActivityCreated loads the page into it.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LaunchActivity;
import com.bralatro.megafon.ui.SettingsActivity;
import com.bralatro.megafon.ui.UITools;

public class EulaFragment extends Fragment {

    /**
     * Written to "seen_eula" on acceptance and compared in hasSeenEula. Raising it makes earlier
     * acceptances stale: a stored 1 against a constant of 2 gives 1 >= 2, which is false.
     */
    public static final int EULA_VERSION = 1;

    private WebView mWebView;
    private View mDeclineButton;
    private View mAcceptButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_eula_webview, container, false);
        UITools.applyTypeface(CommonResources.getNormalTypeface(), rootView);

        mAcceptButton = rootView.findViewById(R.id.accept_button);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptEula();
            }
        });

        mDeclineButton = rootView.findViewById(R.id.decline_button);
        mDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineEula();
            }
        });
        // hidden settings shortcut in debug mode
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            mDeclineButton.setLongClickable(true);
            mDeclineButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openSettings();
                    // Returning true consumes the long press, so the ordinary click handler, which
                    // would decline and finish the activity, does not also fire.
                    return true;
                }
            });
        }

        // onActivityCreated runs after this method and dereferences this field, so it must be set
        // here.
        mWebView = (WebView) rootView.findViewById(R.id.webview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String deviceLanguage = BralatroTools.getDeviceLanguage();
        // Any language code beginning with "en", in any case, such as "en_US", gets the English
        // page; every other language, including an unrecognised one, gets the Russian page.
        if (deviceLanguage.toLowerCase().startsWith("en")) {
            mWebView.loadUrl("file:///android_asset/eula_en.html");
        } else {
            mWebView.loadUrl("file:///android_asset/eula_ru.html");
        }
    }

    public void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    public void acceptEula() {
        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.background_testing_title, R.string.background_testing_text);
        // Not cancelable, so the user must answer yes or no. Both branches store the same EULA
        // version and differ only in the background-test flag.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt("seen_eula", EULA_VERSION);
                editor.putBoolean("mccapi_enable_scheduled_background_tests", true);
                // commit writes synchronously, so the acceptance is stored before the registration
                // screen replaces this one.
                editor.commit();

                ((LaunchActivity) getActivity()).displayRegistrationFragment();
            }
        });
        builder.setNegativeButton(R.string.command_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt("seen_eula", EULA_VERSION);
                editor.putBoolean("mccapi_enable_scheduled_background_tests", false);
                editor.commit();

                ((LaunchActivity) getActivity()).displayRegistrationFragment();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void declineEula() {
        // Nothing is written to the preferences, so hasSeenEula keeps returning false after a
        // decline.
        getActivity().finish();
    }

    /**
     * Simple utility to see if the user has agreed to the EULA already
     */
    public static final boolean hasSeenEula(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks "never accepted" and is below every version this code stores.
        int seenVersion = preferences.getInt("seen_eula", -1);
        // Uses >= so that a stored version newer than this constant also counts as accepted.
        return (seenVersion >= EulaFragment.EULA_VERSION);
    }
}
