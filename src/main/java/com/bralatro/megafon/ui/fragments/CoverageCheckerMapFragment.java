/*
 * Shows a map with up to three coverage overlays (2G, 3G and 4G) drawn from a tile server,
 * together with a marker for the user's position, zoom buttons and a my-location button.
 * onActivityCreated adds the map asynchronously and creates the LocationHelper. onMapReady then
 * configures gestures, caps the zoom, adds the overlays and places the marker. mSelectedTechnology
 * is a bitmask shared by the toggle buttons and setupTileProvider, which shows each overlay whose
 * bit is set. While the fragment is resumed, location searches feed locationSearchSuccessful,
 * which centres the camera on the first fix and afterwards only moves the marker.
 */
package com.bralatro.megafon.ui.fragments;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;
import com.bralatro.megafon.ui.UITools;

import java.net.MalformedURLException;
import java.net.URL;

public class CoverageCheckerMapFragment extends BoundFragment implements LocationHelperListener, OnMapReadyCallback
{
	private static final String TAG = "dev CoverageCheckerMapFragm";

	/**
	 * Bit values, so the selected set fits in one int and combinations are sums: 2G + 3G + 4G = 7
	 * means all three.
	 */
	private static final int TECH_2G = 1;
	private static final int TECH_3G = 2;
	private static final int TECH_4G = 4;

	/**
	 * Used both as the zoom for location updates and as the upper limit enforced in
	 * onCameraChange.
	 */
	private static final int DEFAULT_ZOOM = 16;
	/**
	 * Indexed by the TECH_ bit values: index 1 is 2G, 2 is 3G and 4 is 4G, while indices 0 and 3
	 * match no technology.
	 */
	public static final String[] COVERAGE_TYPES = {"", "2G", "3G", "", "4G"};
	
	private Marker mUserLocationMarker = null;

	private SupportMapFragment mMapFragment;
	private LocationHelper mLocationHelper;
	/**
	 * Null until onMapReady. Every drawing method checks it first, so calls made before then do
	 * nothing.
	 */
	private GoogleMap mMap;

	/**
	 * Each overlay is created once and afterwards is only shown or hidden.
	 */
	private TileOverlay mTileOverlay2g;
	private TileOverlay mTileOverlay3g;
	private TileOverlay mTileOverlay4g;

	/**
	 * Starts at 7, so all three overlays are visible on first display.
	 */
	private int mSelectedTechnology = TECH_2G + TECH_3G + TECH_4G;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = (ViewGroup) inflater.inflate(R.layout.fragment_coverage_checker_map, container, false);

		Typeface typeface = CommonResources.getNormalTypeface();
		UITools.applyTypeface(typeface, (ViewGroup)view);
		
		ImageButton backButton = (ImageButton) view.findViewById(R.id.navigation_bar_back_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				goBack();				
			}
		});
		
		View plusButton = view.findViewById(R.id.zoom_plus_button);
		plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomMap(+1);
			}
		});
		
		View minusButton = view.findViewById(R.id.zoom_minus_button);
		minusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomMap(-1);
			}
		});
		
		View myLocationButton = view.findViewById(R.id.my_location_button);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Any failure here, including a null service before binding, is caught and the tap
				// does nothing.
				try
				{
					MccService service = getService();
					Location location = service.getLocation();
					if (location != null)
					{
						updateUserLocation(location, true, true);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
						
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		try
		{
			// Initialisation errors are logged, and map setup still proceeds.
			MapsInitializer.initialize(getActivity());
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}

		try
		{
			// Now try and obtain the MapFragment.
			if (mMapFragment == null)
			{
				// The null check keeps a single map fragment per instance of this fragment. The
				// GoogleMap itself arrives later, in onMapReady.
				mMapFragment = SupportMapFragment.newInstance();
				getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
				mMapFragment.getMapAsync(this);
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
		
		mLocationHelper = new LocationHelper((BoundFragmentActivity)getActivity(), this);
		// This runs before the map is ready, so setupTileProvider inside it does nothing yet; the
		// overlays are added from onMapReady.
		selectTechnologyType(null, 0); // don't update the technology, just update the coverage checker buttons
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;

			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.getUiSettings().setCompassEnabled(false);
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.getUiSettings().setScrollGesturesEnabled(true);
			mMap.getUiSettings().setTiltGesturesEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setZoomGesturesEnabled(true);
			// Zooming past DEFAULT_ZOOM is undone: at zoom 17 the camera animates back to 16,
			// while any zoom at or below 16 is left alone.
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					if (position.zoom > DEFAULT_ZOOM) {
						mMap.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
					}
				}
			});

		// Adds the overlays now that mMap is set, using the bitmask as the buttons may already
		// have changed it.
		setupTileProvider();

		MccService service = getService();
		if (service != null)
		{
			Location location = service.getLocation();
			// Jumps to the service's last location without animation; updateUserLocation ignores a
			// null location.
			updateUserLocation(location, false, true);
		}
	}

	public void goBack()
	{
		// There is no manager once the fragment is detached, and then nothing is popped.
		FragmentManager fm = this.getFragmentManager();
		if (fm != null)
		{
			fm.popBackStack();
		}
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

        // Searches stop while paused and onResume starts them again, so location callbacks come
        // from searches started while the fragment is in front.
        if (mLocationHelper != null)
        	mLocationHelper.cancelSearchingForLocation();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		if (mLocationHelper != null)
			mLocationHelper.startSearchingForLocation(0, 0L);
	}	

	public void setupTileProvider()
	{
		if (mMap != null)
		{
			float transparency;
			// A non-zero setting draws tiles fully opaque (0); otherwise they are 60 percent
			// transparent. The value is applied only when an overlay is created, so changing the
			// setting later does not alter overlays already added.
			if (MccServiceSettings.coverageTileServerTransparency(getActivity()) != 0)
				transparency = 0f;
			else
				transparency = .6f;

			if (mTileOverlay2g == null)
			{
				// Requests 256 by 256 tiles. For each tile the map asks for, x, y and zoom are
				// turned into a quadkey and passed with "2G" to the settings helper that builds
				// the URL. A URL string that fails to parse throws an AssertionError instead of
				// returning null.
				UrlTileProvider provider = new UrlTileProvider(256, 256)
				{
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom)
					{
						String quadKey = tileXYToQuadKey(x, y, zoom);
						String urlStr = MccServiceSettings.coverageCheckerTileServerUrl(quadKey, "2G", true);

						URL url;
						try
						{
							url = new URL(urlStr);
						}
						catch (MalformedURLException e)
						{
							throw new AssertionError(e);
						}

						Log.d(TAG, "getTileUrl: 2g url=" + url);

						return url;
					}
				};
				mTileOverlay2g = mMap.addTileOverlay(new TileOverlayOptions()
						.tileProvider(provider)
						.transparency(transparency)
				);
			}

			if (mTileOverlay3g == null)
			{
				// Same as the 2G provider, but with "3G".
				UrlTileProvider provider = new UrlTileProvider(256, 256)
				{
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom)
					{
						String quadKey = tileXYToQuadKey(x, y, zoom);
						String urlStr = MccServiceSettings.coverageCheckerTileServerUrl(quadKey, "3G", true);

						URL url;
						try
						{
							url = new URL(urlStr);
						}
						catch (MalformedURLException e)
						{
							throw new AssertionError(e);
						}

						Log.d(TAG, "getTileUrl: 3g url=" + url);

						return url;
					}
				};

				mTileOverlay3g = mMap.addTileOverlay(new TileOverlayOptions()
						.tileProvider(provider)
						.transparency(transparency)
				);
			}

			if (mTileOverlay4g == null)
			{
				// Same again, with "4G".
				UrlTileProvider provider = new UrlTileProvider(256, 256)
				{
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom)
					{
						String quadKey = tileXYToQuadKey(x, y, zoom);
						String urlStr = MccServiceSettings.coverageCheckerTileServerUrl(quadKey, "4G", true);

						URL url;
						try
						{
							url = new URL(urlStr);
						}
						catch (MalformedURLException e)
						{
							throw new AssertionError(e);
						}

						Log.d(TAG, "getTileUrl: 4g url=" + url);

						return url;
					}
				};

				mTileOverlay4g = mMap.addTileOverlay(new TileOverlayOptions()
						.tileProvider(provider)
						.transparency(transparency)
				);
			}

			// Visibility is recomputed on every call, and this is how toggling a button updates
			// the map: with mask 5 (2G + 4G), the 3G overlay is hidden.
			mTileOverlay2g.setVisible((mSelectedTechnology & TECH_2G) != 0);
			mTileOverlay3g.setVisible((mSelectedTechnology & TECH_3G) != 0);
			mTileOverlay4g.setVisible((mSelectedTechnology & TECH_4G) != 0);
		}
	}
	
	/**
	 * Set after the first successful search, so only that first fix moves the camera.
	 */
	private boolean mUserLocationRefreshed = false;
	public void updateUserLocation(Location location, boolean animate, boolean move)
	{	
		if (location == null) return;

		if (mMap != null) {


			// The camera target and the marker use the same point, and the zoom is reset to
			// DEFAULT_ZOOM whenever the camera moves.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
			        new LatLng(location.getLatitude(), location.getLongitude()), DEFAULT_ZOOM);
			        
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_map_marker));
			// Centres the icon on the position rather than on its bottom edge.
			markerOptions.anchor(0.5f, 0.5f);

			// When move is false, only the marker is redrawn and the user's camera stays put;
			// animate chooses between a smooth pan and an instant jump.
			if (move) {
				if (animate)
					mMap.animateCamera(cameraUpdate);
				else
					mMap.moveCamera(cameraUpdate);
			}


			// The old marker is removed first, so at most one position marker is on the map.
			if (mUserLocationMarker != null) mUserLocationMarker.remove();
			mUserLocationMarker = mMap.addMarker(markerOptions);
		}
	}
	
	/**
	 * Builds one digit per zoom level, most significant bit first: each digit is 0, plus 1 if the
	 * x bit is set, plus 2 if the y bit is set. For x=3, y=5 and level 3, the bit pairs (0,1),
	 * (1,0) and (1,1) give 2, 1 and 3, so the key is "213". A level of 0 or less produces no
	 * digits.
	 */
	public static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail)
	{
	    StringBuilder quadKey = new StringBuilder();
	    for (int i = levelOfDetail; i > 0; i--)
	    {
	        char digit = '0';
	        int mask = 1 << (i - 1);
	        if ((tileX & mask) != 0) {
	            digit++;
	        }
	        if ((tileY & mask) != 0) {
	            digit++;
	            digit++;
	        }
	        quadKey.append(digit);
	    }
	    return quadKey.toString();
	}

    public void zoomMap(int scale)
    {
		if (mMap != null) {

	        // Only the sign matters: any positive scale zooms in one level, and zero or a negative
	        // scale zooms out one level. Zooming in past 16 is then reverted by the camera
	        // listener.
	        if (scale > 0) {
	        	CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
				mMap.animateCamera(cameraUpdate);
	        } else {
	        	CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
				mMap.animateCamera(cameraUpdate);
	        }
		}
    }
    
    public void selectTechnologyType(View v, int toUpdate)
    {
    	try
    	{
	    	View view;
	    	// The buttons call this with null, so the fragment's own view is used.
	    	if (v == null) view = getView();
	    	else view = v;
	    	
			// Toggles the bits in toUpdate: from 7, toUpdate 2 gives 5, and repeating it gives 7
			// again. With toUpdate 0 the mask stays the same, which is how the initial call only
			// refreshes the buttons.
			if ((mSelectedTechnology & toUpdate) != 0)
				mSelectedTechnology -= toUpdate;
			else
				mSelectedTechnology |= toUpdate;

			// Re-initialise the tile provider.
			setupTileProvider();
	
			// Before the service is bound there is no fix yet, but the buttons are still set up.
			MccService service = getService();
			Location location = service != null ? service.getLocation() : null;
			// move is false, so the marker is redrawn while the camera stays where the user left
			// it.
			if (location != null) updateUserLocation(location, false, false);
			
			// The click listeners are attached here rather than in onCreateView, so the buttons
			// respond from the first call in onActivityCreated onward; each image reflects the
			// current bit.
			ImageView button = (ImageView) view.findViewById(R.id.coverage_checker_2g_button_selected);
			
			if ((mSelectedTechnology & TECH_2G) != 0)
				button.setImageResource(R.drawable.coverage_checker_2g_selected);
			else
				button.setImageResource(R.drawable.coverage_checker_2g_off);
						
			button.setOnClickListener(new View.OnClickListener()
			{			
				@Override
				public void onClick(View v)
				{
					selectTechnologyType(null, TECH_2G);
				}
			});				
			
			button = (ImageView) view.findViewById(R.id.coverage_checker_3g_button_selected);
			
			if ((mSelectedTechnology & TECH_3G) != 0)
				button.setImageResource(R.drawable.coverage_checker_3g_selected);
			else
				button.setImageResource(R.drawable.coverage_checker_3g_off);
			
			button.setOnClickListener(new View.OnClickListener()
			{			
				@Override
				public void onClick(View v)
				{
					selectTechnologyType(null, TECH_3G);
				}
			});	
			
			button = (ImageView) view.findViewById(R.id.coverage_checker_4g_button_selected);
			
			if ((mSelectedTechnology & TECH_4G) != 0)
				button.setImageResource(R.drawable.coverage_checker_4g_selected);
			else
				button.setImageResource(R.drawable.coverage_checker_4g_off);
			
			button.setOnClickListener(new View.OnClickListener()
			{			
				@Override
				public void onClick(View v)
				{
					selectTechnologyType(null, TECH_4G);
				}
			});	

		}
    	catch (Exception e)
		{
			// A failure partway through leaves the mask change and overlay update in place, but
			// later buttons may keep their old images.
			Log.e(this.getClass().getName(), e.toString(), e);
		}
    }

	@Override
	public void locationSearchSuccessful(LocationHelper lh, Location location)
	{
		// The first fix centres the camera. Later fixes animate only the marker, so the user can
		// pan freely.
		if (!mUserLocationRefreshed)
		{
			updateUserLocation(location, true, true);
			mUserLocationRefreshed = true;
		}
		else 
		{
			updateUserLocation(location, true, false);	
		}		
	}

	/**
	 * A timeout is ignored here; onResume starts a new search the next time the fragment returns.
	 */
	@Override
	public void locationSearchTimedOut(LocationHelper lh)
	{
		// do nothing		
	}
}
