/*
 * Shows a "report a problem" screen that offers to send the most recently detected network
 * problem, or to open the full list of problem types. When the activity is created, it checks the
 * call and alert collectors for events in the last ten minutes. It picks one problem, stores its
 * list index and report code, and draws it as a header in the list container. Sending needs a
 * location from LocationHelper. With a good fix it snapshots the service state, tags it, stores it
 * as a reported problem, queues it and writes it to a private file, then starts the upload and
 * goes back. With a poor fix it opens a map screen instead, and with no fix it starts a search
 * whose callbacks retry the send.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.FileTools;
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
import java.util.Iterator;

public class RecentProblemsFragment extends BoundFragment implements LocationHelperListener {
    /**
     * Items drawn by generateList, in order; each separator starts a new group, and the items
     * after it share one inner list layout.
     */
    private ArrayList<GeneralListItem> mListItems;
    /**
     * Index into the problem_types string array; sendReport also switches on it to choose the
     * report code and which alert timestamps to clear.
     */
    private int mProblemType = 0;
    /**
     * HTML header text built in onActivityCreated; generateList renders it through Html.fromHtml.
     */
    private String mRecentProblemString = "";
    /**
     * Report code passed to sendReportOrOpenMap, which forwards it to the map screen as
     * "problem_type". For indexes 0 to 3 it holds the same value sendReport derives from
     * mProblemType (0→1, 1→19, 2→3, 3→2).
     */
    private int mRealProblemType = 0;
    /**
     * Created in onActivityCreated and used by every send path; onPause cancels any search it is
     * running.
     */
    private LocationHelper mLocationHelper = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_recent_problems, container, false);
        // The typeface is applied to the whole inflated tree once, before the buttons are wired
        // up.
        UITools.applyTypeface(CommonResources.getNormalTypeface(), v);

        TextView button = (TextView) v.findViewById(R.id.another_problem_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayReportAProblemList();
            }
        });

        TextView sendReportButton = (TextView) v.findViewById(R.id.send_report_button);
        sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDetectedProblem();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialise the LocationHelper to determine the user's current
        // location
        mLocationHelper = new LocationHelper((BoundFragmentActivity) getActivity(), this);

        // The list is rebuilt on each call, so a re-created activity never adds a second header.
        mListItems = new ArrayList<GeneralListItem>();

        Resources resources = getResources();
        String[] problemTypesArray = resources.getStringArray(R.array.problem_types);

        String autoDetectedFormat = resources.getString(R.string.report_a_problem_auto_detected_problem);

        MccService service = getService();

        // With no service, or with either collector null, no header is added and both problem
        // fields keep their initial 0. The list then renders empty.
        if (service != null) {
            long currentTime = BralatroTools.currentTimeMillis();

            AlertCollector alertCollector = service.getAlertCollector();
            CallCollector callCollector = service.getCallCollector();

            if (alertCollector != null && callCollector != null) {
                // 0 - Dropped call
                // 1 - Call setup failure
                // Do these first, so they have priority

                if (currentTime - callCollector.getLastDroppedCallAlertTimestamp() < 10 * 60 * 1000) {
                    // Each window is 10 * 60 * 1000 = 600000 ms. For example, a dropped call
                    // 300000 ms ago gives 300000 < 600000 and is chosen. Call problems are tested
                    // before alert problems, so they win when both are recent.
                    mProblemType = 0;
                    mRealProblemType = 1;
                    // The inner format wraps the problem name in a green font tag, and the outer
                    // format places that inside the auto-detected sentence from resources.
                    mRecentProblemString = String.format(autoDetectedFormat, String.format("<font color=\"#25b86d\">%1$s</font>", problemTypesArray[0]));

                    mListItems.add(new GeneralListItemSeparator(mRecentProblemString));
                } else if (currentTime - callCollector.getLastCallSetupFailureAlertTimestamp() < 10 * 60 * 1000) {
                    mProblemType = 1;
                    mRealProblemType = 19;
                    mRecentProblemString = String.format(autoDetectedFormat, String.format("<font color=\"#25b86d\">%1$s</font>", problemTypesArray[1]));

                    mListItems.add(new GeneralListItemSeparator(mRecentProblemString));
                } else {
                    // A recent no-service alert or a recent emergency-only alert both count as No
                    // Service.
                    if (currentTime - alertCollector.getLastNoServiceAlertTimestamp() < 10 * 60 * 1000 || currentTime - alertCollector.getLastEmergencyOnlyAlertTimestamp() < 10 * 60 * 1000) {
                        // No Service
                        mProblemType = 2;
                        mRealProblemType = 3;
                        mRecentProblemString = String.format(autoDetectedFormat, String.format("<font color=\"#25b86d\">%1$s</font>", problemTypesArray[2]));

                        mListItems.add(new GeneralListItemSeparator(mRecentProblemString));
                    } else if (currentTime - alertCollector.getLastNoDataAlertTimestamp() < 10 * 60 * 1000) {
                        // No Data
                        mProblemType = 3;
                        mRealProblemType = 2;
                        mRecentProblemString = String.format(autoDetectedFormat, String.format("<font color=\"#25b86d\">%1$s</font>", problemTypesArray[3]));

                        mListItems.add(new GeneralListItemSeparator(mRecentProblemString));
                    } else {
                        // When nothing recent is found, the header still names a dropped call,
                        // using literal English text rather than the string array entry.
                        mProblemType = 0;
                        mRealProblemType = 1;
                        mRecentProblemString = String.format(autoDetectedFormat, String.format("<font color=\"#25b86d\">%1$s</font>", "Dropped call"));
                        mListItems.add(new GeneralListItemSeparator(mRecentProblemString));
                    }
                }
            }
        }

        // Generate the list of items
        generateList(getView());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation bar views belong to the activity. If any of them is missing, the
        // exception is swallowed so that resuming still completes.
        try {
            // Set back button
            ImageView logoImageView = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
            logoImageView.setVisibility(View.GONE);

            TextView titleTextView = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.report_a_problem_title);

            ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If we're still searching for location, cancel it
        if (mLocationHelper != null) {
            // A search started by sendReportOrOpenMap is stopped here, so its callbacks, which
            // call sendReport, are not left pending while the fragment is paused.
            mLocationHelper.cancelSearchingForLocation();
        }
    }

    public void goBack() {
        // The fragment manager can be null once the fragment is detached; in that case nothing is
        // popped.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Reverses the last back-stack transaction, for example the one that showed this
            // screen.
            fragmentManager.popBackStack();
        }
    }

    /**
     * Replaces this screen in fragment_container with the full problem list. The transaction goes
     * on the back stack, so Back returns here.
     */
    public void displayReportAProblemList() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.addToBackStack(null);

        ReportAProblemFragment fragment = new ReportAProblemFragment();

        // Pass the arguments down to the new fragment
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The arguments are copied so the new fragment gets its own Bundle instead of sharing
            // this fragment's.
            bundle = new Bundle(bundle);
            fragment.setArguments(bundle);
        }

        fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
    }

    public void sendDetectedProblem() {
        // Sends the auto-detected problem using the report code chosen in onActivityCreated.
        sendReportOrOpenMap(mRealProblemType);
    }

    /**
     * There are three outcomes: send now, ask the user on a map, or search for a location first.
     * problemType is only used on the map path; sendReport reads mProblemType instead.
     */
    public void sendReportOrOpenMap(int problemType) {
        if (mLocationHelper.hasLocation()) {
            if (mLocationHelper.isCurrentLocationGood()) {
                // We have a good location so we can send
                // the report
                sendReport();
            } else {
                // Haven't got a good position, so ask user first
                displayUserLocation(problemType);
            }
        } else {
            // The search stops after its first fix. Its result arrives through
            // locationSearchSuccessful or locationSearchTimedOut, which continue the send.
            mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
        }
    }

    /**
     * Opens the map screen in global_fragment_container, not fragment_container, under the tag
     * "report_problem_location" on the back stack.
     */
    public void displayUserLocation(int problemType) {
        // Set up the arguments to send
        Bundle bundle = new Bundle();
        bundle.putInt("problem_type", problemType);

        // The location is added only when the service has one, so the map fragment may receive
        // just the problem type.
        if (getService().getLocation() != null) {
            bundle.putParcelable("location", getService().getLocation());
        }

        UserLocationMapFragment fragment = new UserLocationMapFragment();
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.addToBackStack("report_problem_location");
        fragmentTransaction.replace(R.id.global_fragment_container, fragment, "report_problem_location").commit();
    }

    public void sendReport() {
        // The GPS check runs before anything is built, so no report is stored or queued while it
        // fails.
        if (!mLocationHelper.isGpsAvailable()) {
            mLocationHelper.displayNoGpsAlert();
        } else {
            // 7 is the default code. It is also used for index 8 and for any index outside 0 to 8.
            int problemTypeValue = 7;

            try {
                MccService service = getService();
                AlertCollector alertCollector = service.getAlertCollector();
                CallCollector callCollector = service.getCallCollector();

                // Clearing timestamps takes the reported event out of the ten-minute windows
                // checked in onActivityCreated. A dropped call clears all five timestamps, a setup
                // failure clears four (all but dropped call), No Service clears the three alert
                // ones, and No Data clears only its own.
                switch (mProblemType) {
                    case 0: { // Dropped Call
                        if (callCollector != null) {
                            callCollector.clearLastDroppedCallAlertTimestamp();
                            callCollector.clearLastCallSetupFailureAlertTimestamp();
                        }

                        if (alertCollector != null) {
                            alertCollector.clearLastNoServiceAlertTimestamp();
                            alertCollector.clearLastEmergencyOnlyAlertTimestamp();
                            alertCollector.clearLastNoDataAlertTimestamp();
                        }

                        problemTypeValue = 1;
                        break;
                    }
                    case 1: { // Call Setup Failure
                        if (callCollector != null) {
                            callCollector.clearLastCallSetupFailureAlertTimestamp();
                        }

                        if (alertCollector != null) {
                            alertCollector.clearLastNoServiceAlertTimestamp();
                            alertCollector.clearLastEmergencyOnlyAlertTimestamp();
                            alertCollector.clearLastNoDataAlertTimestamp();
                        }

                        problemTypeValue = 19;
                        break;
                    }
                    case 2: { // No Service
                        if (alertCollector != null) {
                            alertCollector.clearLastNoServiceAlertTimestamp();
                            alertCollector.clearLastEmergencyOnlyAlertTimestamp();
                            alertCollector.clearLastNoDataAlertTimestamp();
                        }

                        problemTypeValue = 3;
                        break;
                    }
                    case 3: { // No Data
                        if (alertCollector != null) {
                            alertCollector.clearLastNoDataAlertTimestamp();
                        }

                        problemTypeValue = 2;
                        break;
                    }
                    // Indexes 4 to 8 only map to codes; onActivityCreated itself only sets 0 to 3.
                    case 4: {
                        problemTypeValue = 6;
                        break;
                    }
                    case 5: {
                        problemTypeValue = 5;
                        break;
                    }
                    case 6: {
                        problemTypeValue = 15;
                        break;
                    }
                    case 7: {
                        problemTypeValue = 14;
                        break;
                    }
                    case 8: {
                        problemTypeValue = 7;
                        break;
                    }
                    default: {
                        problemTypeValue = 7;
                        break;
                    }

                }

                // The activity serves as the Context for the ReportedProblems and EventQueue
                // singletons and for the private file. The snapshot's event type is then set to 3
                // with the derived code to mark it as user-reported.
                BoundFragmentActivity activity = (BoundFragmentActivity) getActivity();

                // Get a snapshot of data
                DataCollection dc = service.getCurrentStateSnapshot();

                // Alter the event code to show it was a user reported problem
                dc.setEventType(3, problemTypeValue);

                // Add to reported problems
                ReportedProblems reportedProblems = ReportedProblems.getInstance(activity);
                // The reported-problem list is saved only when add returns true.
                if (reportedProblems.add(dc)) {
                    reportedProblems.saveReportedProblems(activity);
                }

                // Queue for sending
                EventQueue eventQueue = EventQueue.getInstance(activity);
                // The snapshot is queued and the queue saved even when the reported-problem add
                // returned false.
                eventQueue.add(activity, dc);
                eventQueue.saveQueue(activity);

                // Save to a private file
                try {
                    // The file name is "problem_" plus the MD5 hash of the snapshot UID. Any
                    // failure while saving is ignored, so the upload and confirmation still go
                    // ahead.
                    String sUID = dc.getUid();
                    // Hash the UID for use as a filename
                    sUID = CommonResources.md5Hash(sUID);
                    String sFilename = "problem_" + sUID;

                    BralatroTools.log(getClass().getName(), "Saving DataCollection to " + sFilename);

                    FileTools.saveObjectToPrivateFile(activity, sFilename, dc, true);
                } catch (Exception e) {

                }

                // If there are events in the queue, trigger sending
                service.sendData();

                // The confirmation cannot be cancelled by the user. It is dismissed after 1500 ms,
                // and then goBack pops this screen.
                AlertDialog.Builder alertDialogBuilder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_tick_icon, R.string.report_a_problem_message_sent_text, 0);
                alertDialogBuilder.setCancelable(false);

                final AlertDialog alert = alertDialogBuilder.create();

                alert.show();

                // Automatically dismiss the alert after 1.5 seconds
                dismissLater(alert, 1500, this::goBack);
            } catch (Exception e) {
                // Any exception here is logged, and no confirmation is shown. This includes a null
                // service, which fails at getAlertCollector.
                Log.e(getClass().getName(), e.toString(), e);
            }
        }
    }

    /**
     * Passes the item's icon, label and id to the message screen; itemId is cast to int for
     * "problem_type".
     */
    public void displayMessageInput(GeneralListItem item) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        Bundle bundle = new Bundle();
        bundle.putInt("problem_icon_resource_id", item.iconResourceId);
        bundle.putString("problem_type_label", item.label);
        bundle.putInt("problem_type", (int) item.itemId);

        ReportAProblemMessageFragment messageFragment = new ReportAProblemMessageFragment();
        messageFragment.setArguments(bundle);

        fragmentTransaction.addToBackStack("report_problem_message");
        fragmentTransaction.replace(R.id.fragment_container, messageFragment, "report_problem_message").commit();
    }

    // ===================================
    // General list code
    // ===================================
    public void generateList(View view) {
        // A null view falls back to the fragment's current view.
        if (view == null) {
            view = this.getView();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout listContainerLinearLayout = (LinearLayout) view.findViewById(R.id.list_container);
        // Existing rows are removed first, so calling this again redraws the list rather than
        // appending to it.
        listContainerLinearLayout.removeAllViews();

        LinearLayout listInnerLinearLayout = null;

        // This flag is true at the start and after each separator, so the next item opens a new
        // inner group. For example, [Sep, A, B, Sep, C] gives a header, a group of A and B,
        // another header, then a group of C.
        boolean bFirstInList = true;

        Iterator<GeneralListItem> itemIterator = mListItems.iterator();
        while (itemIterator.hasNext()) {
            GeneralListItem item = itemIterator.next();

            if (item instanceof GeneralListItemSeparator) {
                bFirstInList = true;
                View convertView = inflater.inflate(R.layout.general_list_separator, null);
                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                // Separator labels may hold HTML, such as the green font tag from
                // onActivityCreated, so they are rendered through Html.fromHtml.
                textView.setText(Html.fromHtml(item.label));
                textView.setTypeface(CommonResources.getNormalTypeface());

                listContainerLinearLayout.addView(convertView);
            } else {
                // Inflate a new view for the item
                View convertView = inflater.inflate(R.layout.general_list_item2, null);
                // The item is stored as the view's tag so code handling the view can recover it.
                convertView.setTag(item);

                TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
                textView1.setText(item.label);
                textView1.setTypeface(CommonResources.getNormalTypeface());

                TextView textView2 = (TextView) convertView.findViewById(android.R.id.text2);
                textView2.setTypeface(CommonResources.getNormalTypeface());

                // The sub-label row is hidden for a null or empty string.
                if (item.sublabel != null && item.sublabel.length() > 0) {
                    textView2.setText(item.sublabel);
                    textView2.setVisibility(View.VISIBLE);
                } else {
                    textView2.setVisibility(View.GONE);
                }

                ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon);
                // An icon resource id of 0 or less hides the icon.
                if (item.iconResourceId > 0) {
                    imageView.setImageResource(item.iconResourceId);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }

                ViewGroup indicatorContainerViewGroup = (ViewGroup) convertView.findViewById(R.id.indicator_container);
                // The count badge appears only for positive values; appending "" converts the int
                // to text.
                if (item.indicatorValue > 0) {
                    indicatorContainerViewGroup.setVisibility(View.VISIBLE);

                    TextView indicatorTextView = (TextView) convertView.findViewById(R.id.indicator_text);
                    indicatorTextView.setText(item.indicatorValue + "");
                    indicatorTextView.setTypeface(CommonResources.getBoldTypeface());
                } else {
                    indicatorContainerViewGroup.setVisibility(View.GONE);
                }

                if (bFirstInList) {
                    bFirstInList = false;
                    listInnerLinearLayout = (LinearLayout) inflater.inflate(R.layout.general_list_layout, null);
                    listContainerLinearLayout.addView(listInnerLinearLayout);

                    listInnerLinearLayout.addView(convertView);
                } else {
                    // Only rows after the first in a group show a divider, so each group's top row
                    // has none.
                    View separatorView = convertView.findViewById(R.id.separator);
                    separatorView.setVisibility(View.VISIBLE);

                    listInnerLinearLayout.addView(convertView);
                }
            }
        }
    }

    @Override
    public void locationSearchSuccessful(LocationHelper locationHelper, Location loc) {
        // The fix has arrived, so the report is sent; sendReport runs its own GPS check again.
        sendReport();
    }

    @Override
    public void locationSearchTimedOut(LocationHelper locationHelper) {
        try {
            MccService service = getService();
            if (service != null) {
                // Without a fix, the report is still sent if the current state has cell id and
                // LAC. Otherwise, and when there is no service, the no-location alert is shown.
                // Exceptions are swallowed.
                if (service.getCurrentState().hasCidLac()) {
                    sendReport();
                } else {
                    mLocationHelper.displayNoLocationAlert();
                }
            } else {
                mLocationHelper.displayNoLocationAlert();
            }
        } catch (Exception e) {
        }
    }
}
