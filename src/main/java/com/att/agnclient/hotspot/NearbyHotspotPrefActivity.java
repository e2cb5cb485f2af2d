/*
 * Shows a settings screen for a hotspot search range kept under the key "pref_range" in the
 * application's default shared preferences. The activity reads a boolean extra when it is created
 * and passes it back as "map_fragment" when the Up arrow returns to NearbyHotspotActivity. The
 * nested fragment checks the range in two places. A change listener rejects bad input before it is
 * stored. A shared-preference listener, active only between onResume and onPause, puts back the
 * range read at creation when a stored value falls outside the limits. Both parse the text with 0
 * as the fallback, so empty or non-numeric input fails as below the minimum.
 */
package com.att.agnclient.hotspot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * Entry point to access preferences of Nearby hotspots
 */
public class NearbyHotspotPrefActivity  extends Activity{

  private NearbyHotspotPreferenceFragment mFragment = null;
  private boolean needMapFragment = false;
  /**
   * Intent extra key read in onCreate; a missing extra counts as false.
   */
  public static final String NEED_MAP_PREF = "map_pref";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The extra is read before super.onCreate, so needMapFragment is already set when any later
    // callback runs.
    if(getIntent() != null)
      needMapFragment = getIntent().getBooleanExtra(NEED_MAP_PREF, false);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.nearby_hotspot_pref_activity);
    // Display the fragment as the main content
    // A new fragment is added only on first creation; after recreation the restored one is reused.
    if (savedInstanceState == null) {
      mFragment = new NearbyHotspotPreferenceFragment();
      getFragmentManager().beginTransaction()
        .add(R.id.nearby_hotspot_pref_content, mFragment)
        .commit();
    } else {
      // After recreation the framework has already restored the fragment into the container. It is
      // found by container id, because adding a new one would put a second copy on top.
      mFragment = (NearbyHotspotPreferenceFragment) getFragmentManager()
        .findFragmentById(R.id.nearby_hotspot_pref_content);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) { 
    // Up finishes this screen and starts NearbyHotspotActivity explicitly, adding "map_fragment" =
    // true only when this screen was opened with NEED_MAP_PREF true; every other item goes to the
    // default handling.
    if (item.getItemId() == android.R.id.home){
      // finishing current activity and sending name of intent on top of hotspot pref activity to show correctly on navigating back
      finish(); 
      Intent intent = new Intent(this, NearbyHotspotActivity.class);
      if(needMapFragment)
        intent.putExtra("map_fragment", true);
      startActivity(intent);
      return true;
    }
    else {
      return super.onOptionsItemSelected(item);   
    }
  }

  @Override
  protected void onStart(){
    super.onStart();
    ActionBar aBar = this.getActionBar();
    // Shows the Up arrow whose android.R.id.home click onOptionsItemSelected handles.
    aBar.setDisplayHomeAsUpEnabled(true);
    aBar.setTitle("Wi-Fi Hotspot Range");
    // Setting tranparent icon to not show default logo
    aBar.setIcon(android.R.color.transparent);
  }

  /**
   * Preference UI built from R.xml.hotspotfinderpref; it also listens for shared preference
   * changes while resumed.
   */
  public static class NearbyHotspotPreferenceFragment
    extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "NearbyHotspotPrefActivity";
    private static EventLog eLog = EventLog.getInstance();

    protected SharedPreferences mPrefs = null;
    /**
     * Bounds are inclusive. The minimum message receives two format arguments, MIN_HOTSPOT_RANGE
     * and MIN_HOTSPOT_RANGE/5280; for example, 0.002/5280 is about 3.79e-7.
     */
    public final float MIN_HOTSPOT_RANGE = 0.002f;
    public final float MAX_HOTSPOT_RANGE = 100f;
    /**
     * Range as it stood when onCreate ran. Accepted edits do not update it, so later rejections
     * restore this creation-time value.
     */
    private String mRange = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      final Context context = this.getActivity();
      AGNCApp myApp = AGNCApp.getInstance();
      Context appContext = myApp.getApplicationContext();
      mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
      addPreferencesFromResource(R.xml.hotspotfinderpref);
      eLog.writeLn(TAG, "Entered onActivityCreated", false);
      // Locks the host activity to portrait when the app-wide flag asks for it.
      if (AGNCApp.isLockPortPrefs())
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      getPreferenceScreen().setTitle(R.string.pref_map_options);
      // With no stored value, the summary starts with an empty range followed by a space.
      mRange = mPrefs.getString("pref_range", "");
      final EditTextPreference pref_range = (EditTextPreference) findPreference("pref_range");
      pref_range.setSummary(mRange + " " + getString(R.string.pref_range_summary));
      pref_range.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValueObject) {
          // Trace: "abc" or "" leaves range at 0 and is rejected below 0.002; "150" is over 100
          // and is rejected; "5" passes and is stored.
          String newValue = (String) newValueObject;
          float range = 0;
          if(newValue != null && !newValue.isEmpty()){
            try{
              range = Float.parseFloat(newValue);
            }catch(NumberFormatException _nfe){}
          }

          EditTextPreference prefRange = (EditTextPreference) findPreference("pref_range");
          if(range > MAX_HOTSPOT_RANGE) {
            String msg = String.format(getString(R.string.pref_err_max_range_value),MAX_HOTSPOT_RANGE);
            Toast toastMsg = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toastMsg.show();
            return false;  //Indicate that the new value should NOT be stored
          } else if(range < MIN_HOTSPOT_RANGE) {
            String msg = String.format(getString(R.string.pref_err_min_range_value),MIN_HOTSPOT_RANGE, MIN_HOTSPOT_RANGE/5280);
            Toast toastMsg = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toastMsg.show();
            return false;  //Indicate that the new value should NOT be stored
          }
          // Updates the text and summary right away; returning true also lets the framework
          // persist the value.
          prefRange.setText(newValue);
          prefRange.setSummary(newValue + " " + getString(R.string.pref_range_summary));
          return true;  //Indicate that the new value should be stored
        }
      }
      );
    }// end onCreate

    @Override
    public void onStart() {
      super.onStart();
    }

    @Override
    public void onResume() {
      super.onResume();
      // Registration here is paired with unregistration in onPause, so changes are seen only while
      // the fragment is resumed.
      if(getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
      if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      mPrefs.edit().commit();
      super.onPause();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }// end onDestroy

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      if (key.equals("pref_range")){
        String newRange = prefs.getString(key, "");
        float range = 0;
        if(newRange != null && !newRange.isEmpty()){
          try{
            range = Float.parseFloat(newRange);
          }catch(NumberFormatException _nfe){}
        }

        // Handles out-of-range values that reach storage by another route. It writes mRange back
        // into the preference and explains the limit with a toast. A value within range is left
        // alone.
        if(range > MAX_HOTSPOT_RANGE){
          EditTextPreference prefRange = (EditTextPreference) findPreference(key);
          prefRange.setText(mRange);
          String msg = String.format(getString(R.string.pref_err_max_range_value),MAX_HOTSPOT_RANGE);
          Toast toastMsg = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
          toastMsg.show();
        }else if(range < MIN_HOTSPOT_RANGE) {
          EditTextPreference prefRange = (EditTextPreference) findPreference(key);
          prefRange.setText(mRange);
          String msg = String.format(getString(R.string.pref_err_min_range_value),MIN_HOTSPOT_RANGE, MIN_HOTSPOT_RANGE/5280);
          Toast toastMsg = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
          toastMsg.show();
        }
      }
    }
    /**
     * Puts the host activity's action bar in standard navigation mode with the Up arrow shown.
     */
    public void workwithStandardActionBar() {
      android.app.ActionBar actionBar = getActivity().getActionBar();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }// end Fragment
}
