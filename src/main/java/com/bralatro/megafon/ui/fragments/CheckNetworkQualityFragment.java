/*
 * Presents three entry points, the coverage map, the speed test and route recording, and gates
 * each one behind checks on location services or GPS, on the data connection and, for the speed
 * test, on Wi-Fi. When an action needs a location that is not yet available, it starts a search
 * through LocationHelper and records in mLocationSearchSection which action asked. The listener
 * callback locationSearchSuccessful then re-enters that action with searchedForLocation set to
 * true. An action whose checks pass replaces the current screen with a new fragment on the back
 * stack, and goBack pops it again. mLocationHelper is created in onActivityCreated, and every
 * click path uses it.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;
import com.bralatro.megafon.ui.UITools;

public class CheckNetworkQualityFragment extends BoundFragment implements LocationHelperListener
{
	private LocationHelper mLocationHelper;

	/**
	 * Written just before a search starts and read only in locationSearchSuccessful. It is never
	 * reset, so -1 means no search has been started yet, and every later success repeats the most
	 * recently requested action.
	 */
	private int mLocationSearchSection = -1; // 0 = coverage check, 1 = route tracker

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_check_network_quality_advanced, container, false);

		Typeface typeface = CommonResources.getNormalTypeface();
		UITools.applyTypeface(typeface, view);
		
		View coverageChecker = view.findViewById(R.id.coverage_checker_layout);
		coverageChecker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCoverageMap(false);				
			}
		});
		
		View checkNetworkQuality = view.findViewById(R.id.check_network_quality_layout);
		checkNetworkQuality.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing true makes openSpeedtest warn first when Wi-Fi is connected.
				openSpeedtest(true);				
			}
		});

		View recordNetworkQuality = view.findViewById(R.id.record_network_quality_layout);
		// Forced visible here, whatever the layout's own setting is.
		recordNetworkQuality.setVisibility(View.VISIBLE);
		recordNetworkQuality.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// False, so the current-location quality check runs before recording starts.
				openRecordRouteSurvey(false);
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// The click handlers from onCreateView dereference this helper, and the activity is
		// created before the fragment resumes, so the helper exists by the time a row can be
		// tapped. It also registers this fragment to receive search results.
		mLocationHelper = new LocationHelper((BoundFragmentActivity)getActivity(), this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The navigation bar belongs to the activity, not to this layout, so it is reset on every
		// resume: the logo and settings button are hidden, and the title and back button are
		// shown.
		try {		
			((ImageView) getActivity().findViewById(R.id.navigation_bar_logo)).setVisibility(View.GONE);		
			TextView navTitle = ((TextView) getActivity().findViewById(R.id.navigation_bar_title));
			navTitle.setVisibility(View.VISIBLE);
			navTitle.setText(R.string.check_network_quality_title);
			ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
			backButton.setVisibility(View.VISIBLE);
			((ImageButton) getActivity().findViewById(R.id.navigation_bar_settings_button)).setVisibility(View.GONE);
			
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		} 
		catch (Exception e)	{ } // this is all just GUI, not that important
	}
	
	public void goBack()
	{
		// getFragmentManager returns null once the fragment is detached, and in that case the pop
		// is skipped.
		FragmentManager fm = this.getFragmentManager();
		if (fm != null)
		{
			fm.popBackStack();
		}
	}
	
	public void openCoverageMap(boolean searchedForLocation)
	{		
		// The checks run in order: services, then data, then a fix. Only the first failing check
		// shows its prompt, and nothing else happens.
		if (!mLocationHelper.isLocationServiceAvailable())
		{
			mLocationHelper.displayNoLocationServicesAlert();
		}
		else if (!mLocationHelper.hasDataConnection())
		{
			mLocationHelper.displayNoDataConnectionPrompt();
		}
		else if (searchedForLocation || mLocationHelper.hasLocation())
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	    	fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);		 
            // This back-stack entry lets goBack in the map fragment return here with the pop
            // animations.
            fragmentTransaction.addToBackStack("coverage_map");
            fragmentTransaction.replace(R.id.global_fragment_container, 
            							new CoverageCheckerMapFragment(), 
            							"coverage_map");
            fragmentTransaction.commit();
		}
		else // location could not be found, search for it
		{
			// Remembered so that locationSearchSuccessful reopens the coverage map once a fix
			// arrives.
			mLocationSearchSection = 0;
			mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
		}
	}
	
	public void openSpeedtest(boolean checkWifi)
	{
		if (!mLocationHelper.hasDataConnection())
		{
			mLocationHelper.displayNoDataConnectionPrompt();
		}
		else if (checkWifi && BralatroNetworkTools.isWifiConnected(getActivity()))
		{
			AlertDialog.Builder alert = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.speedtest_wifi_warning_title, R.string.speedtest_wifi_warning_text);
			// Not cancelable, so the user must choose either OK or Wi-Fi settings.
			alert.setCancelable(false);
					
			alert.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener()
			{			
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					openSpeedtest(false);					
				}
			});
			
			alert.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Opens the system Wi-Fi settings and leaves the speed test unopened; tapping
					// the row again repeats every check.
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));	
				}
			});
			
			alert.create().show();
		}
		else
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	    	fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);		 
            fragmentTransaction.addToBackStack("speedtest");
            // Unlike the other two screens, this one goes into fragment_container rather than
            // global_fragment_container.
            fragmentTransaction.replace(R.id.fragment_container, 
            							new SpeedTestTypeFragment(), 
            							"speedtest");
            fragmentTransaction.commit();	
		}		
	}

	public void openRecordRouteSurvey(boolean searchedForLocation)
	{
		// Route recording needs GPS specifically rather than any location service. It also needs a
		// current location that passes isCurrentLocationGood, not merely any location.
		if (!mLocationHelper.isGpsAvailable())
		{
			mLocationHelper.displayNoGpsAlert();
		}
		else if (!mLocationHelper.hasDataConnection())
		{
			mLocationHelper.displayNoDataConnectionPrompt();
		}
		else if (searchedForLocation || mLocationHelper.isCurrentLocationGood())
		{
			MccService service = getService();

			if (service != null)
			{
				RouteTrackerManager rtm = service.getRouteTrackerManager();
				rtm.setAddSpeedtestsAsMarkedEvents(true);

				// Any running recording is stopped first, so each entry into this screen begins a
				// fresh route. The second isRecording check means no new recording starts if the
				// stop has not taken effect.
				if (rtm.isRecording())
				{
					rtm.stopRecording();
				}

				if (!rtm.isRecording())
				{
					RouteTrackerSetup setup = new RouteTrackerSetup(1, 10000L, 60000L, 15000L, 33L);
					rtm.startRecording("route", setup, "", CommonResources.MAXIMUM_ROUTE_DURATION, true);
				}
			}

			// Navigation happens even when the service is not bound, and in that case the map
			// opens without a new recording.
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			fragmentTransaction.addToBackStack("record_route_survey");
			fragmentTransaction.replace(R.id.global_fragment_container,
					new RouteSurveyMapFragment(),
					"record_route_survey");
			fragmentTransaction.commit();
		}
		else // location could not be found, search for it
		{
			// Remembered so that a successful search continues into route recording.
			mLocationSearchSection = 1;
			mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
		}
	}
	
	@Override
	public void locationSearchSuccessful(LocationHelper lh, Location location) 
	{
		// continue with what just searched for
		if (mLocationSearchSection == 0) 
		{
			openCoverageMap(true);
		}
		else if (mLocationSearchSection == 1)
		{
			openRecordRouteSurvey(true);
		}
	}

	@Override
	public void locationSearchTimedOut(LocationHelper lh) 
	{
		// A timeout only informs the user: mLocationSearchSection keeps its value and nothing is
		// opened.
		mLocationHelper.displayNoLocationAlert();
	}
}
