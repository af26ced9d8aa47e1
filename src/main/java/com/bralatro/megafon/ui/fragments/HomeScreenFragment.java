/*
 * Home screen whose entries open report-a-problem, view-reports and check-network-quality screens.
 * Each replaces R.id.fragment_container on the back stack, but only after checkRegistration
 * passes. A badge shows the total of unread messages across reported problems. It is refreshed on
 * view creation, on resume, and whenever a local broadcast reports that problems were updated. The
 * receiver for that broadcast is registered in onResume and unregistered in onPause.
 * performUpdateCheck queries a version server on a worker thread when the stored
 * "next_update_check" time has passed, and displayUpdatePrompt pushes that time two days ahead and
 * shows an update dialog on the UI thread.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.VersionCheck;
import com.bralatro.mcc.api.VersionCheckXmlParser;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.LaunchActivity;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.SettingsActivity;
import com.bralatro.megafon.ui.UITools;

public class HomeScreenFragment extends BoundFragment {
	
	/**
	 * Created in onActivityCreated; openReportAProblem relies on it for the GPS check.
	 */
	private LocationHelper mLocationHelper;

	private TextView mReportedProblemsIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), rootView);

		rootView.findViewById(R.id.home_report_a_problem_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReportAProblem(false);
			}
		});

		rootView.findViewById(R.id.home_my_reported_problems_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openViewReports();
			}
		});

		rootView.findViewById(R.id.home_check_network_quality_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCheckNetworkQuality();
			}
		});

		mReportedProblemsIndicator = (TextView) rootView.findViewById(R.id.home_my_reported_problems_indicator);
		mReportedProblemsIndicator.setTypeface(CommonResources.getBoldTypeface());

		// Filled here so the badge is correct as soon as the view exists; onResume and the
		// broadcast receiver refresh it later.
		updateReportedProblemsIndicator();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLocationHelper = new LocationHelper((BoundFragmentActivity) getActivity(), null);
	}

	private Runnable mRegistrationRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION")) {
				updateReportedProblemsIndicator();
			}
		}
	};

	/**
	 * Adds getUnreadMessages over every uid from getSortedUids(true), then caps the total at 99 to
	 * fit the badge. For example, 40 + 70 = 110 is shown as "99". A total of zero hides the badge
	 * with INVISIBLE, which keeps its layout space.
	 */
	public void updateReportedProblemsIndicator() {
		ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
		int count = 0;
		for (String uid: reportedProblems.getSortedUids(true)) {
			count += reportedProblems.get(uid).getUnreadMessages();
		}
		if (count > 99) {
			count = 99;
		}
		if (count == 0) {
			mReportedProblemsIndicator.setVisibility(View.INVISIBLE);
		} else {
			mReportedProblemsIndicator.setVisibility(View.VISIBLE);
			mReportedProblemsIndicator.setText(count+"");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// When registration is missing, checkRegistration has already sent the user to
			// LaunchActivity and finished this activity, so none of the setup below runs.
			if (checkRegistration()) {

				((HomeActivity) getActivity()).setWindowModePan();

				// The navigation bar belongs to the activity rather than this fragment, so it is
				// reached through getActivity(). The home screen shows the logo and hides both the
				// title and the back button.
				ImageView logo = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
				logo.setVisibility(View.VISIBLE);
				TextView title = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
				title.setVisibility(View.GONE);
				title.setTypeface(CommonResources.getNormalTypeface());
				ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
				backButton.setVisibility(View.GONE);

				ImageButton referencesOrSettings = (ImageButton)getActivity().findViewById(R.id.navigation_bar_settings_button);
				referencesOrSettings.setVisibility(View.VISIBLE);
				referencesOrSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSettings(false);
					}
				});

				// hidden settings shortcut in debug mode
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					referencesOrSettings.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							openSettings(true);
							return true;
						}
					});
				}

				// Catches up on any changes that arrived while the receiver was unregistered
				// during the pause.
				updateReportedProblemsIndicator();

				// Paired with the unregister call in onPause. Because registration only happens
				// when the check above passes, onPause may run while no receiver is registered.
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));

				LaunchActivity.displayRoamingPopup(getActivity());
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	public void performUpdateCheck() {
		try {
			// Defaulting to now means that when no time is stored, the check runs immediately.
			long nextUpdateCheck = System.currentTimeMillis();
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				if (preferences.contains("next_update_check")) {
					nextUpdateCheck = preferences.getLong("next_update_check", 0);
				}
			} catch (Exception e) {

			}

			boolean roaming = MccServiceSettings.isUserRoaming(getActivity());
			// Never runs while roaming. Debug mode ignores the schedule; otherwise the check runs
			// once the current time reaches the stored time.
			if (!roaming && (MccServiceSettings.DEBUG_MODE_ENABLED || (System.currentTimeMillis() >= nextUpdateCheck))) {
				// The network request runs off the UI thread, and displayUpdatePrompt moves the
				// dialog back onto it.
				Thread thread = new Thread() {
					public void run() {
						try {
							String updateCheckUrlString = MccServiceSettings.updateCheckUrl() + "?os=android";
							updateCheckUrlString += "&operatorid=" + (MccServiceSettings.getAppOperator() * 1000);
							updateCheckUrlString += "&language=" + BralatroTools.getDeviceLanguage();
							String updateCheckDataString = HttpTools.getData(getActivity(), updateCheckUrlString);

							// Returns before a next check time is stored, so a failed fetch leaves
							// the schedule unchanged and a later call tries again.
							if (updateCheckDataString == null) {
								return;
							}

							VersionCheck versionInfo = new VersionCheckXmlParser().parse(updateCheckDataString);
							if (versionInfo != null) {
								BralatroTools.logInfo(getClass().getName(), versionInfo.toString());
								// Any difference from the installed version triggers the prompt,
								// not only a newer one; the comparison ignores case.
								if (versionInfo.getVersion() != null && !versionInfo.getVersion().equalsIgnoreCase(BralatroTools.getBaseAppVersion(getActivity()))) {
									displayUpdatePrompt(versionInfo);
								}
							}
						} catch (Exception e) {
							BralatroTools.logException(getClass().getName(), e);
							// This early return also skips scheduling the next check.
							return;
						}

						try {
							// 60 * 60 * 4 * 1000 = 14,400,000 ms, which is four hours.
							long nextUpdateCheck = 60 * 60 * 4 * 1000;
							nextUpdateCheck = System.currentTimeMillis() + nextUpdateCheck;

							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
							// A later time, such as the two days the update prompt has just stored,
							// is kept.
							nextUpdateCheck = Math.max(nextUpdateCheck, preferences.getLong("next_update_check", 0));
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong("next_update_check", nextUpdateCheck);
							editor.commit();

							BralatroTools.log(getClass().getName(), "Next update check: " + CommonResources.utcToWordyTimestamp(nextUpdateCheck));
						} catch (Exception e) {

						}
					}
				};
				thread.start();
			}
		} catch (Exception e) {

		}
	}

	public void displayUpdatePrompt(final VersionCheck versionInfo) {
		if (versionInfo != null) {
			final String url = versionInfo.getUrl();
			// Only URLs beginning with "http", in any case (so https as well), lead to a prompt.
			// For any other URL, nothing is shown and no two-day deferral is stored.
			if (url.toLowerCase().startsWith("http")) {

				try {
					// 60 * 60 * 24 * 2 * 1000 = 172,800,000 ms, which is two days. It is stored
					// before the dialog, so it applies whichever button the user picks.
					long nextUpdateCheck = 60 * 60 * 24 * 2 * 1000;
					nextUpdateCheck = System.currentTimeMillis() + nextUpdateCheck;

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("next_update_check", nextUpdateCheck);
					editor.commit();

					BralatroTools.log(getClass().getName(), "Next update check: " + CommonResources.utcToWordyTimestamp(nextUpdateCheck));
				} catch (Exception e) {

				}

				// This method is called from the update worker thread, so building and showing the
				// dialog is posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A fragment detached in the meantime has no activity to show the prompt in.
						if (getActivity() == null) {
							return;
						}
						String title = versionInfo.getTitle();
						String message = versionInfo.getMessage();

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(title)
								.setMessage(message)
								.setCancelable(false)
								.setNegativeButton(R.string.command_no, null)
								.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											// Opens the URL in whatever app handles ACTION_VIEW;
											// if no app can, the exception is logged and the
											// dialog simply closes.
											startActivity(intent);
										} catch (Exception e) {
											BralatroTools.logException(getClass().getName(), e);
										}
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}
	}

	public void openReportAProblem(boolean fromMenu) {
		((HomeActivity)getActivity()).clearManualLocationOverride();

		if (!checkRegistration()) {
			return;
		}

		// Reporting a problem requires GPS; without it, an alert is shown and no screen is opened.
		if (!mLocationHelper.isGpsAvailable()) {
			mLocationHelper.displayNoGpsAlert();
			return;
		}

		// if it's been a while (10 minutes) since the last problem then display
		// the report a problem fragment... otherwise display the problems
		// that have recently troubled the user

		boolean displayRecentProblems = false;

		// When no service is returned, displayRecentProblems stays false and the report form
		// opens.
		MccService service = getService();
		if (service != null) {

			long timeNow = BralatroTools.currentTimeMillis();

			AlertCollector ac = service.getAlertCollector();
			CallCollector cc = service.getCallCollector();

			// Any of the four alert timestamps falling within the threshold is enough. For
			// example, a dropped-call alert 3 minutes ago, against a 10-minute threshold, gives 3
			// < 10, so the recent-problems list is shown instead of the form.
			if (ac != null && cc != null && ((timeNow - cc.getLastDroppedCallAlertTimestamp()) < CommonResources.RECENT_PROBLEM_THRESHOLD
					|| (timeNow - cc.getLastCallSetupFailureAlertTimestamp()) < CommonResources.RECENT_PROBLEM_THRESHOLD
					|| (timeNow - ac.getLastNoServiceAlertTimestamp()) < CommonResources.RECENT_PROBLEM_THRESHOLD
					|| (timeNow - ac.getLastNoDataAlertTimestamp())  < CommonResources.RECENT_PROBLEM_THRESHOLD)) {
				displayRecentProblems = true;
			}

		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

		if (displayRecentProblems) {
			// The back-stack name matches the fragment tag, so pressing back returns to this home
			// screen.
			transaction.addToBackStack("recent_problems");
			RecentProblemsFragment recentProblems = new RecentProblemsFragment();
			transaction.replace(R.id.fragment_container, recentProblems, "recent_problems").commit();
		} else {
			transaction.addToBackStack("report_problem");
			ReportAProblemFragment reportAProblem = new ReportAProblemFragment();
			transaction.replace(R.id.fragment_container, reportAProblem, "report_problem").commit();
		}
	}

	public void openCheckNetworkQuality() {
		((HomeActivity)getActivity()).clearManualLocationOverride();

		if (!checkRegistration()) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		transaction.addToBackStack("check_quality_list");
		CheckNetworkQualityFragment checkQuality = new CheckNetworkQualityFragment();
		transaction.replace(R.id.fragment_container, checkQuality, "check_quality_list").commit();
	}


	public void openMyReportedProblems() {
		((HomeActivity)getActivity()).clearManualLocationOverride();

		if (!checkRegistration()) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		transaction.addToBackStack("my_reported_problems");
		MyReportedProblemsFragment history = new MyReportedProblemsFragment();
		transaction.replace(R.id.fragment_container, history, "my_reported_problems").commit();
	}

	public void openViewReports() {
		if (!checkRegistration()) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		transaction.addToBackStack("view_reports");
		ViewReportsFragment reports = new ViewReportsFragment();
		transaction.replace(R.id.fragment_container, reports, "view_reports").commit();
	}

	public void openSettings(boolean hiddenSettings) {

		Log.e(getClass().getName(), "Open sesame!");

		// When the fragment is detached there is no activity to start from, so nothing happens.
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			// True only from the debug-mode long press; a normal tap passes false.
			intent.putExtra("show_registration_details", hiddenSettings);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Returns true when the fragment has no activity, because then no check can be made. When the
	 * user is not registered, it starts LaunchActivity, stops MccService and finishes the current
	 * activity, in that order, then returns false so callers stop.
	 */
	public boolean checkRegistration() {
		if (getActivity() != null && !RegistrationManager.getInstance(getActivity()).isRegistered()) {
			BralatroTools.log(getClass().getName(), "Not registered, prompting for re-registration!");
			startActivity(new Intent(getActivity(), LaunchActivity.class));
			getActivity().stopService(new Intent(getActivity(), MccService.class));
			getActivity().finish();
			return false;
		}
		return true;
	}
}
