/*
 * Shows the message thread of one reported problem, chosen by the "uid" fragment argument, and
 * lets the user add messages to it; once the problem's ticket state is 1, the message box is
 * swapped for a five-star rating row. onActivityCreated fills the header from the problem type and
 * timestamp. onResume rebuilds mListItems from the problem store with generateDiscussionList, then
 * inflates one row per item with generateList, which calls refreshClosedStatus to choose between
 * the input and the rating views. Star taps go through updateQualityStars, which schedules
 * submitRating on a shared Handler; a low rating can lead to sendDuplicateReport, which re-queues
 * the saved problem data under a new uid. Messages, ratings and duplicates are all put in
 * persistent queues before the bound service is asked to send data.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;
import com.bralatro.megafon.ui.UITools;

import java.util.ArrayList;

/**
 * Extends BoundFragment so getService() can reach the service, and implements
 * LocationHelperListener so the location search started by launchRouteTest can call back here.
 */
public class ProblemDiscussionFragment extends BoundFragment implements LocationHelperListener {

    private TextView mSendUserMessageButton;
    private EditText mUserMessageEditText;
    private ScrollView mScrollView;
    /**
     * Holds the trimmed text only while sendUserMessage runs, and is reset to "" afterwards.
     */
    private String mCurrentUserMessage = "";
    private String mProblemUid;
    /**
     * Rebuilt by each generateDiscussionList call and read by generateList, so
     * generateDiscussionList must run first.
     */
    private ArrayList<GeneralListItem> mListItems;
    private LocationHelper mLocationHelper;

    /**
     * Entries stay null until refreshClosedStatus finds the five star views for a state-1 problem;
     * that method replaces the whole array on every call.
     */
    private ImageView mQualityStars[] = new ImageView[5];
    /**
     * Zero-based index of the highest lit star, where -1 means no choice yet; submitRating stores
     * nothing while this is below 0.
     */
    private int mSelectedStars = -1;
    /**
     * The Handler and Runnable are kept as fields so each star tap can cancel the pending
     * submission before scheduling a new one, and submitRating can cancel it too.
     */
    private Handler mSubmitRatingHandler;
    private Runnable mSubmitRatingRunnable;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments mProblemUid stays null, and every later store lookup uses null.
        Bundle args = this.getArguments();
        if (args != null) {
            mProblemUid = args.getString("uid");
            BralatroTools.logInfo(this.getClass().getName(), "Displaying problem: "+mProblemUid);
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_problem_discussion, container, false);

        UITools.applyTypeface(CommonResources.getNormalTypeface(), view);

        mSendUserMessageButton = (TextView) view.findViewById(R.id.send_user_message_button);
        mSendUserMessageButton.setTypeface(CommonResources.getBoldTypeface());
        mSendUserMessageButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        sendUserMessage();
                    }
                }
        );
        // The send button starts disabled; the text watcher below turns it on once there is text.
        mSendUserMessageButton.setClickable(false);
        mSendUserMessageButton.setTextColor(getResources().getColor(R.color.normalText));
        mSendUserMessageButton.setEnabled(false);

        mUserMessageEditText = (EditText) view.findViewById(R.id.user_message);
        mUserMessageEditText.addTextChangedListener(
                new TextWatcher() {
                    // Only trimmed text counts, so a message made only of spaces keeps the button
                    // disabled; for example "  hi " trims to "hi", length 2, which enables it.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String text = s.toString().trim();
                        if (text.length() > 0) {
                            mSendUserMessageButton.setClickable(true);
                            mSendUserMessageButton.setTextColor(getResources().getColor(R.color.highlightText));
                            mSendUserMessageButton.setEnabled(true);
                        } else {
                            mSendUserMessageButton.setClickable(false);
                            mSendUserMessageButton.setTextColor(getResources().getColor(R.color.normalText));
                            mSendUserMessageButton.setEnabled(false);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                }
        );

        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        // The field is cleared each time the view is created, so no earlier text is shown.
        mCurrentUserMessage = "";
        mUserMessageEditText.setText(mCurrentUserMessage);

        // Created while onCreateView runs on the main thread, so the delayed submitRating also
        // runs there and can touch views and show dialogs.
        mSubmitRatingHandler = new Handler();

        mSubmitRatingRunnable = new Runnable() {
            public void run() {
                // Passes true so a timed submission shows its dialogs; onDestroy calls with false
                // instead.
                submitRating(true);
            }
        };

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here because it needs the activity cast to BoundFragmentActivity; launchSpeedtest
        // and launchRouteTest depend on it.
        mLocationHelper = new LocationHelper((BoundFragmentActivity) this.getActivity(), this);

        ReportedProblems problems = ReportedProblems.getInstance(getActivity());
        ReportedProblem problem = problems.get(mProblemUid);

        Resources res = getActivity().getResources();
        String[] problem_types = res.getStringArray(R.array.problem_types);
        TypedArray problem_types_discussion_icon_resource_ids = res.obtainTypedArray(R.array.problem_types_discussion_icon_resource_ids);

        // Map the problem type to its index in the problem type resource arrays
        int index = 0;
        // The same index picks both the icon and the label. For example, type 19 gives index 1, so
        // the header uses position 1 of both arrays; any type not listed keeps index 0, the same
        // as type 1.
        switch (problem.getProblemType()) {
            case 2:
                index = 3;
                break;
            case 3:
                index = 2;
                break;
            case 7:
                index = 8;
                break;
            case 19:
                index = 1;
                break;
            case 1:
                index = 0;
                break;
            case 14:
                index = 7;
                break;
            case 5:
                index = 5;
                break;
            case 6:
                index = 4;
                break;
            case 15:
                index = 6;
                break;
        }

        ImageView icon = (ImageView) getView().findViewById(android.R.id.icon);
        TextView label = (TextView) getView().findViewById(android.R.id.text1);
        TextView sublabel = (TextView) getView().findViewById(android.R.id.text2);

        icon.setImageResource(problem_types_discussion_icon_resource_ids.getResourceId(index, 0));
        // The TypedArray is recycled right after the one resource id is read, as the platform
        // requires.
        problem_types_discussion_icon_resource_ids.recycle();

        label.setText(problem_types[index]);
        label.setTypeface(CommonResources.getBoldTypeface());

        long timestamp = problem.getTimestamp();
        sublabel.setText(CommonResources.utcToWordyTimestamp(timestamp));

        // Sets the input or rating views from the stored state before onResume builds the list.
        refreshClosedStatus();
    }

    public void onResume() {
        super.onResume();
        // Everything is in one try block: if any step fails, such as a cast or a missing
        // navigation view, the rest is skipped silently, including the list rebuild.
        try {
            ((HomeActivity) getActivity()).setWindowModeResize();

            // change global nav to local nav
            getActivity().findViewById(R.id.navigation_bar_logo).setVisibility(View.GONE);

            TextView title = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.problem_discussion_title);

            ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            goBack();
                        }
                    }
            );

            // The order matters: generateDiscussionList fills mListItems and generateList reads
            // it. Both run on every resume, so messages stored while the fragment was hidden
            // appear.
            generateDiscussionList();
            generateList(null);
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUserMessageEditText.getWindowToken(), 0);
        } catch (Exception e) {
        }

        // Passes false so any pending rating is still stored and queued, but no dialog is built
        // while the fragment is being destroyed.
        submitRating(false);
    }

    public void submitRating(boolean showCongratulations) {
        // Cancels the pending runnable so a rating is not applied twice; when this call comes from
        // that runnable, removing it has no further effect.
        if (mSubmitRatingHandler != null) {
            if (mSubmitRatingRunnable != null) {
                mSubmitRatingHandler.removeCallbacks(mSubmitRatingRunnable);
            }
        }

        // Any exception in this block is swallowed, leaving the rating unsaved and no dialog
        // shown.
        try {
            ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
            ReportedProblem problem = reportedProblems.get(mProblemUid);

            // The rating is written only in state 1 while the stored rating is still -1, so once
            // one rating is stored, later calls do nothing.
            if (problem.getTicketState() == 1 && problem.getRating() == -1) {
                if (mSelectedStars >= 0) {
                    problem.setRating(mSelectedStars);

                    long messageTimestamp = BralatroTools.currentTimeMillis();
                    // The stored rating is zero-based but the message carries the star count:
                    // tapping the third star stores setRating(2) and sends "#rating#3". The
                    // timestamp is also used as the message id.
                    ReportedProblemMessage message = new ReportedProblemMessage("normal", "#rating#"+(mSelectedStars+1), messageTimestamp);
                    message.setMessageId(messageTimestamp);
                    message.setEventUid(mProblemUid);
                    message.setIsUserMessage(true);

                    // The message is put in the queue and saved before sendData, so it is kept on
                    // disk even when getService() returns null and nothing is sent now.
                    ReportedProblemMessageQueue queue = ReportedProblemMessageQueue.getInstance(getActivity());
                    queue.add(getActivity(), message);
                    queue.save(getActivity());

                    MccService service = getService();
                    if (service != null) {
                        service.sendData();
                    }

                    // Saves the problem store so setRating above is kept.
                    reportedProblems.saveReportedProblems(getActivity());

                    if (showCongratulations) {
                        // Star indexes 0 and 1 (one or two stars) lead to the duplicate-report
                        // offer. Index 2 gets the short 500 ms delay in updateQualityStars but
                        // lands in the confirmation branch here.
                        if (mSelectedStars <= 1) {
                            // Low rating: offer to report the problem again as a duplicate
                            refreshClosedStatus();
                            AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                                    R.drawable.dialog_alert_icon,
                                    R.string.report_a_problem_duplicate_problem_title,
                                    R.string.report_a_problem_duplicate_problem_text
                            );
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            sendDuplicateReport();
                                        }
                                    }
                            );

                            // A null listener means "No" only closes the dialog; the rating stays
                            // stored.
                            builder.setNegativeButton(R.string.command_no, null);

                            builder.create().show();
                        } else {
                            // Rating submitted confirmation
                            AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                                    R.drawable.dialog_tick_icon,
                                    R.string.problem_discussion_rating_submitted,
                                    0
                            );
                            // With setCancelable(false) the user cannot close the confirmation;
                            // the delayed runnable below dismisses it.
                            builder.setCancelable(false);

                            final AlertDialog alert = builder.create();
                            alert.show();

                            // The stars are refreshed only once the confirmation has been
                            // dismissed, 1.5 seconds later, by a fragment still attached.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (isAdded()) {
                                                alert.dismiss();
                                                refreshClosedStatus();
                                            }
                                        }
                                    }, 1500
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void goBack() {
        // Pops this fragment off the back stack; when getFragmentManager() returns null, nothing
        // happens.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    public void generateDiscussionList() {
        // A fresh list on each call keeps repeated calls from adding the same messages twice.
        mListItems = new ArrayList<GeneralListItem>();
        ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
        ReportedProblem problem = reportedProblems.get(mProblemUid);

        if (problem != null) {
            // The messages are marked read first, and the store is saved only when setMessagesRead
            // reports a change.
            if (problem.getUnreadMessages() > 0) {
                if (reportedProblems.setMessagesRead(mProblemUid)) {
                    reportedProblems.saveReportedProblems(getActivity());
                }
            }
            for (Long eachMessageUid : problem.getMessageUids()) {
                ReportedProblemMessage eachMessage = problem.getMessage(eachMessageUid);
                // Messages with null or empty text are skipped, so they never get a row.
                if (eachMessage.getMessage() != null && eachMessage.getMessage().length() > 0) {
                    if (eachMessage.isUserMessage()) {
                        // The first argument is always TYPE_USER_MESSAGE as the item type; the
                        // second one picks the layout. User messages are always added as read.
                        mListItems.add(new DiscussionMessage(DiscussionMessage.TYPE_USER_MESSAGE,
                                DiscussionMessage.TYPE_USER_MESSAGE,
                                eachMessage.getMessage(),
                                CommonResources.utcToWordyTimestamp(eachMessage.getDate()),
                                false,
                                eachMessage.getTag()
                        ));
                    } else {
                        // Operator messages keep their unread flag, which generateList uses to
                        // decide whether to scroll to the end.
                        mListItems.add(new DiscussionMessage(DiscussionMessage.TYPE_USER_MESSAGE,
                                DiscussionMessage.TYPE_OPERATOR_MESSAGE,
                                eachMessage.getMessage(),
                                CommonResources.utcToWordyTimestamp(eachMessage.getDate()),
                                eachMessage.isUnread(),
                                eachMessage.getTag()
                        ));
                    }
                }
            }
        }
    }

    /**
     * Lights the stars from 0 to numStars and turns off the rest, so numStars 3 lights four stars.
     * It also records mSelectedStars and restarts the submit timer. When refreshClosedStatus calls
     * this with an already stored rating, the timer still fires, but submitRating then finds the
     * rating set and does nothing.
     */
    public void updateQualityStars(int numStars) {
        mSelectedStars = numStars;
        for (int i = 0; i < mQualityStars.length; i++) {
            if (i <= numStars) {
                mQualityStars[i].setImageResource(R.drawable.quality_star_on);
            } else {
                mQualityStars[i].setImageResource(R.drawable.quality_star_off);
            }
        }

        // Cancels the previous pending submission, so only the last tap within the delay is
        // submitted.
        mSubmitRatingHandler.removeCallbacks(mSubmitRatingRunnable);

        // Indexes 0 to 2 submit after 500 ms and indexes 3 and 4 after 3000 ms. For example,
        // tapping the fourth star (index 3) and then the second within three seconds submits index
        // 1 after a further 500 ms.
        if (numStars <= 2) {
            // If response is negative, give the user half a second to change their mind before applying the rating
            mSubmitRatingHandler.postDelayed(mSubmitRatingRunnable, 500);
        } else {
            // Let the user change their mind before applying the rating. Display thank you message after 3 seconds
            mSubmitRatingHandler.postDelayed(mSubmitRatingRunnable, 3000);
        }
    }

    public void sendUserMessage() {
        // The same timestamp is used as the message time and as its id.
        long messageTimestamp = System.currentTimeMillis();

        // The button is enabled only when the trimmed text is non-empty, so a click normally
        // brings non-empty text here.
        mCurrentUserMessage = mUserMessageEditText.getText().toString().trim();

        ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());

        ReportedProblemMessage message = new ReportedProblemMessage("normal", mCurrentUserMessage, messageTimestamp);
        message.setMessageId(messageTimestamp);
        message.setEventUid(mProblemUid);
        message.setIsUserMessage(true);

        // The message goes into the local store, so the rebuilt list shows it at once, and into
        // the outbound queue, so it is delivered.
        reportedProblems.addMessage(message);
        reportedProblems.saveReportedProblems(getActivity());

        ReportedProblemMessageQueue queue = ReportedProblemMessageQueue.getInstance(getActivity());
        queue.add(getActivity(), message);
        queue.save(getActivity());

        // The list is rebuilt before the input is cleared; clearing it fires the text watcher,
        // which disables the send button again.
        generateDiscussionList();
        generateList(null);
        mCurrentUserMessage = "";
        mUserMessageEditText.setText(mCurrentUserMessage);

        MccService service = getService();
        if (service != null) {
            service.sendData();
        }

        // The keyboard is hidden after sending; any failure here is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUserMessageEditText.getWindowToken(), 0);
        } catch (Exception e) {
        }

        // Posting the scroll lets it run after the new rows are laid out; scrolling right away
        // would use the old content height.
        mScrollView.post(
                new Runnable() {
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }
        );
    }

    /**
     * List item for one message, holding whether it is from the user or an operator and whether it
     * is unread; the second GeneralListItem argument is always 0 here.
     */
    private class DiscussionMessage extends GeneralListItem {
        public static final int TYPE_USER_MESSAGE = 0;
        public static final int TYPE_OPERATOR_MESSAGE = 1;

        public int messageType = TYPE_USER_MESSAGE;
        public boolean isUnread = false;

        public DiscussionMessage(int type, int messageType, String label, String sublabel, boolean unread, String tag) {
            super(type, 0, label, sublabel);
            this.messageType = messageType;
            isUnread = unread;
            setTag(tag);
        }
    }

    /**
     * Rebuilds the row views from mListItems; a null view falls back to the fragment's own view.
     */
    public void generateList(View view) {
        if (view == null) {
            view = this.getView();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.list_container);
        // Old rows are removed first, so repeated calls do not stack copies of the thread.
        listContainer.removeAllViews();

        for (GeneralListItem item : mListItems) {
            View itemView = null;

            if (item instanceof DiscussionMessage) {
                DiscussionMessage discussionItem = (DiscussionMessage) item;
                if (discussionItem.messageType == DiscussionMessage.TYPE_USER_MESSAGE) {
                    // Rows are inflated without a parent and are only attached by the addView call
                    // below.
                    itemView = inflater.inflate(R.layout.problem_discussion_user_message, null);
                } else {
                    itemView = inflater.inflate(R.layout.problem_discussion_operator_message, null);
                }
            }

            // Items that are not DiscussionMessage get no view and are left out.
            if (itemView != null) {
                TextView label = (TextView) itemView.findViewById(android.R.id.text1);
                label.setText(item.label);

                label.setTypeface(CommonResources.getNormalTypeface());

                TextView sublabel = (TextView) itemView.findViewById(android.R.id.text2);
                sublabel.setText(item.sublabel);

                sublabel.setTypeface(CommonResources.getNormalTypeface());

                // A "speedtest" tag, with case ignored, makes the row's panel start a speed test;
                // "routetest" starts a route test with the location check still applied. Rows that
                // have no panel view stay unclickable.
                if (item.getTag() != null &&
                    item.getTag().equalsIgnoreCase("speedtest")) {
                    View b = itemView.findViewById(R.id.panel);
                    if (b != null) {
                        b.setClickable(true);
                        b.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        launchSpeedtest();
                                    }
                                }
                        );
                    }
                } else if (item.getTag() != null &&
                           item.getTag().equalsIgnoreCase("routetest")) {
                    View b = itemView.findViewById(R.id.panel);
                    if (b != null) {
                        b.setClickable(true);
                        b.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        launchRouteTest(false);
                                    }
                                }
                        );
                    }
                }

                listContainer.addView(itemView);
            }
        }

        // Runs after the rows are rebuilt, so the input and rating views match the current ticket
        // state.
        refreshClosedStatus();

        try {
            // Scrolls to the end only when the last item is an unread message. With an empty list
            // get(-1) throws, and the catch skips the scroll.
            DiscussionMessage lastItem = (DiscussionMessage) mListItems.get(mListItems.size()-1);
            if (lastItem.isUnread) {
                // there's a new unread message so scroll to the bottom
                mScrollView.post(
                        new Runnable() {
                            public void run() {
                                mScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        }
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * For a problem in ticket state 1, hides the message input and shows the rating row; in any
     * other state the views are left unchanged. Any failure is ignored.
     */
    private void refreshClosedStatus() {
        try {
            ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
            ReportedProblem problem = reportedProblems.get(mProblemUid);
            View view = getView();
            if (problem.getTicketState() == 1) {
                view.findViewById(R.id.user_message_container).setVisibility(View.GONE);
                view.findViewById(R.id.user_service_quality_container).setVisibility(View.VISIBLE);

                // The five star views are looked up again on each refresh, because
                // updateQualityStars and the click listeners rely on these entries.
                mQualityStars = new ImageView[5];
                mQualityStars[0] = (ImageView) view.findViewById(R.id.quality_star0);
                mQualityStars[1] = (ImageView) view.findViewById(R.id.quality_star1);
                mQualityStars[2] = (ImageView) view.findViewById(R.id.quality_star2);
                mQualityStars[3] = (ImageView) view.findViewById(R.id.quality_star3);
                mQualityStars[4] = (ImageView) view.findViewById(R.id.quality_star4);

                // When a rating is already stored, the stars show it, their listeners are removed
                // so it cannot change, and the prompt switches to the submitted text.
                if (problem.getRating() >= 0) {
                    updateQualityStars(problem.getRating());

                    for (int i = 0; i < mQualityStars.length; i++) {
                        mQualityStars[i].setOnClickListener(null);
                    }

                    TextView prompt = (TextView) this.getView().findViewById(R.id.problem_resolved_rate_quality);
                    prompt.setText(R.string.problem_discussion_rating_submitted);

                    // The scroll view is placed between divider2 and the rating container so the
                    // row does not cover the messages; both branches use the same rules.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ABOVE, R.id.user_service_quality_container);
                    params.addRule(RelativeLayout.BELOW, R.id.divider2);
                    mScrollView.setLayoutParams(params);
                } else {
                    for (int i = 0; i < mQualityStars.length; i++) {
                        // Each listener captures its own index, so tapping the fifth star calls
                        // updateQualityStars(4).
                        final int numStars = i;
                        mQualityStars[i].setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        updateQualityStars(numStars);
                                    }
                                }
                        );
                    }

                    TextView prompt = (TextView) this.getView().findViewById(R.id.problem_resolved_rate_quality);
                    prompt.setText(R.string.my_reported_problems_rate_quality);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ABOVE, R.id.user_service_quality_container);
                    params.addRule(RelativeLayout.BELOW, R.id.divider2);
                    mScrollView.setLayoutParams(params);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the speed test only in debug mode or with a mobile data connection; otherwise it shows
     * the no-mobile-connection alert.
     */
    private void launchSpeedtest() {
        // Check if user has cellular connectivity and let them know they are not connected if they aren't
        if (MccServiceSettings.DEBUG_MODE_ENABLED || mLocationHelper.hasMobileDataConnection()) {
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

            Bundle args = new Bundle();
            // The problem uid is passed on, so the speed test screen knows which problem it
            // belongs to.
            args.putString("uid", mProblemUid);

            SpeedTestFragment newFragment = new SpeedTestFragment();
            newFragment.setArguments(args);
            // Adding to the back stack lets goBack or the back key return to this discussion.
            transaction.addToBackStack("speedtest_progress");
            transaction.replace(R.id.global_fragment_container, newFragment, "speedtest_progress").commit();
        } else {
            mLocationHelper.displayNoMobileConnectionErrorAlert(null);
        }
    }

    /**
     * Checks are made in order: location services, then a data connection, then a good current
     * location. skipLocationMet skips only the last check, and each failed check shows its own
     * prompt or starts a search.
     */
    public void launchRouteTest(boolean skipLocationMet) {
        // Check location services and data connectivity before starting the route test
        if (!mLocationHelper.isLocationServiceAvailable()) {
            mLocationHelper.displayNoLocationServicesAlert();
        } else {
            if (mLocationHelper.hasDataConnection()) {
                if (skipLocationMet || mLocationHelper.isCurrentLocationGood()) {
                    // Get an instance of the Mcc Service
                    MccService mccService = getService();
                    if (mccService != null) {
                        RouteTrackerManager routeTrackerManager = mccService.getRouteTrackerManager();

                        // Speed tests run during this route are to be added as marked events.
                        routeTrackerManager.setAddSpeedtestsAsMarkedEvents(true);

                        // Stop any route that is currently being recorded
                        if (routeTrackerManager.isRecording()) {
                            // Any route already being recorded is stopped first, so the check
                            // below can start a new one.
                            routeTrackerManager.stopRecording();
                        }

                        // At this stage should not be recording a route so safe to start recording
                        if (!routeTrackerManager.isRecording()) {
                            routeTrackerManager.startRecording("route",
                                    new RouteTrackerSetup(
                                            1,
                                            10000L,
                                            60000L,
                                            15000L,
                                            33L),
                                    "",
                                    CommonResources.MAXIMUM_ROUTE_DURATION,
                                    true);
                        }
                    }

                    // The route map screen opens even when getService() returns null; in that case
                    // no recording is started.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                    RouteSurveyMapFragment newFragment = new RouteSurveyMapFragment();
                    transaction.addToBackStack("record_route_survey");
                    transaction.replace(R.id.global_fragment_container, newFragment, "record_route_survey").commit();
                } else {
                    // Wait for a location fix; the result arrives in locationSearchSuccessful or locationSearchTimedOut
                    mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
                }
            } else {
                // No data connection: prompt the user and start nothing.
                mLocationHelper.displayNoDataConnectionPrompt();
            }
        }
    }

    @Override
    public void locationSearchSuccessful(LocationHelper helper, Location location) {
        // Passing true skips the location check, so a successful fix does not start another
        // search.
        launchRouteTest(true);
    }

    @Override
    public void locationSearchTimedOut(LocationHelper helper) {
    }

    /**
     * Re-sends the original report as a new event: it loads the saved data for this problem, marks
     * it as a duplicate, gives it a new uid, queues it, adds it to the problem store and saves it
     * under the new uid, then asks the service to send.
     */
    public void sendDuplicateReport() {
        BoundFragmentActivity activity;
        MccService mccService;
        // If the activity or service cannot be obtained, the error is logged and nothing is sent.
        try {
            activity = (BoundFragmentActivity) getActivity();
            mccService = getService();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString(), e);
            return;
        }

        try {
            // The file name is "problem_" plus the md5 of the uid, the same scheme used below to
            // save the new copy; if no such file exists, nothing happens and no dialog is shown.
            String originalProblemBlobFName = "problem_" + CommonResources.md5Hash(mProblemUid);
            if (FileTools.privateFileExists(activity, originalProblemBlobFName)) {
                BralatroTools.log(this.getClass().getName(), "Loading DataCollection from "+originalProblemBlobFName);
                DataCollection dataCollection = (DataCollection) FileTools.loadObjectFromPrivateFile(activity, originalProblemBlobFName);
                long timeStamp             = dataCollection.getLong("time_stamp");
                long networkLocationFixAge = dataCollection.getLong("network_location_fix_time");
                long gpsLocationFixAge     = dataCollection.getLong("gps_location_fix_time");
                // elapsed is the time since the saved time_stamp, and it is added to each fix
                // time. For example, a stored 5000 with the data saved 120000 ms ago becomes
                // 125000. Fields that are missing or not above 0 are left as they are.
                long elapsed = BralatroTools.currentTimeMillis() - timeStamp;
                if (dataCollection.containsKey("network_location_fix_time") && networkLocationFixAge > 0) {
                    dataCollection.putLong("network_location_fix_time", networkLocationFixAge + elapsed, false);
                }
                if (dataCollection.containsKey("gps_location_fix_time") && gpsLocationFixAge > 0) {
                    dataCollection.putLong("gps_location_fix_time", gpsLocationFixAge + elapsed, false);
                }

                // The message names the original uid, so "abc" gives "*DUPLICATE,abc*".
                String logMessage = "*DUPLICATE," + mProblemUid + "*";
                dataCollection.putString("message", logMessage, false);

                // A new uid makes the copy a separate event from the original, and the file saved
                // below is named after it.
                dataCollection.generateUid();

                EventQueue queue = EventQueue.getInstance(activity);
                queue.add(activity, dataCollection);
                queue.saveQueue(activity);

                // The message key is taken off after the queue is saved and before the collection
                // goes into the reported problems store.
                dataCollection.remove("message");

                ReportedProblems reportedProblems = ReportedProblems.getInstance(activity);
                // The store is saved only when add reports true.
                if (reportedProblems.add(dataCollection)) {
                    reportedProblems.saveReportedProblems(activity);
                }

                // A failure to save the new file is ignored; the queue and the store have already
                // been updated by then.
                try {
                    String problemBlobFName = "problem_" + CommonResources.md5Hash(dataCollection.getUid());
                    BralatroTools.log(this.getClass().getName(), "Saving DataCollection to "+problemBlobFName);
                    FileTools.saveObjectToPrivateFile(activity, problemBlobFName, dataCollection, true);
                } catch (Exception e) {
                }

                if (mccService != null) {
                    mccService.sendData();
                }

                AlertDialog.Builder messageSentBuilder = UITools.buildStandardAlert(getActivity(),
                        R.drawable.dialog_tick_icon,
                        R.string.report_a_problem_message_sent_text,
                        0
                );
                messageSentBuilder.setCancelable(false);

                final AlertDialog alert = messageSentBuilder.create();
                alert.show();

                dismissLater(alert, 1500, this::goBack);
            }
        } catch (Exception e) {
            // A failure while loading or queueing is logged, and no confirmation is shown.
            Log.e(getClass().getName(), e.toString(), e);
        }
    }

}
