/*
 * Shows a reports menu with three rows, each of which swaps the main fragment container for
 * another screen, and a badge with the total unread message count across all reported problems.
 * While resumed, the screen takes over the host activity's navigation bar, showing a title and a
 * back button that pops the back stack. It also listens on the local broadcast manager for
 * reported-problem updates so it can refresh the badge, and onPause stops that listening.
 */
package com.bralatro.megafon.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;

public class ViewReportsFragment extends BoundFragment {

	/**
	 * Badge on the my-reported-problems row, bound in onCreateView; only updateUnreadCount writes
	 * to it.
	 */
	private TextView mMyReportedProblemsIndicatorTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_view_reports, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), v);
		
		mMyReportedProblemsIndicatorTextView = (TextView) v.findViewById(R.id.my_reported_problems_indicator);
		
		// Each row's click goes through one of the open methods below, which push the new screen
		// onto the back stack.
		v.findViewById(R.id.my_reported_problems_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMyReportedProblems();
			}
		});
		
		v.findViewById(R.id.network_quality_recordings_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNetworkQualityRecordings();
			}
		});
		
		v.findViewById(R.id.network_quality_checks_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNetworkQualityChecks();
			}
		});

		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the badge as soon as the activity exists, before onResume registers for updates.
        updateUnreadCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // One try covers the whole block, so a missing navigation bar view or a detached fragment
        // throws an exception that is swallowed here, and the receiver registration and count
        // refresh further down are skipped as well.
        try {
            ImageView logoView = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
            logoView.setVisibility(View.GONE);

            TextView titleView = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.view_reports_title);


            ImageButton settingsButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_settings_button);
            settingsButton.setVisibility(View.GONE);

            ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
            backButton.setVisibility(View.VISIBLE);
            // The back button belongs to the activity, so this listener replaces whatever listener
            // was set before and stays until another one replaces it.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            // Registered here and unregistered in onPause, so updates arrive only while this
            // screen is resumed; the refresh right after picks up changes made while it was
            // paused.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                    new IntentFilter("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));

            updateUnreadCount();
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {}
    }

    /**
     * Refreshes the badge for the reported-problems-updated action; the action check repeats the
     * filter given at registration.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION")) {
                updateUnreadCount();
            }
        }
    };

    public void goBack() {
        // getFragmentManager gives null when the fragment is not attached, and then nothing
        // happens; otherwise the top back-stack entry is popped asynchronously.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Adds up the unread message counts over every uid ReportedProblems returns. Any exception,
     * such as one raised before onCreateView has bound the badge, leaves the badge as it was.
     */
    public void updateUnreadCount() {
        try {
            ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
            Iterable<String> sortedUids = reportedProblems.getSortedUids(true);

            int totalCount = 0;

            for(String uid : sortedUids) {
                int unreadMessages = reportedProblems.get(uid).getUnreadMessages();
                totalCount += unreadMessages;
            }

            // The cap keeps the badge at two digits: unread counts of 3 and 120 give 123, which is
            // shown as "99".
            if (totalCount > 99)
                totalCount = 99;

            // INVISIBLE keeps the badge's layout space, so the row does not shift when the count
            // drops to 0.
            if (totalCount == 0) {
                mMyReportedProblemsIndicatorTextView.setVisibility(View.INVISIBLE);
            }
            else {
                mMyReportedProblemsIndicatorTextView.setVisibility(View.VISIBLE);
                mMyReportedProblemsIndicatorTextView.setText("" + totalCount);
            }

        } catch (Exception e) {}
    }

	/**
	 * Replaces the contents of fragment_container with a new MyReportedProblemsFragment and
	 * records the change on the back stack, so popping it brings back what the container held
	 * before; the tag names both the back-stack entry and the fragment.
	 */
	public void openMyReportedProblems()
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		String tag = "my_reported_problems";
		
		// Animations apply only to operations added after this call, so it has to come before
		// replace; enter and exit run going forward, while pop_enter and pop_exit run when the
		// entry is popped.
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		ft.addToBackStack(tag);
		ft.replace(R.id.fragment_container, new MyReportedProblemsFragment(), tag).commit();
	}

	/**
	 * Same pattern as openMyReportedProblems, with MyRoutesFragment under the tag my_routes.
	 */
	public void openNetworkQualityRecordings()
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		String tag = "my_routes";
		
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		ft.addToBackStack(tag);
		ft.replace(R.id.fragment_container, new MyRoutesFragment(), tag).commit();
	}

	/**
	 * Same pattern, with MyNetworkTestsFragment under the tag my_network_tests.
	 */
	public void openNetworkQualityChecks()
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		String tag = "my_network_tests";
		
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		ft.addToBackStack(tag);
		ft.replace(R.id.fragment_container, new MyNetworkTestsFragment(), tag).commit();
	}
}
