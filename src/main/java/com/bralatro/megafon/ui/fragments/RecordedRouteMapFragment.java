/*
 * Shows one recorded route on a Google map and opens result dialogs when its markers are tapped.
 * onCreateView reads the route uid argument and wires the buttons. onActivityCreated creates the
 * location helper and the child SupportMapFragment, then requests the map; onMapReady configures
 * it and calls initRouteMarkers, which loads the route, adds markers through addRouteMarker and
 * places the camera using getBoundsZoomLevel. A tapped marker's JSON snippet feeds the results
 * dialog, whose report button calls displayReportAProblem; when no usable location is known, that
 * method starts a location search whose callbacks call it again with forceReport true.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.routetracker.RecordedRoutePoint;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;
import com.bralatro.megafon.ui.UITools;

import java.util.Enumeration;

import org.json.JSONObject;

public class RecordedRouteMapFragment extends BoundFragment implements GoogleMap.OnMarkerClickListener, LocationHelperListener, OnMapReadyCallback {
	
	/**
	 * Starts as "" and is replaced by the "uid" argument when arguments exist; getString returns
	 * null if that key is absent.
	 */
	private String mRecordedRouteUid;
	/**
	 * Rebuilt for each created view and cleared by initRouteMarkers; addRouteMarker reads its size
	 * to give the first marker the start icon.
	 */
	private RouteMarkers mRouteMarkers;
    /**
     * Null until onMapReady runs, so zoomMap and addRouteMarker check it first; initRouteMarkers
     * is only called from onMapReady here, after it is set.
     */
    private GoogleMap mMap;
    /**
     * Kept across view recreation so the same child map fragment is reused rather than added
     * again.
     */
    private SupportMapFragment mMapFragment;
    private LocationHelper mLocationHelper;
	/**
	 * Holds the dialog last shown so the close and report button listeners, created before the
	 * dialog exists, can dismiss it.
	 */
	private AlertDialog mSpeedtestResultsDialog;
    
	/**
	 * Used to calculate zoom levels
	 */
	static final int GLOBE_WIDTH = 256; // a constant in Google's map projection
	/**
	 * Upper cap applied in getBoundsZoomLevel before one level is subtracted, so that method never
	 * returns more than 20.
	 */
	static final int ZOOM_MAX = 21;
	
	public RecordedRouteMapFragment() {
		mRouteMarkers = null;
		mRecordedRouteUid = "";
	}
	
	/**
	 * Called to create the content view for this Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle b = getArguments();
		
		if (b != null) {
			// Read here rather than in the constructor because arguments are attached after
			// construction.
			mRecordedRouteUid = b.getString("uid");
			BralatroTools.logInfo(getClass().getName(), "Displaying problem: " + mRecordedRouteUid);
		}
		
    	// Not attached to the container because the fragment manager adds the returned view
    	// itself.
    	ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_recorded_route_map, container, false);
    	UITools.applyTypeface(CommonResources.getNormalTypeface(), root);
    	
        mRouteMarkers = new RouteMarkers();
        mRouteMarkers.setName("Route");

    	// Navigation Bar
    	ImageButton backButton = (ImageButton) root.findViewById(R.id.navigation_bar_back_button);
    	backButton.setVisibility(View.VISIBLE);
    	backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        // Zoom buttons
        root.findViewById(R.id.zoom_plus_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomMap(1);
			}
		});
        root.findViewById(R.id.zoom_minus_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomMap(-1);
			}
		});
    	
    	return root;
	}
	
	/**
	 * Called once all views have been inflated
	 */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the hosting activity to be a BoundFragmentActivity, otherwise a
		// ClassCastException is thrown here.
		mLocationHelper = new LocationHelper((BoundFragmentActivity) getActivity(), this);
		
        // Initialise the mapping service
        try {
        	// A failure is only logged, so inserting the map below is still attempted.
        	MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
        	Log.e(getClass().getName(), e.toString(),e);
        }
        
        // Insert the map
        try {
            // The null check ensures this fragment instance adds at most one child map fragment.
            // The map is requested for each created view, since a view recreated from the back
            // stack gets a new map.
            if (mMapFragment == null) {
            	mMapFragment = SupportMapFragment.newInstance();
                (getChildFragmentManager().beginTransaction()).replace(R.id.mapview, mMapFragment).commit();
            }
            // The map arrives later on onMapReady; no route marker is drawn before then.
            mMapFragment.getMapAsync(this);
        } catch (Exception e) {
        	BralatroTools.logException(this.getClass().getName(), e);
        }
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

		// Rotation, tilt and the compass are off, so the map stays flat and north-up; only panning
		// and pinch zoom remain, plus the layout's own zoom buttons.
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(true);

		// Every marker tap goes to onMarkerClick, which returns true and so takes over the default
		// tap handling.
		mMap.setOnMarkerClickListener(this);

        initRouteMarkers();
    }
	
	public void goBack() {
		// Null when the fragment is not attached, in which case the back action does nothing.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}
	
	/**
	 * Any positive value zooms in one level; zero or a negative value zooms out one level.
	 */
	public void zoomMap(int in_out) {
		if (mMap != null) {
			if (in_out > 0) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
				mMap.animateCamera(cameraUpdate);
			} else {
				CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
				mMap.animateCamera(cameraUpdate);
			}
		}
	}
	
	public void initRouteMarkers() {
		try {
			// Emptied so the start icon rule in addRouteMarker, which tests for size zero, applies
			// again on each run.
			mRouteMarkers.clear();
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			LatLng firstPoint = null;
			// Counts only points that have a location, so it decides between fitting bounds and a
			// single-point zoom.
			int index = 0;
			// If the uid matches no route, nothing is added and index stays 0.
			RecordedRoute route = RecordedRoutes.getInstance(getActivity()).getRecordedRoute(mRecordedRouteUid);
			if (route != null) {
				Enumeration<RecordedRoutePoint> points = route.points();
				while (points.hasMoreElements()) {
					RecordedRoutePoint point = points.nextElement();
					// A point without a fix has no marker and no place in the bounds.
					if (!point.hasLocation()) {
						continue;
					}
					addRouteMarker(point);

					b.include(new LatLng(point.getLatitude(), point.getLongitude()));
					// firstPoint is the first located point, later used as the camera target for
					// the fallback zoom.
					if (index == 0) {
						firstPoint = new LatLng(point.getLatitude(), point.getLongitude());
					}

					index++;
				}
			}
			
			// If it has more than one point, zoom to fit the whole route. Otherwise,
			// zoom to a default zoom around the one point.
			if (index > 1) {
                // Reached with at least two located points, so the builder holds enough points to
                // build.
                LatLngBounds bounds = b.build();
                // The first point, not the centre of the bounds, is the target when the fitted
                // zoom is rejected.
                LatLng centre = new LatLng(firstPoint.latitude, firstPoint.longitude);

				// Work out the number of pixels available in the mapfragement to display the route
				try {
					// If the map view is not measured yet these are 0, the zoom works out as
					// negative infinity, and the code falls back to zoom 17 on the first point; a
					// null view throws and is logged, leaving the camera unmoved.
					int displayWidthPx = mMapFragment.getView().getMeasuredWidth();
					int displayHeightPx = mMapFragment.getView().getMeasuredHeight();

					float zoomLevel = getBoundsZoomLevel(bounds, displayWidthPx, displayHeightPx);
					BralatroTools.log(getClass().getName(), "Bounds ZOOM = " + zoomLevel + " (w=" + displayWidthPx + ",h=" + displayHeightPx + ")");

					// Fitted zooms outside 6 to 17 are replaced by zoom 17 on the first point; for
					// example, several points at one spot give fraction 0, an infinite zoom capped
					// to 21 minus 1 equals 20, which exceeds 17.
					if (zoomLevel < 6 || zoomLevel > 17) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 17));
					} else {
                        // Fits all points with a 50 pixel margin on each side.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					}
				} catch (Exception ex) {
					BralatroTools.logException(getClass().getName(), ex);
				}
			} else {
                // Handles the one-point route at street-level zoom 17.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, 17));
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void addRouteMarker(RecordedRoutePoint routePoint) {
        // Repeats the caller's check so a direct call with an unlocated point adds nothing.
        if (!routePoint.hasLocation()) {
            return;
        }

        // Assign an icon
        int iconResId = R.drawable.route_tracker_route_point;

        // An empty marker set means this is the route's first located point.
        if (mRouteMarkers.size() == 0) {
            iconResId = R.drawable.route_tracker_start_point;
        }

        // Speedtest trigger bit
        if ((routePoint.getTriggerMask() & 0x20) != 0) {
            iconResId = R.drawable.route_tracker_speedtest_point;
        }

        // The marker is recorded in mRouteMarkers even when the map is not ready yet, but it is
        // only drawn when both the options and the map exist.
        MarkerOptions markerOption = mRouteMarkers.addRecordedRoutePoint("point", routePoint, iconResId);
        
        if (markerOption != null && mMap != null) {
            mMap.addMarker(markerOption);
        }
	}
	
	public void displaySignalResultsDialog(long timeMillis, int tech, int signalStrength) {
		// Passing -1 for download, upload and ping hides the speeds section and leaves quality
		// based on signal alone.
		displaySpeedtestResultsDialog(timeMillis, -1, -1, -1, tech, signalStrength, false);
	}
	
	/**
	 * Displays a dialog with the speedtest results and a 'Report A Problem' button.
	 */
	public void displaySpeedtestResultsDialog(long timeMillis, int dlSpeedKbps, int ulSpeedKbps, int pingMillis, int tech, int signalStrength, boolean wlanConnectionDisplayed) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.route_speedtest_results_layout, null);
			UITools.applyTypeface(CommonResources.getNormalTypeface(), dialogLayout);
			
			// A Wi-Fi result shows only the Wi-Fi section; the timestamp, quality and technology
			// parts are skipped, but speeds below can still appear.
			if (wlanConnectionDisplayed) {
				dialogLayout.findViewById(R.id.speedtest_results_wifi_container).setVisibility(View.VISIBLE);
				dialogLayout.findViewById(R.id.speedtest_results_technology_container).setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.speedtest_results_rag_container).setVisibility(View.GONE);
			} else {
				dialogLayout.findViewById(R.id.speedtest_results_wifi_container).setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.speedtest_results_technology_container).setVisibility(View.VISIBLE);

				// Set the timestamp
				TextView dateView = (TextView) dialogLayout.findViewById(R.id.speedtest_results_network_quality_date);
				dateView.setText(CommonResources.utcToWordyTimestamp(timeMillis));

				// Set the RAG image and text
				ImageView ragImageView = (ImageView) dialogLayout.findViewById(R.id.speedtest_results_rag);
				TextView ragTextView = (TextView) dialogLayout.findViewById(R.id.speedtest_results_network_quality);
				// Signal-only quality is the default; when all three speed values are non-negative
				// it is replaced by a quality that also uses the speeds.
				int quality = CommonResources.signalQuality(tech, signalStrength);

				if (dlSpeedKbps >= 0 && ulSpeedKbps >= 0 && pingMillis >= 0) {
					quality = CommonResources.serviceQuality(tech, signalStrength, dlSpeedKbps, ulSpeedKbps);
				}

				// Values 0 to 3 map to poor, moderate, good and perfect; 1 and 2 share the amber
				// image and colour, and any other value leaves the layout's defaults.
				if (quality == 0) {
					ragImageView.setImageResource(R.drawable.speedtest_rag_red);
					ragTextView.setText(R.string.speedtest_poor);
					ragTextView.setTextColor(getResources().getColor(R.color.speedtestRed));
				} else if (quality == 1) {
					ragImageView.setImageResource(R.drawable.speedtest_rag_amber);
					ragTextView.setText(R.string.speedtest_moderate);
					ragTextView.setTextColor(getResources().getColor(R.color.speedtestAmber));
				} else if (quality == 2) {
					ragImageView.setImageResource(R.drawable.speedtest_rag_amber);
					ragTextView.setText(R.string.speedtest_good);
					ragTextView.setTextColor(getResources().getColor(R.color.speedtestAmber));
				} else if (quality == 3) {
					ragImageView.setImageResource(R.drawable.speedtest_rag_green);
					ragTextView.setText(R.string.speedtest_perfect);
					ragTextView.setTextColor(getResources().getColor(R.color.speedtestGreen));
				}
				
				// Signal dB and bars
				int bars = BralatroTools.dbmToSignalBars2g(signalStrength);
				if (tech == TelephonyManager.NETWORK_TYPE_LTE) {
					bars = BralatroTools.dbmToSignalBars4g(signalStrength);
				}
				// A zero reading is raised to one dot; a negative bar count would still fall
				// through to the zero-dot image.
				if (bars == 0) bars = 1;

				int signalBarsRes;
				if (bars == 1) {
					signalBarsRes = R.drawable.speedtest_results_signal_dots_1;
				} else if (bars == 2) {
					signalBarsRes = R.drawable.speedtest_results_signal_dots_2;
				} else if (bars == 3) {
					signalBarsRes = R.drawable.speedtest_results_signal_dots_3;
				} else if (bars == 4) {
					signalBarsRes = R.drawable.speedtest_results_signal_dots_4;
				} else if (bars >= 5) {
					signalBarsRes = R.drawable.speedtest_results_signal_dots_5;
				} else {
					signalBarsRes = R.drawable.speedtest_results_signal_dots_0;
				}

				View technology2gContainer = dialogLayout.findViewById(R.id.speedtest_technology_2g_container);
				View technology3gContainer = dialogLayout.findViewById(R.id.speedtest_technology_3g_container);
				View technology4gContainer = dialogLayout.findViewById(R.id.speedtest_technology_4g_container);
				ImageView technology2gIcon = (ImageView) dialogLayout.findViewById(R.id.speedtest_technology_2g_icon);
				ImageView technology3gIcon = (ImageView) dialogLayout.findViewById(R.id.speedtest_technology_3g_icon);
				ImageView technology4gIcon = (ImageView) dialogLayout.findViewById(R.id.speedtest_technology_4g_icon);
				ImageView technology2gSignal = (ImageView) dialogLayout.findViewById(R.id.speedtest_technology_2g_signal);
				ImageView technology3gSignal = (ImageView) dialogLayout.findViewById(R.id.speedtest_technology_3g_signal);
				ImageView technology4gSignal = (ImageView) dialogLayout.findViewById(R.id.speedtest_technology_4g_signal);
				int disabledColor = getResources().getColor(R.color.speedtestTechnologyDisabled);
				// EDGE and GPRS count as 2G and LTE as 4G; any other technology value is shown as
				// 3G.
				if (tech == TelephonyManager.NETWORK_TYPE_EDGE || tech == TelephonyManager.NETWORK_TYPE_GPRS) {
					// The two technologies not in use are greyed out and given empty signal dots;
					// only the active one gets the computed bars.
					technology3gContainer.setBackgroundColor(disabledColor);
					technology4gContainer.setBackgroundColor(disabledColor);
					technology3gIcon.setImageResource(R.drawable.speedtest_results_3g_disabled_icon);
					technology4gIcon.setImageResource(R.drawable.speedtest_results_4g_disabled_icon);
					technology3gSignal.setImageResource(R.drawable.speedtest_results_signal_dots_0);
					technology4gSignal.setImageResource(R.drawable.speedtest_results_signal_dots_0);
					technology2gSignal.setImageResource(signalBarsRes);
				} else if (tech == TelephonyManager.NETWORK_TYPE_LTE) {
					technology2gContainer.setBackgroundColor(disabledColor);
					technology3gContainer.setBackgroundColor(disabledColor);
					technology2gIcon.setImageResource(R.drawable.speedtest_results_2g_disabled_icon);
					technology3gIcon.setImageResource(R.drawable.speedtest_results_3g_disabled_icon);
					technology2gSignal.setImageResource(R.drawable.speedtest_results_signal_dots_0);
					technology3gSignal.setImageResource(R.drawable.speedtest_results_signal_dots_0);
					technology4gSignal.setImageResource(signalBarsRes);
				} else {
					technology2gContainer.setBackgroundColor(disabledColor);
					technology4gContainer.setBackgroundColor(disabledColor);
					technology2gIcon.setImageResource(R.drawable.speedtest_results_2g_disabled_icon);
					technology4gIcon.setImageResource(R.drawable.speedtest_results_4g_disabled_icon);
					technology2gSignal.setImageResource(R.drawable.speedtest_results_signal_dots_0);
					technology4gSignal.setImageResource(R.drawable.speedtest_results_signal_dots_0);
					technology3gSignal.setImageResource(signalBarsRes);
				}
			}

			// Set the speeds
			if (dlSpeedKbps >= 0 && ulSpeedKbps >= 0 && pingMillis >= 0) {
				dialogLayout.findViewById(R.id.speedtest_results_speeds_container).setVisibility(View.VISIBLE);

				TextView dlSpeedLabel = (TextView) dialogLayout.findViewById(R.id.speedtest_results_dl_speed_label);
				dlSpeedLabel.setText(UITools.formatSpeed(dlSpeedKbps, 1));
				
				TextView ulSpeedLabel = (TextView) dialogLayout.findViewById(R.id.speedtest_results_ul_speed_label);
				ulSpeedLabel.setText(UITools.formatSpeed(ulSpeedKbps, 1));
				
				TextView pingSpeedLabel = (TextView) dialogLayout.findViewById(R.id.speedtest_results_ping_speed_label);
				// The ping is shown as a bare number of milliseconds with no formatting.
				pingSpeedLabel.setText("" + (pingMillis));
			} else {
				dialogLayout.findViewById(R.id.speedtest_results_speeds_container).setVisibility(View.GONE);
			}

			// The close button
			dialogLayout.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSpeedtestResultsDialog != null) {
						mSpeedtestResultsDialog.dismiss();
					}
				}
			});
			
			dialogLayout.findViewById(R.id.report_a_problem_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSpeedtestResultsDialog != null) {
						mSpeedtestResultsDialog.dismiss();
					}
					// Passing false means a report only proceeds at once when the helper already
					// reports a good current location.
					displayReportAProblem(false);
				}
			});
			
			b.setView(dialogLayout);
			b.setCancelable(true);
			
			// Stored before show so the button listeners above can reach it.
			mSpeedtestResultsDialog = b.create();
			mSpeedtestResultsDialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Checks GPS availability and location, then opens either the recent problems screen
	 * (if a problem was recently detected) or the report a problem screen.
	 */
	public void displayReportAProblem(boolean forceReport) {
		// Check if we are capable of getting a GPS location
		if (!mLocationHelper.isGpsAvailable()) {
			// Without GPS capability the user only sees an alert and no location search is
			// started.
			mLocationHelper.displayNoGpsAlert();
			return;
		}
		
		// If we need to report, first check if we have a GPS location, and if not, try 3 times
		if (forceReport || mLocationHelper.isCurrentLocationGood()) {
			// Check for recent DCA, CSF or NS
			boolean recentProblem = false;
			// Needs the hosting BoundFragmentActivity; a null service leaves recentProblem false
			// and goes straight to reporting.
			MccService service = ((BoundFragmentActivity)getActivity()).getService();
			
			if (service != null) {
				long currentTimestamp = BralatroTools.currentTimeMillis();
				AlertCollector alertCollector = service.getAlertCollector();
				CallCollector callCollector = service.getCallCollector();
				
				if ((alertCollector != null) && (callCollector != null)) {
					// The window is 1000*60*10 = 600000 ms, ten minutes; for example a dropped
					// call 5 minutes ago gives 300000 < 600000, so the recent problems screen
					// opens.
					if (((currentTimestamp - callCollector.getLastDroppedCallAlertTimestamp()) < (1000l * 60l * 10l)) ||
						((currentTimestamp - callCollector.getLastCallSetupFailureAlertTimestamp()) < (1000l * 60l * 10l)) ||
						((currentTimestamp - alertCollector.getLastNoServiceAlertTimestamp()) < (1000l * 60l * 10l)) ||
						((currentTimestamp - alertCollector.getLastNoDataAlertTimestamp()) < (1000l * 60l * 10l))) {
						recentProblem = true;
					}
				}
			}
			
			// The enter and exit animations come with the transaction and play in reverse on back
			// navigation.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			
			// A recent alert opens the list of recent problems instead of a fresh report form.
			if (recentProblem) {
				// Recent problem record
				RecentProblemsFragment fragment = new RecentProblemsFragment();
				Bundle b = new Bundle();
				b.putBoolean("hide_spam_fraud", true);
				fragment.setArguments(b);
				ft.addToBackStack("recent_problems");
				// This fragment is removed and the container replaced in one transaction; the back
				// stack entry lets back navigation restore the map.
				ft.remove(this);
				ft.replace(R.id.fragment_container, fragment, "recent_problems").commit();
			} else {
				// Report a problem now
				ReportAProblemFragment fragment = new ReportAProblemFragment();
				Bundle b = new Bundle();
				b.putBoolean("hide_spam_fraud", true);
				fragment.setArguments(b);
				ft.addToBackStack("report_problem");
				ft.remove(this);
				ft.replace(R.id.fragment_container, fragment, "report_problem").commit();
			}
		} else {
			// The search result returns to locationSearchSuccessful or locationSearchTimedOut,
			// which call back into this method with forceReport true.
			mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
		}
	}
	
	/**
	 * Go back
	 */
	@Override
	public boolean onBackKeyPressed() {
		// Always handled here by popping the back stack, and true is returned for every back
		// press.
		goBack();
		return true;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only markers whose snippet holds a JSON object open a dialog; an empty or missing
		// snippet does nothing.
		String snippet = marker.getSnippet();
		if ((snippet != null) && (snippet.length() > 0)) {
			try {
				JSONObject jsonObject = new JSONObject(snippet);
				
				// A speedtest snippet also needs tech, signal and wifi_connected; if any is
				// missing, getInt or getBoolean throws and the exception is only logged.
				if (jsonObject.has("time") && jsonObject.has("dl") && jsonObject.has("ul") && jsonObject.has("ping")) {
					displaySpeedtestResultsDialog(jsonObject.getLong("time"),
												  jsonObject.getInt("dl"),
												  jsonObject.getInt("ul"),
												  jsonObject.getInt("ping"),
												  jsonObject.getInt("tech"),
												  jsonObject.getInt("signal"),
												  jsonObject.getBoolean("wifi_connected"));
				} else if (jsonObject.has("time") && jsonObject.has("signal") && jsonObject.has("tech")) {
					// Snippets without speed values but with time, signal and tech open the
					// signal-only dialog.
					displaySignalResultsDialog(jsonObject.getLong("time"),
											   jsonObject.getInt("tech"),
											   jsonObject.getInt("signal"));
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		// Returning true consumes the tap, so the map neither centres on the marker nor opens its
		// default info window.
		return true;
	}

	/**
	 * Called once a valid location is found
	 */
	@Override
	public void locationSearchSuccessful(LocationHelper locationHelper, Location location) {
		// forceReport true skips the location quality check, since a fix has just been found.
		displayReportAProblem(true);
	}

	/**
	 * Called when no location was found; falls back to CID/LAC if available
	 */
	@Override
	public void locationSearchTimedOut(LocationHelper locationHelper) {
		try {
			// Check if we have a last-known CID/LAC
			MccService service = getService();
			if (service != null) {
				if (service.getCurrentState().hasCidLac()) {
					displayReportAProblem(true);
				} else {
					mLocationHelper.displayNoLocationAlert();
				}
			} else {
				mLocationHelper.displayNoLocationAlert();
			}
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Calculates the zoom level needed to fit the bounds into a map of the given size in pixels
	 */
	public static float getBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
		// Takes the corners from the bounds and delegates to the overload below.
		return getBoundsZoomLevel(bounds.northeast, bounds.southwest, mapWidthPx, mapHeightPx);
	}
	
	/**
	 * Solves for the zoom at which the bounds fill the map, per axis in Web Mercator; for example,
	 * 1 degree of longitude on a 1080 px wide map gives log2(1080 / 256 / (1/360)) ≈ 10.57, and
	 * the smaller axis result wins.
	 */
	public static float getBoundsZoomLevel(LatLng northeast, LatLng southwest, int mapWidthPx, int mapHeightPx) {
		// NE = Lat1, Lng1
		// SW = Lat2, Lng2
	    double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;

	    // Longitude difference wraps across the 180 meridian; NE at -170 and SW at 170 give -340 +
	    // 360 = 20 degrees, a fraction of 0.0556.
	    double lngDiff = northeast.longitude - southwest.longitude;
	    double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
	    
	    double latZoom = zoom(mapHeightPx, GLOBE_WIDTH, latFraction);
	    double lngZoom = zoom(mapWidthPx, GLOBE_WIDTH, lngFraction);

	    // The smaller of the two axis zooms is used so both fit, capped at ZOOM_MAX, then lowered
	    // by one level.
	    return (float) (Math.min(Math.min(latZoom, lngZoom), ZOOM_MAX) - 1);
	}
	
	/**
	 * Returns half the Mercator y value of a latitude, clamped to ±π before halving; latitude 0
	 * gives 0, and latitude 90 divides by zero, giving infinity, which the clamp turns into π/2.
	 */
	private static double latRad(double lat) {
	    double sin = Math.sin(lat * Math.PI / 180);
	    double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
	    return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	/**
	 * At zoom z the world spans worldPx·2^z pixels, so solving worldPx·2^z·fraction = mapPx gives
	 * z = log2(mapPx / worldPx / fraction); a zero fraction yields infinity.
	 */
	private static double zoom(double mapPx, double worldPx, double fraction) {
	    return Math.log(mapPx / worldPx / fraction) / Math.log(2);
	}
}
