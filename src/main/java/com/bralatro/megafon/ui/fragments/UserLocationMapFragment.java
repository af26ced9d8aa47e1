package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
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

/**
 * Map screen where the user checks or overrides their position and then sends a problem report.
 */
public class UserLocationMapFragment extends BoundFragment implements LocationHelperListener, OnMapReadyCallback {
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap = null;
	private LocationHelper mLocationHelper;
	/**
	 * -999 in both fields means "no proposed point". It lies outside the latitude range of -90 to
	 * 90, so a real tap can never produce it.
	 */
	private double mTempLat = -999;
	private double mTempLon = -999;
	private boolean mPopupDisplayed = false;
    private Location mLocation = null;
    private String mRepeatedProblemUid = null;
    private int mProblemType = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Initialise the LocationHelper
		mLocationHelper = new LocationHelper((BoundFragmentActivity)getActivity(), this);

		// A failure here is only logged; creating the map below is still attempted.
		try {
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}

		try {
			// The null check keeps a repeat call on this instance from adding a second map
			// fragment. The map itself arrives later in onMapReady.
			if (mMapFragment == null) {
				mMapFragment = SupportMapFragment.newInstance();
				getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
				mMapFragment.getMapAsync(this);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // "problem_type" defaults to 0. "problem_repeated_uid" may be absent, and then no REPEATED
        // tag is added to the report.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mProblemType = bundle.getInt("problem_type", 0);
            mRepeatedProblemUid = bundle.getString("problem_repeated_uid");
        }
		
		// Inflate the view
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_user_location_map, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), rootView);
		
		// Back button listener
		ImageButton backButton = (ImageButton)rootView.findViewById(R.id.navigation_bar_back_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		// Zoom plus button listener
		rootView.findViewById(R.id.zoom_plus_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomMap(1);
			}
		});
		
		// Zoom minus button listener
		rootView.findViewById(R.id.zoom_minus_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomMap(-1);
			}
		});
		
		// Re-centre my location button listener
		rootView.findViewById(R.id.my_location_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
                    refreshUserLocation(true, true);
                } catch (Exception e) {}
			}
		});
		
		// Send report button listener
		rootView.findViewById(R.id.send_report_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReport(mProblemType, mRepeatedProblemUid);
			}
		});
		
		// Return the completely inflated view
		return rootView;
	}
	
	/**
	 * Sets up the map according to our requirements
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// mMap stays null until this point. Every map call in this class checks for null, so zoom
		// or refresh before the map loads does nothing.
		mMap = googleMap;
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);	
		mMap.getUiSettings().setZoomGesturesEnabled(true);
		// A tap only proposes a new position. It is applied only after the user confirms in the
		// dialog.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				displayLocationChangePrompt(point.latitude, point.longitude);
			}
			
		});
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A "location" argument gives an initial marker without waiting for a broadcast. The
			// camera jumps rather than animates.
			Location loc = (Location)bundle.getParcelable("location");
			if (loc != null) {
                mLocation = loc;
				refreshUserLocation(true, false);
			}
		}
	}

	/**
	 * Closes the fragment, returning the user to the screen they were on before this fragment was opened
     */
	public void goBack() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}

	/**
	 * Zooms the map view in or out (according to the direction specified).
	 * 
	 * @param direction - specify positive integers to zoom in, negative integers to zoom out.
	 */
	public void zoomMap(int direction) {
		if (mMap != null) {
			// Zero is treated as zoom out.
			if (direction > 0) {
				// Zoom in
				CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
				mMap.animateCamera(cameraUpdate);
			} else {
				// Zoom out
				CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
				mMap.animateCamera(cameraUpdate);
			}			
		}
	}

	/**
	 * Displays a popup prompt that asks whether the user is sure they want to change their location to the specified one.
	 */
	public void displayLocationChangePrompt(final double lat, final double lon) {
		// This just stores our position in a class-level variable  
		mTempLat = lat;
		mTempLon = lon;
		
		// Add a temporary marker on the map so the user can see their proposed new position
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_map_marker2));
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(new LatLng(mTempLat, mTempLon));	
		// The map is not cleared here, so repeated taps leave several tentative markers until the
		// next refresh clears them.
		if (mMap != null) {
			mMap.addMarker(markerOptions);
		}
		
		// Display popup
		AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.location_override_title, R.string.location_override_text);
		// The dialog cannot be dismissed, so one of the two buttons always runs and resets the
		// proposed point.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The reset must come before the refresh; otherwise refreshUserLocation would
				// redraw the proposed marker again.
				mTempLat = mTempLon = -999;
				((HomeActivity)getActivity()).setManualLocationOverride(lat, lon);
				refreshUserLocation(true, true);
			}
		});
		builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mTempLat = mTempLon = -999;
				// On cancel the map is cleared and the current marker redrawn without recentring,
				// which removes the tentative marker.
				refreshUserLocation(false, true);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Updates the marker representing the user's location, plus any proposed new location marker.
	 * 
	 * @param recenterMap - true if you wish to recentre the map on the user's new position.
	 * @param animateMap - true if you wish the re-centring (if requested) to be animated.
	 */
	public void refreshUserLocation(boolean recenterMap, boolean animateMap) {

		// Is there a manual location override in place?
		if (((HomeActivity)getActivity()).getManualLocationOverride() != null) {
			// Use this instead of actual device location
			Location loc = ((HomeActivity)getActivity()).getManualLocationOverride();
            // A manual override always takes priority over device fixes. It uses the same icon as
            // a proposed point.
            mLocation = loc;
			
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_map_marker2));	
			markerOptions.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
			markerOptions.anchor(0.5f, 0.5f);
			if (mMap != null) {
				// clear() removes every marker, proposed ones included, which is why the proposed
				// marker is re-added at the end.
				mMap.clear();
				mMap.addMarker(markerOptions);
				if (recenterMap) {
					if (animateMap) {
						// Recentring always uses a fixed zoom level of 17.
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 17));						
					} else {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 17));						
					}
				}
			}
				
		} else {
			// Use real location from device
			
			if (mLocation != null) {
            
				// With no override and no fix yet, the map is left untouched, not cleared.
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_map_marker));	
				markerOptions.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
				markerOptions.anchor(0.5f, 0.5f);
				if (mMap != null) {
					mMap.clear();
					mMap.addMarker(markerOptions);
					if (recenterMap) {
						if (animateMap) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 17));						
						} else {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 17));						
						}
					}
				}
				
			}
			
		}
		
		// Add proposed new location marker (if necessary)
		if (mTempLat != -999 && mTempLon != -999) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_map_marker2));	
			markerOptions.position(new LatLng(mTempLat, mTempLon));
			markerOptions.anchor(0.5f, 0.5f);
			if (mMap != null) {
				mMap.addMarker(markerOptions);    	
			}
		}
		
	}	
	
	/**
	 * Called by LocationHelper when it gets a subsequent location update
	 */
	@Override
	public void locationSearchSuccessful(LocationHelper helper, Location loc) {
	}
	
	/**
	 * Called by LocationHelper when it fails to get a subsequent location update
	 */
	@Override
	public void locationSearchTimedOut(LocationHelper helper) {
	}

	/**
	 * Registers the update receiver and displays a popup with instructions for the user.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try {
			// This action string must match the one tested in onReceive.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION"));
		} catch (Exception e) {}

		// Display the instructions unless the popup has already been shown
		if (!mPopupDisplayed) {
			mLocationHelper.displayUserLocationInstructionsAlert(null);
			mPopupDisplayed = true;
		}
	}
	
	/**
	 * Unregisters the update receiver
	 */
	@Override
	public void onStop() {
		super.onStop();

		try {
			// Paired with the registration in onStart. An exception, such as a receiver that was
			// never registered, is ignored.
			if (mUpdateReceiver != null) LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
		} catch (Exception e) {}
	}
	
	/**
	 * Receives the fix location details from the BroadcastManager
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {	
				if (intent.getAction().equals("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION")) {

					try {
						Location location = intent.getParcelableExtra("location");
                        // Every broadcast fix updates mLocation. The map is redrawn only while no
                        // override is active, and never recentred.
                        mLocation = location;
					} catch (Exception e) {}
					
					if (((HomeActivity)getActivity()).getManualLocationOverride() == null) {
						refreshUserLocation(false, true);
					}
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	};

    public void sendReport(int problemType, String repeatedProblemUid) {
        try {
            // Data problems (types 6 and 2) can't be reported while on Wi-Fi
            if (BralatroNetworkTools.isWifiConnected(getActivity()) && (problemType == 6 || problemType == 2)) {
                AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.error_disable_wifi_for_data_problems_title, R.string.error_disable_wifi_for_data_problems_text);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.command_ok, null);
                builder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {

                BoundFragmentActivity bfa = (BoundFragmentActivity)getActivity();
                MccService service = getService();

                DataCollection dc = service.getCurrentStateSnapshot();
                dc.setEventType(3, problemType);

                // If we have done a manual location override then ensure we use this location reference instead
                android.location.Location overrideLocation = ((HomeActivity)getActivity()).getManualLocationOverride();
                if (overrideLocation != null) {
                    // The report takes the override position instead of the snapshot's own
                    // location.
                    dc.setLocation(overrideLocation, true);

                    // Mark this as a network provider since the user can't select their own location otherwise
                    // (and the location point will otherwise look 'odd' on the map)
                    overrideLocation.setProvider(LocationManager.NETWORK_PROVIDER);
                    dc.setLocation(overrideLocation, true);
                }

                if (repeatedProblemUid != null) {
                    // The tag has the form "*REPEATED,<uid>*" and is set before the event is
                    // queued.
                    dc.setMessage("*REPEATED," + repeatedProblemUid + "*");
                }

                EventQueue eventQueue = EventQueue.getInstance(bfa);
                eventQueue.add(bfa, dc);
                eventQueue.saveQueue(bfa);

                // The message is removed only after the queue has been saved. ReportedProblems and
                // the private file get the event without it.
                dc.remove("message");

                ReportedProblems reportedProblems = ReportedProblems.getInstance(bfa);
                if (reportedProblems.add(dc))
                    reportedProblems.saveReportedProblems(bfa);

                try {
                    // One file per report UID, so saving twice for the same UID writes to the same
                    // file name. A save failure is ignored and sending still goes ahead.
                    String saveFileName = "problem_" + CommonResources.md5Hash(dc.getUid());
                    BralatroTools.log(getClass().getName(), "Saving DataCollection to " + saveFileName);
                    FileTools.saveObjectToPrivateFile(bfa, saveFileName, dc, true);
                } catch (Exception e) {}

                // Called after the event has been queued and saved.
                service.sendData();

                final AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_tick_icon, R.string.report_a_problem_message_sent_text, 0);
                builder.setCancelable(false);
                final AlertDialog alert = builder.create();
                alert.show();

                // After 1500 ms the confirmation is dismissed and the user is taken back past the
                // reporting screens.
                dismissLater(alert, 1500, this::goBackHome);

            }
        } catch (Exception e) {
            // Any failure is only logged; the user sees no confirmation and stays on this screen.
            Log.e(getClass().getName(), e.toString(), e);
        }
    }

    public void goBackHome() {
        FragmentManager fm = getFragmentManager();
        // popBackStackImmediate returns false when the named entry is not on the stack. In that
        // case the flow is unwound back through "report_problem" instead.
        if (!fm.popBackStackImmediate("recent_problems", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            fm.popBackStackImmediate("report_problem", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
