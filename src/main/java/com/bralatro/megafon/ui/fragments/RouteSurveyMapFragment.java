/*
 * Shows a route survey on a map while the route tracker of the bound service records it, and lets
 * the user pause, continue, save or discard the route. Local broadcasts from the tracker add route
 * point markers and move the user location marker. A 200 ms timer refreshes the elapsed time and
 * the seek bar's secondary progress. The seek bar sets the route's maximum duration as a
 * percentage of one hour. The map is created asynchronously in onActivityCreated, and only once
 * onMapReady has run are markers drawn and the existing route points redrawn. Tapping a marker
 * parses its JSON snippet into a result dialog, which can lead on to problem reporting, and
 * onPause always pauses recording.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;
import com.bralatro.megafon.ui.seekbar.VerticalSeekBar;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The fragment is its own marker click listener, seek bar listener and map ready callback, so all
 * three callbacks work on the same fields below.
 */
public class RouteSurveyMapFragment extends BoundFragment implements GoogleMap.OnMarkerClickListener, VerticalSeekBar.OnSeekBarChangeListener, OnMapReadyCallback
{
    // Google Map
    private GoogleMap mMap = null;
    /**
     * Set once in onActivityCreated; while it is non-null a second child map fragment is not
     * created for the same fragment instance.
     */
    private SupportMapFragment mMapFragment = null;
    /**
     * The one marker for the user's position; each location update removes it and adds a new one,
     * so at most one is on the map.
     */
    private Marker mUserLocationMarker = null;
    /**
     * Loaded from a drawable on the first location update and then reused for every later user
     * marker.
     */
    private BitmapDescriptor mUserLocationMarkerDrawable = null;
    /**
     * Bookkeeping for the route point markers; its size() decides whether the next point gets the
     * start icon, and initRouteMarkers clears and refills it.
     */
    private RouteMarkers mRouteMarkers = null;

    // View Layouts
    private ViewGroup mRecordingControlsLayout = null;
    /**
     * Holds the save, discard and continue buttons; it is shown when recording is paused or
     * stopped, and the recording layout is then hidden.
     */
    private ViewGroup mFinishedControlsLayout = null;

    // Route Status
    private TextView mElapsedTimeTextView = null;
    /**
     * Its progress (0 to 100 in this code) is the route's maximum duration as a percentage of one
     * hour, and its secondary progress is the elapsed time on the same scale.
     */
    private VerticalSeekBar mSeekbar;
    /**
     * Thumb used while the user is not dragging the seek bar.
     */
    private BitmapDrawable mSeekBarThumb;
    /**
     * Background bitmap onto which the minutes are drawn while the thumb is being dragged.
     */
    private Bitmap mSeekBarThumbMovingBase;
    /**
     * 24 dp paint for the minute number drawn on the moving thumb.
     */
    private Paint mSeekBarThumbMovingPaint;
    /**
     * 12 dp paint for the minute label drawn under the number.
     */
    private Paint mSeekBarThumbMovingMinutePaint;

    // Timers
    private Timer mAnimTimer;

    // Results Dialog
    private AlertDialog mSpeedtestResultsDialog;
    /**
     * Shown while the route is being saved on a background thread, and dismissed in
     * displayRouteSavedDialog.
     */
    private AlertDialog mSaveProgressDialog;

    /**
     * Copy of the last user location; addRouteMarker uses it to redraw the user marker without
     * asking the service again.
     */
    private Location mLocation = null;
    /**
     * Route returned by the last stopRecording call; the save thread reads it, so it must be set
     * before that thread starts.
     */
    private Route mRoute = null;

    /**
     * Ensures the camera zooms to level 17 only on the first moving update after the view is
     * created; onDestroyView resets it.
     */
    private boolean mInitialUserLocationSet = false;


    /**
     * Registered in onResume and unregistered in onDestroyView; handles the four tracker actions
     * listed there.
     */
    private BroadcastReceiver mRouteTrackerBroadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Any exception in handling, such as a missing "point" extra, is swallowed so one bad
            // broadcast cannot crash the fragment.
            try
            {
                String action = intent.getAction();

                if (action.equals("com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED")
                        || action.equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED"))
                {
                    // Both a new point and a finished speed test are drawn the same way;
                    // addRouteMarker picks the speed test icon from the point's trigger bits.
                    RoutePoint routePoint = (RoutePoint) intent.getExtras().get("point");
                    addRouteMarker(routePoint);

                }
                else if (action.equals("com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED"))
                {
                    // When paused, only the marker moves and the camera stays where the user left
                    // it; when recording, the camera animates to follow the user.
                    if (isRoutePaused())
                    {
                        updateUserLocation(false, false);
                    }
                    else
                    {
                        updateUserLocation(true, true);
                    }

                }
                else if (action.equals("com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY"))
                {
                    // An automatic finish is treated as a pause, so the user still gets the save,
                    // discard and continue controls.
                    pauseRouteRecording();
                }
            }
            catch (Exception e) {}
        }
    };

    /**
     * Builds the view, prepares the seek bar thumb images and paints, and wires every button; the
     * map itself is created later in onActivityCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup mainviewlayout = (ViewGroup) inflater.inflate(R.layout.fragment_route_survey_map,
                                                                container, false);

        UITools.applyTypeface(CommonResources.getNormalTypeface(), mainviewlayout);

        // Bitmaps are decoded once here so onProgressChanged, which runs on every seek bar move,
        // does not decode them again.
        mSeekBarThumb = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.duration_seekbar_progress_thumb2));
        mSeekBarThumbMovingBase = BitmapFactory.decodeResource(getResources(), R.drawable.duration_seekbar_progress_thumb_moving2);

        mSeekBarThumbMovingPaint = new Paint();
        mSeekBarThumbMovingPaint.setStyle(Paint.Style.FILL);
        mSeekBarThumbMovingPaint.setColor(getResources().getColor(R.color.altText));
        mSeekBarThumbMovingPaint.setAntiAlias(true);
        mSeekBarThumbMovingPaint.setTextAlign(Paint.Align.LEFT);
        mSeekBarThumbMovingPaint.setTextSize(UITools.dp2px(getResources(), 24));
        mSeekBarThumbMovingPaint.setTypeface(CommonResources.getNormalTypeface());

        mSeekBarThumbMovingMinutePaint = new Paint();
        mSeekBarThumbMovingMinutePaint.setStyle(Paint.Style.FILL);
        mSeekBarThumbMovingMinutePaint.setColor(getResources().getColor(R.color.altText));
        mSeekBarThumbMovingMinutePaint.setAntiAlias(true);
        mSeekBarThumbMovingMinutePaint.setTextAlign(Paint.Align.LEFT);
        mSeekBarThumbMovingMinutePaint.setTextSize(UITools.dp2px(getResources(), 12));
        mSeekBarThumbMovingMinutePaint.setTypeface(CommonResources.getNormalTypeface());

        // A new marker set per view, filled from the current route when the map becomes ready.
        mRouteMarkers = new RouteMarkers();
        mRouteMarkers.setName("Route");


        ImageButton backButton = (ImageButton) mainviewlayout.findViewById(R.id.navigation_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                goBack();
            }
        });

        // The stop button pauses rather than stops, so the route can still be continued, saved or
        // discarded from the finished controls.
        mainviewlayout.findViewById(R.id.stop_test_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                pauseRouteRecording();
            }
        });

        // Shows a notice and discards the route 1.5 s later; there is no confirmation step.
        mainviewlayout.findViewById(R.id.discard_survey_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                displayRouteDiscardedDialog();
            }
        });

        // Stops recording and saves the route; see saveRoute.
        mainviewlayout.findViewById(R.id.save_survey_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveRoute();
            }
        });

        mainviewlayout.findViewById(R.id.continue_survey_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                resumeRouteRecording();
            }
        });

        mainviewlayout.findViewById(R.id.zoom_plus_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                zoomMap(1);
            }
        });

        mainviewlayout.findViewById(R.id.zoom_minus_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                zoomMap(-1);
            }
        });

        // The recording layout starts visible; onActivityCreated swaps the two layouts if the
        // tracker is already paused.
        mRecordingControlsLayout = (ViewGroup) mainviewlayout.findViewById(R.id.controls_route_recording_layout);
        mRecordingControlsLayout.setVisibility(View.VISIBLE);

        mFinishedControlsLayout = (ViewGroup) mainviewlayout.findViewById(R.id.controls_route_finished_layout);
        mFinishedControlsLayout.setVisibility(View.GONE);

        mElapsedTimeTextView = (TextView) mainviewlayout.findViewById(R.id.route_elapsed_time_label);

        mSeekbar = (VerticalSeekBar) mainviewlayout.findViewById(R.id.progress_seekbar);
        mSeekbar.setOnSeekBarChangeListener(this);
        // Starts at 100, which is one hour, matching the onProgressChanged scale.
        mSeekbar.setProgress(100);
        // Called directly with fromUser false so the thumb image and minute text are set up at
        // creation; mMovingThumb is false here, so the static thumb is used.
        onProgressChanged(mSeekbar, 100, false);

        return mainviewlayout;
    }

    /**
     * Creates the map fragment and sets the control layouts to match the tracker's current paused
     * state.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // A failure here is only logged; map creation below is still attempted.
            MapsInitializer.initialize(getActivity());
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), e.toString(), e);
        }

        try
        {
            // Get the Map View
            if (mMapFragment == null)
            {
                mMapFragment = SupportMapFragment.newInstance();
                // The map lives in a child fragment placed in R.id.mapview, and getMapAsync later
                // calls onMapReady on this fragment.
                getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();

                mMapFragment.getMapAsync(this);
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }

        // Covers coming back to a route that was already paused, for example by onPause, by
        // showing the finished controls at once.
        if (isRoutePaused())
        {
            Log.i(getClass().getName(), "route tracker paused");

            mRecordingControlsLayout.setVisibility(View.INVISIBLE);
            mFinishedControlsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            Log.i(getClass().getName(), "route tracker not paused");
        }
    }

    /**
     * Stores the map, locks rotation and tilt, keeps scroll and zoom gestures, then jumps to the
     * user's location and redraws the route points.
     */
    public void onMapReady(GoogleMap map)
    {
        mMap = map;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.getUiSettings().setCompassEnabled(false);

        mMap.getUiSettings().setRotateGesturesEnabled(false);

        mMap.getUiSettings().setScrollGesturesEnabled(true);

        mMap.getUiSettings().setTiltGesturesEnabled(false);

        mMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.getUiSettings().setZoomGesturesEnabled(true);

        mMap.setOnMarkerClickListener(this);

        // No animation and moveTo true, so the first call zooms straight to level 17 at the user's
        // position.
        updateUserLocation(false, true);

        // Runs after mMap is set, so each re-added point is also placed on the map.
        initRouteMarkers();
    }

    /**
     * With a paused route, pausing again keeps the finished controls on screen instead of leaving;
     * while recording, the user is asked whether to discard.
     */
    public void goBack()
    {
        if (isRoutePaused())
        {
            pauseRouteRecording();
        }
        else
        {
            displayDiscardRecordingPrompt();
        }
    }

    /**
     * Resetting the flag makes the next created view zoom to the user again; the receiver is
     * unregistered because it updates this view.
     */
    public void onDestroyView()
    {
        super.onDestroyView();

        mInitialUserLocationSet = false;

        try
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRouteTrackerBroadcastReceiver);
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
    }

    /**
     * Leaving the screen always pauses recording, releases keep-screen-on and stops the refresh
     * timer.
     */
    public void onPause()
    {
        super.onPause();

        try
        {
            pauseRouteRecording();

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mAnimTimer != null)
            {
                mAnimTimer.cancel();
            }
        }
        catch (Exception e)
        {
			/* Do nothing */
        }

    }

    /**
     * Re-registers the receiver for the four tracker actions, keeps the screen on, and restarts
     * the 200 ms refresh timer.
     */
    public void onResume()
    {
        super.onResume();


        try
        {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            // The view may outlive a pause, so the registration of an earlier resume is removed
            // first and each broadcast is handled once.
            localBroadcastManager.unregisterReceiver(mRouteTrackerBroadcastReceiver);

            // Each action gets its own filter on the same receiver, so a broadcast matches exactly
            // one registration.
            IntentFilter routeTrackerUpdateFilter = new IntentFilter("com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED");
            localBroadcastManager.registerReceiver(mRouteTrackerBroadcastReceiver, routeTrackerUpdateFilter);

            routeTrackerUpdateFilter = new IntentFilter("com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED");
            localBroadcastManager.registerReceiver(mRouteTrackerBroadcastReceiver, routeTrackerUpdateFilter);

            routeTrackerUpdateFilter = new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED");
            localBroadcastManager.registerReceiver(mRouteTrackerBroadcastReceiver, routeTrackerUpdateFilter);

            routeTrackerUpdateFilter = new IntentFilter("com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY");
            localBroadcastManager.registerReceiver(mRouteTrackerBroadcastReceiver, routeTrackerUpdateFilter);
        }
        catch (Exception e)
        {
			/* Do nothing */
        }

        try
        {
            // Keeps the screen on while the survey is visible; onPause clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mAnimTimer != null)
            {
                // Cancels any earlier timer so only one refresh loop runs.
                mAnimTimer.cancel();
            }

            // Timer tasks run on a background thread, so each tick posts updateView to the UI
            // thread; the first tick is immediate and the rest follow every 200 ms.
            mAnimTimer = new Timer();
            mAnimTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            updateView();
                        }
                    });
                }

            }, 0, 200);

        }
        catch (Exception e)
        {
			/* Do nothing */
        }
    }

    /**
     * A positive increment zooms in one level; zero or negative zooms out one level; before
     * onMapReady nothing happens.
     */
    public void zoomMap(int increment)
    {
        if (mMap != null)
        {
            if (increment > 0)
            {
                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
                mMap.animateCamera(cameraUpdate);
            }
            else
            {
                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
                mMap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Returns false when no service is bound, no tracker exists or the call throws.
     */
    private boolean isRouteRecording()
    {
        try
        {
            RouteTrackerManager mgr = getRouteTrackerManager();
            if (mgr != null)
            {
                return mgr.isRecording();
            }
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
        return false;
    }

    /**
     * Returns false on the same failures as isRouteRecording, so a missing tracker counts as not
     * paused.
     */
    private boolean isRoutePaused()
    {
        try
        {
            RouteTrackerManager mgr = getRouteTrackerManager();
            if (mgr != null)
            {
                return mgr.isPaused();
            }
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
        return false;
    }

    /**
     * Returns null when the service is not bound or throws, and every caller here checks for or
     * catches that case.
     */
    public RouteTrackerManager getRouteTrackerManager()
    {
        try
        {
            MccService service = getService();
            if (service != null)
            {
                return service.getRouteTrackerManager();
            }
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
        return null;
    }

    /**
     * Returns null when there is no tracker or no route.
     */
    public Route getCurrentRoute()
    {
        try
        {
            RouteTrackerManager mgr = getRouteTrackerManager();
            if (mgr != null)
            {
                return mgr.getRoute();
            }
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
        return null;
    }


    /**
     * Runs on each timer tick but changes nothing unless a route is recording and not paused, so
     * the display freezes while paused.
     */
    public void updateView()
    {
        if (isRouteRecording() && !isRoutePaused())
        {
            RouteTrackerManager rtmgr = getRouteTrackerManager();

            // The text uses the manager's elapsed duration, while the progress below uses the
            // route's own value.
            long elapsedDuration = rtmgr.getRouteElapsedDuration();
            String elapsedDurationString = BralatroTools.ageToDigitString(elapsedDuration);

            mElapsedTimeTextView.setText(elapsedDurationString);

            // Progress as a percentage of one hour
            int seekBarProgress = (int) ((rtmgr.getRoute().getElapsedDuration() * 100L)
                    / 3600000L);

            // The secondary progress is the elapsed time on the same one-hour scale; for example
            // 15 minutes gives 900000 × 100 / 3600000 = 25, and anything over an hour exceeds 100.
            mSeekbar.setSecondaryProgress(seekBarProgress);
            mSeekbar.setSecondaryThumbText(elapsedDurationString);
        }
    }

    /**
     * Uses the service's current location; with no bound service nothing is updated.
     */
    public void updateUserLocation(boolean smooth, boolean moveTo)
    {
        MccService service = getService();
        if (service != null)
        {
            Location userLocation = service.getLocation();
            updateUserLocation(userLocation, smooth, moveTo);
        }
    }

    /**
     * smooth selects an animated or instant camera move, moveTo false leaves the camera alone, and
     * in every case the user marker is redrawn at the location.
     */
    public void updateUserLocation(Location location, boolean smooth, boolean moveTo)
    {
        if (mMap != null)
        {
            // By default the camera pans to the location and keeps the current zoom.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng
                    (new LatLng(location.getLatitude(), location.getLongitude()));

            // The first update that moves the camera after the view is created also zooms to level
            // 17; later ones only pan.
            if (moveTo && !mInitialUserLocationSet)
            {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom
                        (new LatLng(location.getLatitude(), location.getLongitude()),
                                17.0f);

                mInitialUserLocationSet = true;
            }

            if (mUserLocationMarkerDrawable == null)
            {
                mUserLocationMarkerDrawable = BitmapDescriptorFactory.fromResource
                        (R.drawable.route_tracker_user_location);
            }

            // A copy is stored so later changes to the caller's object do not move the stored
            // position.
            mLocation = new Location(location);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            markerOptions.icon(mUserLocationMarkerDrawable);
            markerOptions.anchor(0.5f, 0.5f);

            if (smooth)
            {
                if (moveTo)
                {
                    mMap.animateCamera(cameraUpdate);
                }
            }
            else
            {
                if (moveTo)
                {
                    mMap.moveCamera(cameraUpdate);
                }
            }

            // The old marker is removed first, so repeated updates never leave a trail of user
            // markers.
            if (mUserLocationMarker != null) mUserLocationMarker.remove();

            mUserLocationMarker = mMap.addMarker(markerOptions);
        }
    }

    /**
     * Clears the marker set and re-adds every point of the current route in order, so the first
     * point with a location gets the start icon again.
     */
    public void initRouteMarkers()
    {
        try
        {
            mRouteMarkers.clear();

            Route route = getCurrentRoute();
            if (route != null)
            {
                Enumeration<RoutePoint> points = route.points();
                while (points.hasMoreElements())
                {
                    RoutePoint point = points.nextElement();
                    addRouteMarker(point);
                }
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void addRouteMarker(RoutePoint point)
    {
        // Points without a location are skipped and do not count towards the marker set's size.
        if (!point.hasLocation()) return;

        int markerResourceId;
        // Only the first located point gets the start icon; for example the third call, with size
        // 2, gets the plain route point icon.
        if (mRouteMarkers.size() == 0)
        {
            markerResourceId = R.drawable.route_tracker_start_point;
        }
        else
        {
            markerResourceId = R.drawable.route_tracker_route_point;
        }

        // Points triggered by a speed test
        if ((point.getTrigger() & 0x20) != 0)
        {
            markerResourceId = R.drawable.route_tracker_speedtest_point;
        }

        // A marker is placed only when the marker set returns options and the map is ready; before
        // onMapReady the point is not drawn, and initRouteMarkers adds it later.
        MarkerOptions markerOptions = mRouteMarkers.addRoutePoint("point", point, markerResourceId);
        if (markerOptions != null && mMap != null)
        {
            mMap.addMarker(markerOptions);
        }

        // Redraws the user marker at the stored position without moving the camera.
        if (mLocation != null)
        {
            updateUserLocation(mLocation, false, false);
        }
    }

    /**
     * Stopping needs confirmation; the dialog cannot be dismissed by touching outside or by the
     * back key.
     */
    public void displayStopRecordingPrompt()
    {
        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                R.drawable.dialog_alert_icon,
                R.string.route_survey_stop_route_survey_title,
                R.string.route_survey_stop_route_survey_text);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                stopRouteRecording();
            }
        });

        // Cancel has no listener, so it only closes the dialog and recording goes on.
        builder.setNegativeButton(R.string.command_cancel, null);

        AlertDialog d = builder.create();

        d.show();
    }


    /**
     * Shown from goBack while recording; Yes stops the route and leaves the screen without saving.
     */
    public void displayDiscardRecordingPrompt()
    {
        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                R.drawable.dialog_alert_icon,
                R.string.route_survey_discard_survey_title,
                R.string.route_survey_discard_survey_text);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                discardRouteRecording();
            }
        });

        builder.setNegativeButton(R.string.command_cancel, null);

        AlertDialog d = builder.create();

        d.show();
    }

    /**
     * The speeds are passed as -1, so the dialog hides the speed rows and rates quality from the
     * signal alone.
     */
    public void displaySignalResultsDialog(long messageTimestamp, int technology, int signalFigure)
    {
        displaySpeedtestResultsDialog(messageTimestamp, -1, -1, -1, technology, signalFigure, false);
    }

    /**
     * Builds and shows a result dialog: a Wi-Fi notice or a cellular rating with signal dots per
     * technology, plus speeds when all three are non-negative.
     */
    public void displaySpeedtestResultsDialog(long messageTimestamp,
                                              int actualDl,
                                              int actualUl,
                                              int actualPing,
                                              int technology,
                                              int signalFigure,
                                              boolean usingWifi)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        try
        {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View speedtestLayout = inflater
                    .inflate(R.layout.route_speedtest_results_layout, null);

            Typeface typeface = CommonResources.getNormalTypeface();
            UITools.applyTypeface(typeface, speedtestLayout);

            // On Wi-Fi the technology and rating sections are hidden, because the signal figure
            // and technology do not describe that connection.
            if (usingWifi)
            {
                speedtestLayout.findViewById(R.id.speedtest_results_wifi_container).setVisibility(View.VISIBLE);

                speedtestLayout.findViewById(R.id.speedtest_results_technology_container).setVisibility(View.GONE);
                speedtestLayout.findViewById(R.id.speedtest_results_rag_container).setVisibility(View.GONE);
            }
            else
            {
                speedtestLayout.findViewById(R.id.speedtest_results_wifi_container).setVisibility(View.GONE);

                speedtestLayout.findViewById(R.id.speedtest_results_technology_container).setVisibility(View.VISIBLE);

                // Date
                TextView qualityDateTextView = (TextView) speedtestLayout.findViewById
                        (R.id.speedtest_results_network_quality_date);
                qualityDateTextView.setText(CommonResources.utcToWordyTimestamp(messageTimestamp));

                // Traffic Light
                ImageView ragImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_results_rag);
                TextView ragTextView = (TextView) speedtestLayout.findViewById
                        (R.id.speedtest_results_network_quality);

                // The rating comes from the signal alone unless all three measured values are
                // present, in which case the service quality rating replaces it.
                int ragCategory = CommonResources.signalQuality(technology, signalFigure);
                if (actualDl >= 0 && actualUl >= 0 && actualPing >= 0)
                {
                    ragCategory = CommonResources.serviceQuality
                            (technology, signalFigure, actualDl, actualUl);

                }

                // Categories 0 to 3 map to red, amber, amber and green with four different texts;
                // any other value leaves the layout's default image and text.
                if (ragCategory == 0)
                {
                    ragImage.setImageResource(R.drawable.speedtest_rag_red);

                    ragTextView.setText(R.string.speedtest_poor);

                    ragTextView.setTextColor(getResources().getColor(R.color.speedtestRed));
                }
                else if (ragCategory == 1)
                {
                    ragImage.setImageResource(R.drawable.speedtest_rag_amber);

                    ragTextView.setText(R.string.speedtest_moderate);

                    ragTextView.setTextColor(getResources().getColor(R.color.speedtestAmber));
                }
                else if (ragCategory == 2)
                {
                    ragImage.setImageResource(R.drawable.speedtest_rag_amber);

                    ragTextView.setText(R.string.speedtest_good);

                    ragTextView.setTextColor(getResources().getColor(R.color.speedtestAmber));
                }
                else if (ragCategory == 3)
                {
                    ragImage.setImageResource(R.drawable.speedtest_rag_green);

                    ragTextView.setText(R.string.speedtest_perfect);

                    ragTextView.setTextColor(getResources().getColor(R.color.speedtestGreen));
                }

                // Signal Bars
                int signalBars = BralatroTools.dbmToSignalBars2g(signalFigure);
                // Signal bars use the 2G scale unless the technology is LTE, which uses the 4G
                // scale.
                if (technology == TelephonyManager.NETWORK_TYPE_LTE)
                {
                    signalBars = BralatroTools.dbmToSignalBars4g(signalFigure);
                }

                // Zero bars still shows one dot, and anything from five up uses the five-dot
                // image; for example 7 shows five dots.
                if (signalBars == 0)
                {
                    signalBars = 1;
                }

                int signalDotsResource = R.drawable.speedtest_results_signal_dots_0;
                if (signalBars == 1)
                {
                    signalDotsResource = R.drawable.speedtest_results_signal_dots_1;
                }
                else if (signalBars == 2)
                {
                    signalDotsResource = R.drawable.speedtest_results_signal_dots_2;
                }
                else if (signalBars == 3)
                {
                    signalDotsResource = R.drawable.speedtest_results_signal_dots_3;
                }
                else if (signalBars == 4)
                {
                    signalDotsResource = R.drawable.speedtest_results_signal_dots_4;
                }
                else if (signalBars >= 5)
                {
                    signalDotsResource = R.drawable.speedtest_results_signal_dots_5;
                }

                View speedtest2gContainerView = speedtestLayout.findViewById
                        (R.id.speedtest_technology_2g_container);

                View speedtest3gContainerView = speedtestLayout.findViewById
                        (R.id.speedtest_technology_3g_container);

                View speedtest4gContainerView = speedtestLayout.findViewById
                        (R.id.speedtest_technology_4g_container);

                ImageView speedtest2gTechnologyImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_technology_2g_icon);

                ImageView speedtest3gTechnologyImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_technology_3g_icon);

                ImageView speedtest4gTechnologyImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_technology_4g_icon);

                ImageView speedtest2gSignalImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_technology_2g_signal);

                ImageView speedtest3gSignalImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_technology_3g_signal);

                ImageView speedtest4gSignalImage = (ImageView) speedtestLayout.findViewById
                        (R.id.speedtest_technology_4g_signal);

                int disabledColor = getResources().getColor(R.color.speedtestTechnologyDisabled);

                // EDGE and GPRS light the 2G column, LTE lights 4G and everything else lights 3G;
                // the other two columns get the disabled colour, disabled icon and zero dots.
                if (technology == TelephonyManager.NETWORK_TYPE_EDGE || technology == TelephonyManager.NETWORK_TYPE_GPRS)
                {
                    speedtest3gContainerView.setBackgroundColor(disabledColor);
                    speedtest4gContainerView.setBackgroundColor(disabledColor);

                    speedtest3gTechnologyImage.setImageResource(R.drawable.speedtest_results_3g_disabled_icon);
                    speedtest4gTechnologyImage.setImageResource(R.drawable.speedtest_results_4g_disabled_icon);

                    speedtest3gSignalImage.setImageResource(R.drawable.speedtest_results_signal_dots_0);
                    speedtest4gSignalImage.setImageResource(R.drawable.speedtest_results_signal_dots_0);

                    speedtest2gSignalImage.setImageResource(signalDotsResource);
                }
                else if (technology != TelephonyManager.NETWORK_TYPE_LTE)
                {
                    // Any other technology is shown as 3G
                    speedtest2gContainerView.setBackgroundColor(disabledColor);
                    speedtest4gContainerView.setBackgroundColor(disabledColor);

                    speedtest2gTechnologyImage.setImageResource(R.drawable.speedtest_results_2g_disabled_icon);
                    speedtest4gTechnologyImage.setImageResource(R.drawable.speedtest_results_4g_disabled_icon);

                    speedtest2gSignalImage.setImageResource(R.drawable.speedtest_results_signal_dots_0);
                    speedtest4gSignalImage.setImageResource(R.drawable.speedtest_results_signal_dots_0);

                    speedtest3gSignalImage.setImageResource(signalDotsResource);
                }
                else
                {
                    speedtest2gContainerView.setBackgroundColor(disabledColor);
                    speedtest3gContainerView.setBackgroundColor(disabledColor);

                    speedtest2gTechnologyImage.setImageResource(R.drawable.speedtest_results_2g_disabled_icon);
                    speedtest3gTechnologyImage.setImageResource(R.drawable.speedtest_results_3g_disabled_icon);

                    speedtest2gSignalImage.setImageResource(R.drawable.speedtest_results_signal_dots_0);
                    speedtest3gSignalImage.setImageResource(R.drawable.speedtest_results_signal_dots_0);

                    speedtest4gSignalImage.setImageResource(signalDotsResource);
                }
            }

            // Actual DL, UL, Ping
            if (actualDl >= 0 && actualUl >= 0 && actualPing >= 0)
            {
                // All three values must be non-negative; for example the signal-only dialog passes
                // -1 and the speed rows stay hidden.
                speedtestLayout.findViewById(R.id.speedtest_results_speeds_container).setVisibility(View.VISIBLE);

                TextView dlSpeedTextView = (TextView) speedtestLayout.findViewById
                        (R.id.speedtest_results_dl_speed_label);
                dlSpeedTextView.setText(UITools.formatSpeed(actualDl, 1));

                TextView ulSpeedTextView = (TextView) speedtestLayout.findViewById
                        (R.id.speedtest_results_ul_speed_label);
                ulSpeedTextView.setText(UITools.formatSpeed(actualUl, 1));

                TextView pingSpeedTextView = (TextView) speedtestLayout.findViewById
                        (R.id.speedtest_results_ping_speed_label);
                // Ping is shown as a raw number, while the speeds go through formatSpeed with one
                // decimal place.
                pingSpeedTextView.setText(actualPing + "");
            }
            else
            {
                speedtestLayout.findViewById(R.id.speedtest_results_speeds_container).setVisibility(View.GONE);
            }

            // Buttons
            View closeButton = speedtestLayout.findViewById(R.id.close_button);
            // The listener reads the field when clicked because the dialog is only created further
            // down in this method.
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (mSpeedtestResultsDialog != null)
                    {
                        mSpeedtestResultsDialog.dismiss();
                    }
                }
            });

            View reportAProblemButton = speedtestLayout.findViewById(R.id.report_a_problem_button);
            // The dialog is closed before leaving this screen for problem reporting.
            reportAProblemButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (mSpeedtestResultsDialog != null)
                    {
                        mSpeedtestResultsDialog.dismiss();
                    }

                    displayReportAProblem();
                }
            });

            alertDialogBuilder.setView(speedtestLayout);
            alertDialogBuilder.setCancelable(true);

            // Each call overwrites the field, so the buttons always close the dialog shown last.
            mSpeedtestResultsDialog = alertDialogBuilder.create();

            mSpeedtestResultsDialog.show();
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
    }

    /**
     * Pauses recording, then opens the recent problems screen if a call or network alert came in
     * the last 600000 ms, otherwise the report a problem screen.
     */
    public void displayReportAProblem()
    {
        try
        {
            pauseRouteRecording();

            boolean recentAlertGenerated = false;

            MccService service = ((BoundFragmentActivity) getActivity()).getService();
            if (service != null)
            {
                long now = BralatroTools.currentTimeMillis();
                AlertCollector alertCollector = service.getAlertCollector();
                CallCollector callCollector = service.getCallCollector();
                // An alert within the last 10 minutes counts as recent
                if (alertCollector != null && callCollector != null)
                {
                    // For example, a dropped call alert 5 minutes ago gives 300000 < 600000, so
                    // the recent problems screen opens.
                    if (now - callCollector.getLastDroppedCallAlertTimestamp() <
                            600000L ||
                            now - callCollector.getLastCallSetupFailureAlertTimestamp() <
                                    600000L ||
                            now - alertCollector.getLastNoServiceAlertTimestamp() <
                                    600000L ||
                            now - alertCollector.getLastNoDataAlertTimestamp() <
                                    600000L)
                    {
                        recentAlertGenerated = true;
                    }
                }
            }

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.enter,
                    R.anim.exit,
                    R.anim.pop_enter,
                    R.anim.pop_exit);

            if (recentAlertGenerated)
            {
                RecentProblemsFragment recentProblemsFragment = new RecentProblemsFragment();
                Bundle arguments = new Bundle();
                // Both destinations receive the same hide_spam_fraud flag.
                arguments.putBoolean("hide_spam_fraud", true);
                recentProblemsFragment.setArguments(arguments);

                // Adding to the back stack lets Back return to this survey, where onResume
                // restarts the receivers and timer.
                transaction.addToBackStack("recent_problems");
                transaction.remove(this);
                transaction.replace(R.id.fragment_container, recentProblemsFragment, "recent_problems");
                transaction.commit();
            }
            else
            {
                ReportAProblemFragment reportAProblemFragment = new ReportAProblemFragment();
                Bundle arguments = new Bundle();
                arguments.putBoolean("hide_spam_fraud", true);
                reportAProblemFragment.setArguments(arguments);

                transaction.addToBackStack("report_problem");
                transaction.remove(this);
                transaction.replace(R.id.fragment_container, reportAProblemFragment, "report_problem");
                transaction.commit();
            }
        }
        catch (Exception e) {}
    }


    /**
     * Asks the tracker to pause and then swaps to the finished controls; if there is no tracker,
     * the first call throws and the layouts are left unchanged.
     */
    public void pauseRouteRecording()
    {
        try
        {
            RouteTrackerManager rtmgr = getRouteTrackerManager();

            rtmgr.pauseRecording(false);

            mRecordingControlsLayout.setVisibility(View.INVISIBLE);
            mFinishedControlsLayout.setVisibility(View.VISIBLE);

            Route route = rtmgr.getRoute();
            // When the route uses the full maximum duration and less than 2000 ms remain, the
            // continue button is hidden because the route is effectively at its time limit.
            if (route.getMaxDuration() == CommonResources.MAXIMUM_ROUTE_DURATION)
            {
                if (route.getRemainingTime() < 2000)
                {
                    View continueSurveyButtonContainer = getView().findViewById(R.id.continue_survey_button_container);
                    continueSurveyButtonContainer.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
    }

    /**
     * Resumes recording, first granting a fresh maximum duration when less than a minute remains,
     * and then shows the recording controls again.
     */
    public void resumeRouteRecording()
    {
        try
        {
            RouteTrackerManager rtmgr = getRouteTrackerManager();

            long remainingTime = rtmgr.getRoute().getRemainingTime();

            Log.i(getClass().getName(), "Resuming route, remaining time = " + remainingTime + " ms");
            // For example, with 30000 ms remaining the maximum duration goes back to the full
            // value and the seek bar back to 100 before resuming.
            if (remainingTime < 60000L)
            {
                // Reset max duration on resume
                rtmgr.setMaximumDuration(CommonResources.MAXIMUM_ROUTE_DURATION);

                mSeekbar.setProgress(100);
            }

            rtmgr.resumeRecording("");

            mRecordingControlsLayout.setVisibility(View.VISIBLE);
            mFinishedControlsLayout.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {}
    }

    /**
     * The stopped route is kept in mRoute, and the finished controls stay on screen.
     */
    public void stopRouteRecording()
    {
        try
        {
            RouteTrackerManager rtmgr = getRouteTrackerManager();

            mRoute = rtmgr.stopRecording();

            mRecordingControlsLayout.setVisibility(View.INVISIBLE);
            mFinishedControlsLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {}
    }

    /**
     * Stops the tracker and leaves the screen; the stopped route is kept in mRoute but is not
     * saved anywhere.
     */
    public void discardRouteRecording()
    {
        try
        {
            RouteTrackerManager rtmgr = getRouteTrackerManager();

            mRoute = rtmgr.stopRecording();

            FragmentManager fm = getFragmentManager();
            if (fm != null)
            {
                fm.popBackStack();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Stops recording on the UI thread so mRoute is set before the background thread reads it,
     * then saves to the upload queue and to the recorded routes list.
     */
    public void saveRoute()
    {
        try
        {
            RouteTrackerManager rtmgr = getRouteTrackerManager();

            mRoute = rtmgr.stopRecording();

            // The progress dialog stays up until displayRouteSavedDialog dismisses it on the UI
            // thread.
            AlertDialog.Builder builder = UITools.buildStandardProgressAlert(getActivity(),
                    R.string.route_survey_saving_title,
                    R.string.route_survey_saving_text);
            mSaveProgressDialog = builder.create();
            mSaveProgressDialog.show();

            Thread saveRouteThread = new Thread()
            {
                public void run()
                {
                    // Queue and recorded routes are each added to and then saved; the XML returned
                    // by the queue is only used for the debug file.
                    RouteTrackerQueue queue = RouteTrackerQueue.getInstance(getActivity());
                    String routeXmlString = queue.add(getActivity(), mRoute);
                    queue.save(getActivity());

                    RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(getActivity());
                    recordedRoutes.add(getActivity(), mRoute);
                    recordedRoutes.save(getActivity());

                    // In debug mode the route XML is also written to a file named after the route
                    // uid in the MCCRouteTracker folder.
                    if (MccServiceSettings.DEBUG_MODE_ENABLED)
                    {
                        String fileName = mRoute.getUid() + ".xml";
                        FileTools.saveBytesToFile(getActivity(), "MCCRouteTracker", fileName, routeXmlString.getBytes());
                    }

                    // Dialogs and fragment changes must happen on the UI thread, so the result is
                    // posted back to it.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            displayRouteSavedDialog();
                        }
                    });
                }
            };

            saveRouteThread.start();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Closes the progress dialog, asks the service to send data, shows a tick notice, and after
     * 1500 ms closes it and leaves the screen.
     */
    public void displayRouteSavedDialog()
    {
        if (mSaveProgressDialog != null)
        {
            mSaveProgressDialog.dismiss();
        }

        MccService service = getService();
        if (service != null)
        {
            service.sendData();
        }

        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                R.drawable.dialog_tick_icon,
                R.string.route_survey_saved_text, 0);
        // Not cancelable, so the user cannot dismiss the notice before the delayed step that
        // closes it and leaves.
        builder.setCancelable(false);

        final AlertDialog alert = builder.create();

        alert.show();

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                alert.dismiss();

                FragmentManager fm = getFragmentManager();
                if (fm != null)
                {
                    fm.popBackStack();
                }
            }
        }, 1500);
    }

    /**
     * Shows a notice for 1500 ms and then stops the tracker and leaves the screen through
     * discardRouteRecording.
     */
    public void displayRouteDiscardedDialog()
    {
        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                R.drawable.dialog_alert_icon,
                R.string.route_survey_discarded_text, 0);
        builder.setCancelable(false);

        final AlertDialog alert = builder.create();

        alert.show();

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                alert.dismiss();

                discardRouteRecording();
            }
        }, 1500);
    }

    /**
     * Always consumes the back key so goBack decides between pausing and the discard prompt.
     */
    public boolean onBackKeyPressed()
    {
        goBack();

        return true;
    }

    /**
     * Reads the marker's JSON snippet and opens the speed test dialog when it has time, dl, ul and
     * ping, or the signal dialog when it has time, signal and tech.
     */
    public boolean onMarkerClick(Marker marker)
    {
        try
        {
            String markerSnippet = marker.getSnippet();
            if (markerSnippet != null && markerSnippet.length() > 0)
            {
                JSONObject jsonObject = new JSONObject(markerSnippet);
                if (jsonObject.has("time") && jsonObject.has("dl")
                        && jsonObject.has("ul") && jsonObject.has("ping"))
                {
                    // This branch also reads tech, signal and wifi_connected; if one is missing,
                    // the exception is caught and logged and no dialog opens.
                    displaySpeedtestResultsDialog(jsonObject.getLong("time"),
                            jsonObject.getInt("dl"),
                            jsonObject.getInt("ul"),
                            jsonObject.getInt("ping"),
                            jsonObject.getInt("tech"),
                            jsonObject.getInt("signal"),
                            jsonObject.getBoolean("wifi_connected"));
                }
                else if (jsonObject.has("time") && jsonObject.has("signal")
                        && jsonObject.has("tech"))
                {
                    displaySignalResultsDialog(jsonObject.getLong("time"),
                            jsonObject.getInt("tech"),
                            jsonObject.getInt("signal"));
                }
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }

        // Returning true consumes every marker tap, so the map's default marker behaviour never
        // runs.
        return true;
    }

    /**
     * Turns progress into whole minutes of one hour, clamped to 1 to 60, and draws them either as
     * the thumb text or onto a moving thumb bitmap while dragging.
     */
    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser)
    {
        Resources resources = getResources();
        String minuteString = resources.getString(R.string.route_survey_minute_label);
        String numberText = "";

        // Without a tracker route no minutes are computed and an empty number is drawn on the
        // moving thumb.
        RouteTrackerManager rtmgr = getRouteTrackerManager();
        if (rtmgr != null && rtmgr.getRoute() != null)
        {
            // Progress is a percentage of one hour
            long maxDuration = (progress * 3600000L) / 100;

            // For example progress 25 gives 900000 ms and 15 minutes, while progress 1 gives 36000
            // ms, which rounds down to 0 minutes.
            long minutes = maxDuration / 60000;

            // A zero result is raised to one minute, the same floor onStopTrackingTouch applies to
            // the stored duration.
            if (minutes < 1) minutes = 1;

            // The first and last branches set the same text; the middle one caps the display at
            // 60, so progress 100 shows 60 minutes.
            if (minutes == 1)
            {
                seekBar.setThumbText(minutes + "\n" + minuteString);

                numberText = minutes + "";
            }
            else if (minutes >= 60)
            {
                seekBar.setThumbText("60\n" + minuteString);

                numberText = "60";
            }
            else
            {
                seekBar.setThumbText(minutes + "\n" + minuteString);

                numberText = minutes + "";
            }
        }

        // A new bitmap is made for each call, sized to the moving thumb base image.
        Bitmap bitmap = Bitmap.createBitmap(mSeekBarThumbMovingBase.getWidth(),
                mSeekBarThumbMovingBase.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas seekBarCanvas = new Canvas(bitmap);

        // Only while dragging is the bitmap drawn on and used as the thumb; otherwise the static
        // thumb is set and the thumb text from above stays.
        if (mMovingThumb)
        {
            seekBarCanvas.drawBitmap(mSeekBarThumbMovingBase, 0, 0, null);

            // Both texts are centred horizontally in the bitmap by subtracting their measured
            // width from the bitmap width and halving the rest.
            float numberLeft = (bitmap.getWidth() - mSeekBarThumbMovingPaint.measureText(numberText)) / 2f;

            // The number's baseline sits 48 dp from the top, and the minute label's baseline is
            // one label text size below it.
            float numberHeight = UITools.dp2px(resources, 48);

            float minuteLeft = (bitmap.getWidth() - mSeekBarThumbMovingMinutePaint.measureText(minuteString)) / 2f;

            float minuteHeight = numberHeight + mSeekBarThumbMovingMinutePaint.getTextSize();

            seekBarCanvas.drawText(numberText, numberLeft, numberHeight, mSeekBarThumbMovingPaint);
            seekBarCanvas.drawText(minuteString, minuteLeft, minuteHeight, mSeekBarThumbMovingMinutePaint);

            Drawable drawable = new BitmapDrawable(resources, bitmap);

            seekBar.setThumb(drawable);
            // The minutes are drawn into the image, so the thumb text is cleared to avoid showing
            // them twice.
            seekBar.setThumbText("");
        }
        else
        {
            seekBar.setThumb(mSeekBarThumb);
        }
    }

    /**
     * True from the start of a drag to its end; onProgressChanged uses it to choose the moving or
     * the static thumb.
     */
    private boolean mMovingThumb = false;

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar)
    {
        mMovingThumb = true;
    }

    /**
     * Clears the drag flag, stores the chosen maximum duration on the tracker, then redraws the
     * seek bar with the static thumb.
     */
    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar)
    {
        try
        {
            mMovingThumb = false;
            int progress = seekBar.getProgress();

            RouteTrackerManager rtmgr = getRouteTrackerManager();
            if (rtmgr != null && rtmgr.getRoute() != null)
            {
                // For example progress 50 gives 1800000 ms, a 30 minute limit, and progress 0 is
                // raised to 60000 ms below.
                long maxDuration = (progress * 3600000L) / 100;
                // The same one-minute floor as the displayed value.
                if (maxDuration < 60000L) maxDuration = 60000L;

                Log.i(getClass().getName(), "New maximum duration=" + maxDuration + "ms");

                rtmgr.setMaximumDuration(maxDuration);
            }

            // Called after mMovingThumb is cleared so the redraw switches back to the static
            // thumb.
            onProgressChanged(seekBar, progress, false);
        }
        catch (Exception e)
        {
			/* Do nothing */
        }
    }

}
