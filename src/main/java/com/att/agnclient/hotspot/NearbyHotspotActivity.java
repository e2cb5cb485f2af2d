/*
 * Shows Wi-Fi hotspots around a center point, either as map markers or as a list; a boolean intent
 * extra read once in onCreate picks the mode. The center is the device's last fused location, a
 * geocoded search query or a tapped map point. Each path stores it in the inherited location field
 * and builds square bounds reaching range miles north, south, east and west of it. The first
 * location update after mSavedLocation is cleared moves the camera and starts or restarts loader
 * 0, which is built from those bounds and that location. Results go to addMarkers in map mode or
 * to addListItems in list mode, and a local broadcast clears mSavedLocation so the next update
 * loads again.
 */
package com.att.agnclient.hotspot;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.R;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/*
 * This class defines a activity for finding hotspot from a center point. 
 * 
 * There are two options in the menu to select list view or map view.
 */
public class NearbyHotspotActivity extends HotspotBaseActivity implements LocationListener, 
GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnInfoWindowClickListener,
OnMapReadyCallback,LoaderManager.LoaderCallbacks<ArrayList<Hotspot>>  {

    /**
     * Intent extra read in onCreate: true opens map mode with the search bar, while absent or
     * false opens list mode.
     */
    public final static String NEED_MAP_KEY = "map_fragment";
    /**
     * Extra set to true on the preferences intent when the options item is chosen in map mode.
     */
    public final static String NEED_MAP_PREF = "map_pref";
    private final static String TAG =  NearbyHotspotActivity.class.getSimpleName();
    
    /**
     * Search radius in miles. Every meter value is derived as range * 1609.34, so the default 10.0
     * becomes 16093.4 m. onCreate replaces it with the stored setting.
     */
    private double range = 10.0;
    /**
     * Set in onMapReady and never set in list mode; addMarkers and addCircle return early while it
     * is null.
     */
    private GoogleMap mMap;
    private boolean needMapFragment = false;
    /**
     * The progress bar and the dialog are created only in map mode, so only map-mode paths may
     * touch them.
     */
    private ProgressBar mPrgbar;
    private ProgressDialog pd = null;
    private HotspotListFragment mList;
    /**
     * The single marker for a searched or tapped center; each new search or tap removes it before
     * adding a new one.
     */
    private Marker mLastKnownMarker;
    /**
     * True when the center came from a search or a map tap. moveToMyLocation then keeps location
     * instead of overwriting it with the last fused fix; the my-location button clears it.
     */
    private boolean isSearch = false;
    private TextView tv;
    /**
     * Northeast and southwest corners of the square around the center, used by the loader, by the
     * camera and as a gate in addMarkers.
     */
    private LatLngBounds bounds;
    private boolean isFirstTimeZoomMyLocation = true;
    /**
     * Acts as a one-shot gate: onLocationChanged handles an update only while this is null and
     * then stores the fix here.
     */
    private Location mSavedLocation = null;
    /**
     * Clearing the saved fix on the exception broadcast makes the next location update run the
     * load logic again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mSavedLocation = null;
        }
    };
    public final static String BROADCAST_ON_EXCEPTION = "on-exception-event";
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {                                                                                                                            
        getMenuInflater().inflate(R.menu.hotspot_menu, menu);
        // Map mode drops the map-view item and wires up the search view; list mode drops the
        // list-view item instead.
        if (needMapFragment) {
            menu.removeItem(R.id.menu_hotspot_mapview);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            SearchView searchView = (SearchView) menu.findItem(R.id.menu_hotspot_search).getActionView();
            // Finds the platform's search button by resource name so its icon can be replaced.
            ImageView searchIcon = (ImageView)searchView.findViewById(getResources().getIdentifier("android:id/search_button", null, null));
            searchIcon.setImageResource(R.drawable.ic_search_new);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint("Search");
            searchView.setIconifiedByDefault(true);
            //-----------------------adding listener to search bar, any text changes will reflect on UI-----------------
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {                    
                    // Only text longer than three characters is geocoded, so "Dal" does nothing
                    // while "Dall" and every later keystroke start a new lookup.
                    if (newText.length() > 3)
                    {
                        processSearch(newText);
                    }
                    return false;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
            // Opens the search field already expanded.
            searchView.setIconified(false);
        }
        else {
            menu.removeItem(R.id.menu_hotspot_listview);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        if(needMapFragment) {
        	actionBar.setTitle("Wi-Fi Hotspot Map");
        } else {
        	actionBar.setTitle("Wi-Fi Hotspot List");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	if(getIntent() != null) {
    		// The mode is fixed for this instance; switching modes starts a new activity from
    		// onOptionsItemSelected.
    		needMapFragment = getIntent().getBooleanExtra(NEED_MAP_KEY, false);
    	}

    	if (needMapFragment) {
    		setContentView(R.layout.nearby_hotspot_map_fragment);
    		mPrgbar = (ProgressBar) findViewById(R.id.prgbar);
    		// The spinner stays up until the first loader result arrives, and onLoadFinished
    		// dismisses it.
    		pd = new ProgressDialog(this);
    		pd.setIconAttribute(android.R.attr.alertDialogIcon);
    		pd.setTitle("");
    		pd.setMessage("Waiting for Location updates...");
    		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		pd.show();
    	} else {
    		setContentView(R.layout.nearby_hospot_list_fragment);
    		// The header text view exists only in list mode, and addListItems writes the range
    		// message into it.
    		tv = (TextView)findViewById(R.id.message_text);
    	}

    	range = AppSettings.getHotspotRange();

    	// Registered here and unregistered in onDestroy, so the receiver covers the whole life of
    	// the activity.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(BROADCAST_ON_EXCEPTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needMapFragment)
            setUpMapIfNeeded();
        else {
            setUpListIfNeeded();
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
	protected void onDestroy() {
    	// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

    private void processSearch(String query) {
    	// Clearing the saved fix lets the next onLocationChanged restart the loader around the
    	// searched point.
    	mSavedLocation = null;
        // once user start to search again, location will be the marker
    	isFirstTimeZoomMyLocation = true;
    	isSearch = true;
        if (query == null || query.equals(""))
            return;

        // Asks for at most one match. An IOException is only printed and leaves the marker and the
        // center as they were.
        Geocoder geocoder = new Geocoder(this);
        try {
            List<Address> addressList = geocoder.getFromLocationName(query, 1);

            // No match leaves the previous marker, bounds and location unchanged.
            if (addressList != null && addressList.size() > 0)
            {
                Address address = addressList.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

                if (mLastKnownMarker != null ) {
                    mLastKnownMarker.remove();
                }


                mLastKnownMarker = mMap.addMarker( new MarkerOptions()
                        .position(latLng)
                        .title(query));
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                // The geocoded point becomes the new center, which moveToMyLocation,
                // onCreateLoader and onInfoWindowClick read.
                location = new Location("");
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());

                // Shown until addMarkers draws a marker or gets an empty result.
                mPrgbar.setVisibility(View.VISIBLE);

                // Offsetting range·√2 miles along headings 45° and 225° gives the NE and SW
                // corners of a square whose sides are about range miles from the center. With
                // range 10 the offset is 16093.4 × 1.4142 ≈ 22759 m.
                bounds = new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(latLng, range * 1609.34 * Math.sqrt(2), 45))
                .include(SphericalUtil.computeOffset(latLng, range * 1609.34 * Math.sqrt(2), 225))
                .build();

            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the map asynchronously from the {@link SupportMapFragment} if it has not already
     * been obtained; {@link #onMapReady(GoogleMap)} receives it.
     * <p>
     * Since the activity may only have been stopped or paused, {@link #onCreate(Bundle)} may not
     * be called again, so this method is called in {@link #onResume()}.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            // onMapReady receives the map later. Until then mMap stays null, so another onResume
            // issues the request again.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(googleMap != null) {
            mMap = googleMap;
            try {
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                // This call throws SecurityException without location permission. Because it comes
                // before the listener and adapter setup, a denial leaves taps and info windows
                // unhandled.
                mMap.setMyLocationEnabled(true);
                mMap.setOnMyLocationButtonClickListener(this);
                mMap.setOnInfoWindowClickListener(this);
                mMap.setInfoWindowAdapter(new mInfoWindowAdapter());

                // A tap makes the tapped point the search center, the same way a geocoded query
                // does.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        //if user actively click a location
                        mSavedLocation = null;
                        if (mLastKnownMarker != null ) {
                            mLastKnownMarker.remove();
                        }

                        mLastKnownMarker = mMap.addMarker(new MarkerOptions().position(point));
                        location = new Location("");
                        location.setLatitude(point.latitude);
                        location.setLongitude(point.longitude);
                        LatLng latLng = point;
                        bounds = new LatLngBounds.Builder()
                        .include(SphericalUtil.computeOffset(latLng, range * 1609.34 * Math.sqrt(2), 45))
                        .include(SphericalUtil.computeOffset(latLng, range * 1609.34 * Math.sqrt(2), 225))
                        .build();

                        // isSearch makes moveToMyLocation keep the tapped point. With
                        // mSavedLocation cleared, the next location update restarts the loader
                        // around it.
                        isSearch = true;
                        mPrgbar.setVisibility(View.VISIBLE);
                        moveToMyLocation();
                    }

                });

            } catch (SecurityException ex) {
                Log.e(TAG, "Attempted to set location enabled but used had denied/revoked permission");
            }
        }
    }

    /**
     * Creates the hotspot list fragment
     */
    private void setUpListIfNeeded() {
		// Looks up the fragment declared in the list layout. If it is absent, mList stays null and
		// addListItems does nothing.
		mList = (HotspotListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.list);
	}

    /**
     * move camera to my current location so that the hotspot range is visible
     */
    private void moveToMyLocation() {
    	// Does nothing until the inherited API client is connected, so early location updates
    	// change neither bounds nor camera.
    	if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Only a non-search center is replaced by the last fused fix, which may be null.
            if (!isSearch)
            	location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    		Log.d(TAG, "last location: " + location);

    		if (location != null) {
    			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    			bounds = new LatLngBounds.Builder()
    			.include(SphericalUtil.computeOffset(latLng, range * 1609.34 * Math.sqrt(2), 45))
    			.include(SphericalUtil.computeOffset(latLng, range * 1609.34 * Math.sqrt(2), 225))
    			.build();

                //indicate user already moved to my location
    			if(needMapFragment && mMap != null){
                    isFirstTimeZoomMyLocation = false;
    	            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
    	            mMap.animateCamera(cu);
    			}
    		}
    	}
    }
    /**
     * update the hotspot list fragment 
     * @param hotspots
     */
    private void addListItems(ArrayList<Hotspot> hotspots) {
		if (mList != null) {
			mList.onSetListAdapter();
			if (hotspots == null || hotspots.isEmpty()) {
				// Formats the message with the range, for example 10.0 miles.
				tv.setText(String.format(getString(R.string.no_hotspots_in_range_long), range));
			} else {
				tv.setText(String.format(getString(R.string.nearby_hotspots_format_long), range));
			}
			mList.onUpdateHotspotList(hotspots,true);
			mList.onNotifyDataSetChanged();
		}
	}
    /**
     * add the hotspot markers on the map
     * @param hotspots
     */
    private void addMarkers(ArrayList<Hotspot> hotspots) {
    	// Returns before any drawing until both the map and the bounds exist.
    	if(mMap == null || bounds == null) {return;}
    	HashMap<String,String> map = new HashMap<String,String>();
    	if (hotspots!= null && hotspots.size() >0){
    		// Sorting nearest first makes the 50-point cap below keep the closest hotspots.
    		if (location != null)
                hotspots =  (ArrayList<Hotspot>) sortLocations(hotspots,location.getLatitude(),location.getLongitude()); 
    		int hotspotCount = 0;
    		for (int i = 0; i < hotspots.size(); ++i) {
    			Hotspot hs = hotspots.get(i);

    			LatLng pos = new LatLng(hs.getCoordLatitude(), hs.getCoordLongitude());

    			// Hotspots with either of these two SSIDs get the blue pin, and all others get
    			// green.
    			boolean attWifi = (hs.getSsid()!= null && (hs.getSsid().equals("attwifi")||hs.getSsid().equals("AT&T Wi-Fi")));

    			// Relative distance is in meters and is compared with the range in meters;
    			// negative distances are skipped.
    			if(hs.getRelativeDistance() >=0 && hs.getRelativeDistance() <= range*1609.34){
    				// Distinct positions are counted by a "lat,lng" key. A duplicate position
    				// still gets a marker but does not add to the count. After 50 distinct points,
    				// the next in-range hotspot ends the method.
    				String point = hs.getCoordLatitude()+","+hs.getCoordLongitude();
    				if (hotspotCount == 50)
                        return;
    				if (!map.containsKey(point))
                    {
    					map.put(point, point);
    					++hotspotCount;
                    }

    				mMap.addMarker( new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(attWifi ? R.drawable.map_pin_blue : R.drawable.map_pin_green))
                            .position(pos)
                            .title(hs.getVenueName())
                            .snippet(hs.getVenueDescription()+"\n"+
									hs.getVenueAddress()+", "+
									hs.getCityName()+", "+
									hs.getRegionCode()+" "+
									hs.getPostalCode()+", "+
									hs.getCountryCode()+"\n"+
									String.format("%.2f",hs.getRelativeDistance()/1609.34)+" miles"+"\n"+
									hs.getSsid())
							);
    				// Hides the progress bar once any in-range marker is drawn.
    				mPrgbar.setVisibility(View.GONE);
    			}
    		}
    	}
    	else
    	{
    		mPrgbar.setVisibility(View.GONE);
    	}
    }
    /**
     * Sort a location list by distance from the current location
     */
    public static List<Hotspot> sortLocations(List<Hotspot> hotspots,final double latitude, final double longitude) {

        // Sorts the list in place and returns the same list. Each comparison recomputes both
        // distances, taking results[0], the distance in meters.
        Collections.sort(hotspots, new Comparator<Hotspot>() {
            @Override
            public int compare(final Hotspot lhs, final Hotspot rhs) {
                final float[] resultsA = new float[3];
                Location.distanceBetween(latitude, longitude, lhs.getCoordLatitude(),
                        lhs.getCoordLongitude(), resultsA);
                final Float a = resultsA[0];
                final float[] resultsB = new float[3];
                Location.distanceBetween(latitude, longitude, rhs.getCoordLatitude(),
                        rhs.getCoordLongitude(), resultsB);
                final Float b = resultsB[0];
                // Ascending order, nearest first.
                return (a.compareTo(b));
            }
        });
        return hotspots;
    }
    /**
     * add a circle around current location
     */
    private void addCircle (){
        if(mMap == null || location == null) {return;}
        CircleOptions circleOptions = new CircleOptions()
        .center(new LatLng(location.getLatitude(), location.getLongitude()))
        .radius(range*1609.34); // In meters
        mMap.addCircle(circleOptions);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Clearing isSearch makes later moveToMyLocation calls use the device fix. Returning false
        // lets the map still run its own centering.
        isSearch = false;
        Toast.makeText(this, "MyLocation button clicked", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Opens directions from the current center to the clicked marker's position.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude()
                        + "&daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude)));
    }

    /**
     * One inflated view is reused for every marker's info window.
     */
    class mInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

        private final View mContents;
        mInfoWindowAdapter(){
            mContents = getLayoutInflater().inflate(R.layout.hotspot_info_window_view, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            // Returns null when there is no snippet, so the map draws its default contents. The
            // search and tap center marker has no snippet.
            if(marker != null && marker.getSnippet()!= null) {
            	return mContents;
            } else {
            	return null;
            }  
        }

        private void render(Marker marker, View view) {
        	if(marker != null && marker.getSnippet()!= null) {
        		// The first snippet line, the venue description, selects the logo image.
        		String venueLogo = marker.getSnippet().split("\n")[0];
        		ImageView img = ((ImageView)view.findViewById(R.id.venue));
        		img.setImageResource(Hotspot.getImageId(venueLogo));
        		String title = marker.getTitle();
        		TextView titleUi = ((TextView) view.findViewById(R.id.title));
        		titleUi.setText(title);
                TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
	            snippetUi.setText(marker.getSnippet());
	        } else {
	        	marker.hideInfoWindow();
	        }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Null keeps the default window frame and fills it through getInfoContents.
            return null;
        }
    }

	@Override
	public void onLocationChanged(Location location) {
		// Only the first update after mSavedLocation is cleared does anything; later updates are
		// ignored until it is cleared again.
		if (mSavedLocation == null){
			mSavedLocation = location;

			if (isSearch) {
				moveToMyLocation();
				// restartLoader discards loader 0 and builds a new one, so the new bounds and
				// center are used.
				getSupportLoaderManager().restartLoader(0, null, this);
			} else {
				// this.location is the field, since the parameter shadows it. With no center yet,
				// moveToMyLocation takes the last fused fix rather than this parameter, and
				// initLoader then reuses loader 0 if it already exists.
				if(this.location == null){
					moveToMyLocation();
					getSupportLoaderManager().initLoader(0, null, this);
				}
			}
		}
	}

	@Override
	public Loader<ArrayList<Hotspot>> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "loader created");
		// The loader captures the bounds and center at creation, so a new center needs
		// restartLoader.
		return new HotspotLoader(this, bounds, location);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Hotspot>> loader, ArrayList<Hotspot> hotspots) {
		Log.d(TAG, "loader finished");
		// The dialog exists only in map mode, so it is dismissed only on this branch.
		if (needMapFragment) {
			addMarkers(hotspots);
			pd.dismiss();
		}
		else
			addListItems(hotspots);
	}


	@Override
	public void onLoaderReset(Loader<ArrayList<Hotspot>> loader) {
		Log.d(TAG, "loader reset");
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish(); 
            // Finishes this screen and brings the home activity forward, clearing activities above
            // it.
            Intent intent = new Intent(this,NDHomeActivity.class);
            // clear the activities above the home screen
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("startup", false);
            startActivity(intent);
            return true;
        case R.id.menu_hotspot_listview:
        	// A new instance without the extra opens in list mode.
        	startActivity(new Intent(this,NearbyHotspotActivity.class));
        	return true;
        case R.id.menu_hotspot_mapview:
        	Intent i = new Intent(this,NearbyHotspotActivity.class);
            i.putExtra(NearbyHotspotActivity.NEED_MAP_KEY, true);
            startActivity(i);
            return true;
        case R.id.menu_hotspot_options:
        	Intent in = new Intent(this,NearbyHotspotPrefActivity.class);
            if(needMapFragment ) {
                in.putExtra(NearbyHotspotActivity.NEED_MAP_PREF, true);
            }
            startActivity(in);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
