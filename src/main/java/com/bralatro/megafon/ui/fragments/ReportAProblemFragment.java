/*
 * Lets the user pick a problem category from a fixed list and turns that choice into a problem
 * report. A tap maps the list item to a problem type code and clears some recent alert times. It
 * then either opens a free-text message screen or runs Wi-Fi, GPS and location checks before
 * sending. A report is sent at once when the location helper holds a good location; otherwise the
 * user confirms on a map, or a search starts and the LocationHelperListener callbacks resume the
 * flow. The selected type and the matched repeated-claim uid live in fields, so the asynchronous
 * callbacks and dialog buttons can reach them.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;
import com.bralatro.megafon.ui.UITools;

import java.util.ArrayList;

/**
 * Acts as the click listener for every generated list row and as the listener for its own
 * LocationHelper, whose success and timeout callbacks continue a report that was waiting for a
 * location.
 */
public class ReportAProblemFragment extends BoundFragment implements View.OnClickListener, LocationHelperListener {

    public static final String EXTRA_HIDE_SPAM_FRAUD = "hide_spam_fraud";

    /**
     * itemId of the last tapped row, which is the index into the problem_types arrays, not the
     * row's position on screen; onClick switches on it to choose the type code.
     */
    private int mSelectedProblemTypeListIndex = 0;

    private ArrayList<GeneralListItem> mListItems;
    private LocationHelper mLocationHelper = null;

    /**
     * Type code sent with the report, derived from the list index in onClick; kept in a field
     * because the location callbacks and the repeated-claim dialog reuse it later.
     */
    private int mSelectedProblemType;
    /**
     * Uid of the open claim matched by isRepeatedClaim, reset to null on every tap; passed to
     * sendReport and to the map screen so the report can be tagged as a repeat.
     */
    private String mRepeatedClaimReportedProblemUid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the empty container is inflated here; the rows are added later, in
        // onActivityCreated, through generateList.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_general_list, container, false);

        UITools.applyTypeface(CommonResources.getNormalTypeface(), viewGroup);

        Resources r = getActivity().getResources();
        String[] problemTypes = r.getStringArray(R.array.problem_types);
        TypedArray problemTypesIconResourceIds = r.obtainTypedArray(R.array.problem_types_icon_resource_ids);
        mListItems = new ArrayList<GeneralListItem>();


        Bundle args = getArguments();
        if (args != null) {
            args.containsKey(EXTRA_HIDE_SPAM_FRAUD);
        }

        // Each item's id is its index in problem_types and problem_types_icon_resource_ids, which
        // keeps labels, icons and the switch in onClick aligned; the add order 0, 1, 5, 2, 4, 3
        // sets only the display order. A missing icon resolves to 0, which hides the icon in
        // generateList.
        mListItems.add(new GeneralListItem(0, problemTypesIconResourceIds.getResourceId(0, 0), problemTypes[0]));
        mListItems.add(new GeneralListItem(1, problemTypesIconResourceIds.getResourceId(1, 0), problemTypes[1]));
        mListItems.add(new GeneralListItem(5, problemTypesIconResourceIds.getResourceId(5, 0), problemTypes[5]));
        mListItems.add(new GeneralListItem(2, problemTypesIconResourceIds.getResourceId(2, 0), problemTypes[2]));
        mListItems.add(new GeneralListItem(4, problemTypesIconResourceIds.getResourceId(4, 0), problemTypes[4]));
        mListItems.add(new GeneralListItem(3, problemTypesIconResourceIds.getResourceId(3, 0), problemTypes[3]));

        // The TypedArray must be recycled once the ids are read; the ids themselves are plain ints
        // and stay usable.
        problemTypesIconResourceIds.recycle();

        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because it needs the hosting activity as a
        // BoundFragmentActivity; the cast throws if the host is another type.
        mLocationHelper = new LocationHelper((BoundFragmentActivity) getActivity(), this);
        generateList(getView());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configures the activity's shared navigation bar for this screen; a missing view throws
        // inside the try and is only logged, which can leave the bar partly set.
        try
        {
            ImageView logoIv = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
            logoIv.setVisibility(View.GONE);

            TextView titleTv = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(R.string.report_a_problem_title);

            ImageButton backIBtn = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
            backIBtn.setVisibility(View.VISIBLE);

            ImageButton settingsIBtn = (ImageButton) getActivity().findViewById(R.id.navigation_bar_settings_button);
            settingsIBtn.setVisibility(View.GONE);

            // Re-registered on every resume so the shared back button targets this fragment;
            // getClass() inside the listener gives the anonymous listener's class name as the log
            // tag.
            backIBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    BralatroTools.log(getClass().getName(), "back image pressed");
                    goBack();
                }
            });
        }
        catch(Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any running search so a location callback cannot restart the report flow while the
        // fragment is paused; the helper is null only if onActivityCreated has not run.
        if (mLocationHelper != null) {
            mLocationHelper.cancelSearchingForLocation();
        }
    }

    public void goBack() {
        BralatroTools.log(this.getClass().getName(), "Going back");
        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager != null) {
            BralatroTools.log(this.getClass().getName(), "Popping back");
            fragmentManager.popBackStack();
        } else {
            BralatroTools.log(this.getClass().getName(), "No fragment manager");
        }
    }

    /**
     * Unwinds the whole reporting flow. It pops everything up to and including the recent_problems
     * entry, and only if that name is not on the stack, up to report_problem. Both pops are
     * immediate, so the stack is settled when this returns.
     */
    public void goBackHome() {
        FragmentManager fm = getFragmentManager();

        if (!fm.popBackStackImmediate("recent_problems", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            fm.popBackStackImmediate("report_problem", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void sendReport(int problemType, String repeatedClaimReportedProblemUid) {
        try {
            BoundFragmentActivity activity = (BoundFragmentActivity) getActivity();

            MccService service = getService();
            // The report starts as a snapshot of the service's current state and is then stamped
            // with event type 3 and the chosen problem code.
            DataCollection report = service.getCurrentStateSnapshot();

            report.setEventType(3, problemType);
            // A repeat is marked only in the message text; for example, uid abc gives
            // *REPEATED,abc*.
            if (repeatedClaimReportedProblemUid != null) {
                report.setMessage("*REPEATED," + repeatedClaimReportedProblemUid + "*");
            }

            // The queued copy is written to storage before the later steps, so it is kept even if
            // one of them throws.
            EventQueue q = EventQueue.getInstance(activity);
            q.add(activity, report);
            q.saveQueue(activity);
            // The repeated marker is removed after queueing, so the ReportedProblems entry and the
            // file copy carry no message field.
            report.remove("message");

            ReportedProblems reportedProblems = ReportedProblems.getInstance(activity);
            // The stored list is rewritten only when add reports a change.
            if (reportedProblems.add(report)) {
                reportedProblems.saveReportedProblems(activity);
            }

            try {
                // The file name comes from an MD5 hash of the report uid, so each report gets its
                // own file and the same uid always maps to the same file.
                String fileName = "problem_" + CommonResources.md5Hash(report.getUid());
                BralatroTools.log(this.getClass().getName(), "Saving DataCollection to " + fileName);
                FileTools.saveObjectToPrivateFile(activity, fileName, report, true);
            } catch (Exception ex) {
                // Failure to save the local copy is ignored.
            }

            // Sending is triggered only after the report is queued and saved locally.
            service.sendData();

            AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_tick_icon, R.string.report_a_problem_message_sent_text, 0);
            // Not cancelable, so the user cannot close it before the timed dismissal that also
            // navigates home.
            builder.setCancelable(false);
            final AlertDialog alert = builder.create();
            alert.show();

            // After 1.5 s the confirmation closes and the flow pops back home.
            dismissLater(alert, 1500L, this::goBackHome);
        } catch (Exception ex) {
            // Any failure, such as a missing service or activity, is logged and no confirmation is
            // shown; steps completed before the failure stay in effect.
            Log.e(this.getClass().getName(), ex.toString(), ex);
        }
    }

    public void displayMessageInput(GeneralListItem selectedProblemType) {
        TypedArray problemTypesDiscussionIconResourceIds = getResources().obtainTypedArray(R.array.problem_types_discussion_icon_resource_ids);
        // itemId doubles as the index into the discussion icon array, which lines up with the
        // problem_types arrays used in onCreateView.
        int resourceId = problemTypesDiscussionIconResourceIds.getResourceId((int) selectedProblemType.itemId, 0);
        problemTypesDiscussionIconResourceIds.recycle();

        Bundle arguments = new Bundle();
        arguments.putInt("problem_icon_resource_id", resourceId);
        arguments.putString("problem_type_label", selectedProblemType.label);
        // The message screen receives the list index as problem_type, not the code mapped in
        // onClick.
        arguments.putInt("problem_type", (int) selectedProblemType.itemId);

        Fragment messageFragment = new ReportAProblemMessageFragment();
        messageFragment.setArguments(arguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.addToBackStack("report_problem_message");
        // Replaces the content of fragment_container, under a back stack name so later pops can go
        // past it.
        transaction.replace(R.id.fragment_container, messageFragment, "report_problem_message").commit();
    }

    public void displayUserLocation(int problemType) {
        Bundle arguments = new Bundle();
        arguments.putInt("problem_type", problemType);
        // Reads the field, so a uid matched earlier in this tap's flow reaches the map screen;
        // otherwise the value is null.
        arguments.putString("problem_repeated_uid", mRepeatedClaimReportedProblemUid);

        MccService service = getService();
        // The location is added only when the service has one; otherwise the map screen gets no
        // location key.
        if (service.getLocation() != null) {
            arguments.putParcelable("location", service.getLocation());
        }

        Fragment mapFragment = new UserLocationMapFragment();
        mapFragment.setArguments(arguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.addToBackStack("report_problem_location");
        // Unlike the message screen, the map goes into global_fragment_container under its own
        // back stack name.
        transaction.replace(R.id.global_fragment_container, mapFragment, "report_problem_location").commit();
    }

    /**
     * Rebuilds the list from scratch. Consecutive non-separator items share one list layout, and
     * each separator item closes that layout so the next item opens a new one. With the six items
     * from onCreateView and no separators, all rows land in a single layout.
     */
    public void generateList(View viewGroup) {
        View v = viewGroup;

        // A null argument makes the method use the fragment's current view.
        if (v == null) {
            v = getView();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout list_container = (LinearLayout) v.findViewById(R.id.list_container);
        // Clearing first means a repeated call replaces the rows instead of appending duplicates.
        list_container.removeAllViews();

        LinearLayout list_layout = null;
        boolean listStarted = false;

        for (GeneralListItem item : mListItems) {
            if (item instanceof GeneralListItemSeparator) {
                // Create a separator.
                View separator = inflater.inflate(R.layout.general_list_separator, null);

                TextView textLabel = (TextView) separator.findViewById(android.R.id.text1);
                textLabel.setText(item.label);

                list_container.addView(separator);

                listStarted = false;
            } else {
                // Create a list item.
                View listItem = inflater.inflate(R.layout.general_list_item2, null);

                listItem.setTag(item);
                // The item travels as the view tag; onClick reads it back to know which problem
                // was tapped.
                listItem.setOnClickListener(this);

                TextView text1 = (TextView) listItem.findViewById(android.R.id.text1);
                text1.setText(item.label);
                text1.setTypeface(CommonResources.getNormalTypeface());

                TextView text2 = (TextView) listItem.findViewById(android.R.id.text2);
                text2.setTypeface(CommonResources.getNormalTypeface());

                // A null or empty sublabel hides the second text line entirely.
                if (item.sublabel == null || item.sublabel.length() <= 0) {
                    text2.setVisibility(View.GONE);
                } else {
                    text2.setText(item.sublabel);
                    text2.setVisibility(View.VISIBLE);
                }

                ImageView icon = (ImageView) listItem.findViewById(android.R.id.icon);

                // An icon id of 0, the default when an icon entry is missing, hides the icon.
                if (item.iconResourceId > 0) {
                    icon.setImageResource(item.iconResourceId);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }

                ViewGroup indicatorContainer = (ViewGroup) listItem.findViewById(R.id.indicator_container);

                // Zero or negative indicator values hide the badge.
                if (item.indicatorValue > 0) {
                    indicatorContainer.setVisibility(View.VISIBLE);

                    TextView indicatorText = (TextView) listItem.findViewById(R.id.indicator_text);
                    indicatorText.setText("" + item.indicatorValue);
                    indicatorText.setTypeface(CommonResources.getBoldTypeface());
                } else {
                    indicatorContainer.setVisibility(View.GONE);
                }

                // The first item of all, or the first after a separator, opens a new list layout;
                // each later item joins it and shows its own top separator.
                if (!listStarted) {
                    list_layout = (LinearLayout) inflater.inflate(R.layout.general_list_layout, null);

                    list_container.addView(list_layout);
                    list_layout.addView(listItem);

                    listStarted = true;
                } else {
                    // Display the separator for all but the first list item on
                    // a page.
                    listItem.findViewById(R.id.separator).setVisibility(View.VISIBLE);

                    list_layout.addView(listItem);
                }
            }
        }
    }

    public void onClick(View view) {

        try
        {
            // The tag is the GeneralListItem set in generateList; its itemId is the problem_types
            // index, not the screen position.
            GeneralListItem selectedProblemType = (GeneralListItem) view.getTag();
            mSelectedProblemTypeListIndex = (int) selectedProblemType.itemId;
            // Fallback code for an index the switch does not list.
            mSelectedProblemType = 7;
            // A claim matched for an earlier tap, even one declined, does not carry over to this one.
            mRepeatedClaimReportedProblemUid = null;

            // Clear the time of the last known alerts to ensure
            // that they aren't possibly invalid.
            MccService service = getService();
            // Either collector may be null, so each clear below is guarded; a null service throws
            // instead and is logged in the catch.
            AlertCollector collector = service.getAlertCollector();
            CallCollector cc = service.getCallCollector();

            // Maps the list index to a type code and clears the stored times of related recent
            // alerts. For example, index 0 yields code 1 and clears the dropped-call, no-service,
            // emergency-only and no-data times, while indices 4 to 8 clear nothing.
            switch (mSelectedProblemTypeListIndex) {
                case 0:
                    mSelectedProblemType = 1;
                    if (cc != null) {
                        cc.clearLastDroppedCallAlertTimestamp();
                    }
                    if (collector != null) {
                        collector.clearLastNoServiceAlertTimestamp();
                        collector.clearLastEmergencyOnlyAlertTimestamp();
                        collector.clearLastNoDataAlertTimestamp();
                    }
                    break;
                case 1:
                    mSelectedProblemType = 19;
                    if (cc != null) {
                        cc.clearLastCallSetupFailureAlertTimestamp();
                    }
                    if (collector != null) {
                        collector.clearLastNoServiceAlertTimestamp();
                        collector.clearLastEmergencyOnlyAlertTimestamp();
                        collector.clearLastNoDataAlertTimestamp();
                    }
                    break;
                case 2:
                    mSelectedProblemType = 3;
                    if (collector != null) {
                        collector.clearLastNoServiceAlertTimestamp();
                        collector.clearLastEmergencyOnlyAlertTimestamp();
                        collector.clearLastNoDataAlertTimestamp();
                    }
                    break;
                case 3:
                    mSelectedProblemType = 2;
                    if (collector != null) {
                        collector.clearLastNoDataAlertTimestamp();
                    }
                    break;

                case 4:
                    mSelectedProblemType = 6;
                    break;

                case 5:
                    mSelectedProblemType = 5;
                    break;
                case 6:
                    mSelectedProblemType = 15;
                    break;
                case 7:
                    mSelectedProblemType = 14;
                    break;
                case 8:
                    mSelectedProblemType = 7;
                    break;
            }

            // Indices 6, 7 and 8 go to the free-text message screen and skip all location checks;
            // every other index needs GPS enabled.
            if (mSelectedProblemTypeListIndex == 6 || mSelectedProblemTypeListIndex == 8 || mSelectedProblemTypeListIndex == 7) {
                displayMessageInput(selectedProblemType);
            } else {
                if (!mLocationHelper.isGpsAvailable()) {
                    // GPS is disabled, so ask the user to enable it.
                    mLocationHelper.displayNoGpsAlert();
                } else {
                    // Send the report directly if the current location is good,
                    // otherwise let the user confirm it on the map, or wait
                    // for a location first.
                    sendReportOrOpenMap(mSelectedProblemType, null, true);
                }
            }
        } catch (Exception e) {
            // Any failure during the tap, such as a missing service, is logged and nothing is
            // sent.
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Shared entry point for a first tap (checkForRepeatedClaim true), a location callback, and
     * the repeated-claim dialog's Yes (false, with the matched uid). With a location it sends
     * directly if that location is good and opens the map otherwise; without one it starts a
     * search whose callbacks come back here.
     */
    public void sendReportOrOpenMap(int selectedProblemType, String repeatedClaimReportedProblemUid, boolean checkForRepeatedClaim) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean alwaysPromptForLocation = false;

        // The debug preference counts only when MccServiceSettings.DEBUG_MODE_ENABLED is set and
        // the key exists; when true, it forces the map confirmation even for a good location.
        if (MccServiceSettings.DEBUG_MODE_ENABLED && preferences.contains("always_prompt_for_location")) {
            alwaysPromptForLocation = preferences.getBoolean("always_prompt_for_location", false);
        }

        boolean wifiConnected = BralatroNetworkTools.isWifiConnected(getActivity());

        // Codes 6 and 2 (list indices 4 and 3) stop here while Wi-Fi is connected. Nothing is
        // sent, and the user must tap the item again after changing the setting.
        if (wifiConnected && (selectedProblemType == 6 || selectedProblemType == 2)) {
            // The user is on Wifi so let's alert them and ask to switch off.
            AlertDialog.Builder builder = UITools.buildStandardAlert(this.getActivity(), R.drawable.dialog_alert_icon, R.string.error_disable_wifi_for_data_problems_title, R.string.error_disable_wifi_for_data_problems_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.command_ok, null);
            builder.setNegativeButton(R.string.command_wifi_settings, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

                    startActivity(intent);
                }
            });
            builder.create().show();
            return;
        }

        // When enabled, the repeated-claim check runs first in both branches, so a matched claim
        // shows its dialog instead of opening the map or sending.
        if (mLocationHelper.hasLocation()) {
            // Location obtained, do you want to confirm?
            if (!mLocationHelper.isCurrentLocationGood() || alwaysPromptForLocation) {
                if (checkForRepeatedClaim) {
                    boolean repeated = isRepeatedClaim(selectedProblemType);
                    if (!repeated) {
                        displayUserLocation(selectedProblemType);
                    }
                } else {
                    displayUserLocation(selectedProblemType);
                }
            } else {// Already have a location send the report and show success
                // message.
                if (checkForRepeatedClaim) {
                    boolean repeated = isRepeatedClaim(selectedProblemType);
                    if (!repeated) {
                        sendReport(selectedProblemType, repeatedClaimReportedProblemUid);
                    }
                } else {
                    sendReport(selectedProblemType, repeatedClaimReportedProblemUid);
                }
            }
        } else {// No location yet - wait please...
            // Nothing is sent now; locationSearchSuccessful or locationSearchTimedOut continues
            // with the stored type and uid.
            mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
        }
    }

    /**
     * Matches an open claim of the same type that is younger than 30 days (30*24*60*60*1000 =
     * 2,592,000,000 ms) and lies within 100 m of the current location. The first match in
     * getSortedUids(true) order wins: its uid is stored, the dialog is shown and true is returned.
     * With no current location, or on any exception, it returns false and the report counts as
     * new.
     */
    public boolean isRepeatedClaim(int selectedProblemType) {
        try {
            MccService service = getService();
            Location location = service.getLocation();

            if (location != null) {
                ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());

                // The first uid in this order that passes all the tests wins, and later candidates
                // are not checked.
                for (String uid : reportedProblems.getSortedUids(true)) {
                    ReportedProblem repeatedClaim = reportedProblems.get(uid);
                    if (!repeatedClaim.isClosed() && repeatedClaim.getProblemType() == selectedProblemType) {
                        // Age is compared in milliseconds; a claim exactly 30 days old no longer
                        // matches.
                        if (repeatedClaim.getAge() < (30l * 24l * 60l * 60l * 1000l)) {// 30 days
                            Location repeatedClaimLocation = repeatedClaim.getLocation();
                            if (repeatedClaimLocation != null) {
                                float distance = repeatedClaimLocation.distanceTo(location);
                                // The distance must be strictly below 100 m, and a claim without a
                                // stored location never matches.
                                if (distance < 100f) {// 100 meters
                                    // Stored before the dialog so its Yes button can pass the uid
                                    // on.
                                    mRepeatedClaimReportedProblemUid = uid;
                                    displayRepeatedClaimDialog();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // Reached when nothing matches, when there is no current location, or after an exception
        // is swallowed above.
        return false;
    }

    /**
     * Yes resends with the matched uid and with the repeated check turned off for that call; No
     * only closes the dialog, so the tap ends without a report. Any exception while building the
     * dialog is swallowed.
     */
    public void displayRepeatedClaimDialog() {
        try {
            AlertDialog.Builder builder = UITools.buildStandardAlert(this.getActivity(), R.drawable.dialog_alert_icon, R.string.report_a_problem_repeated_problem_title, R.string.report_a_problem_repeated_problem_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendReportOrOpenMap(mSelectedProblemType, mRepeatedClaimReportedProblemUid, false);
                }
            });
            builder.setNegativeButton(R.string.command_no, null);
            builder.create().show();
        } catch (Exception e) {

        }
    }

    /**
     * A null location is ignored; otherwise the full decision runs again with the stored type and
     * uid and with the repeated-claim check on.
     */
    public void locationSearchSuccessful(LocationHelper locationHelper, Location location) {
        if (location != null) {
            sendReportOrOpenMap(mSelectedProblemType, mRepeatedClaimReportedProblemUid, true);
        }
    }

    /**
     * On timeout, a known cell identity is enough to send. The repeated check uses the service's
     * location, so with none it finds no match and the report is sent. Without cell identity, or
     * without the service, the user gets the no-location alert; exceptions are swallowed.
     */
    public void locationSearchTimedOut(LocationHelper locationHelper) {
        try {
            MccService service = getService();
            if (service != null) {
                if (service.getCurrentState().hasCidLac()) {
                    // Cell identity known but no position, just submit the report.
                    boolean repeated = isRepeatedClaim(mSelectedProblemType);
                    if (!repeated) {
                        sendReport(mSelectedProblemType, mRepeatedClaimReportedProblemUid);
                    }
                } else {
                    // No cell identity and no position, alert the user.
                    mLocationHelper.displayNoLocationAlert();
                }
            } else {
                // Service not available, alert the user.
                mLocationHelper.displayNoLocationAlert();
            }
        } catch (Exception e) {

        }
    }

}
