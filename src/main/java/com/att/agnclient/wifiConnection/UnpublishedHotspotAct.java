/*
 * Shows and edits three text settings for an unpublished hotspot: an SSID, a login template and a
 * method. They can only be edited while the "pref_unpublished_wifi_enabled" flag is true. The
 * activity's onCreate places the nested preference fragment over the window content. The
 * fragment's onCreate reads the default shared preferences and sets each field's enabled state and
 * summary, falling back to a resource string when the stored value is empty. A shared-preference
 * listener, registered in onResume and removed in onPause, reapplies those states whenever the
 * flag changes. The Up button returns to HotspotDirSettingsAct.
 */
package com.att.agnclient.wifiConnection;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.att.agnclient.preferences.HotspotDirSettingsAct;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * 
 * Unpublished Hotspot Activity. This activity manages the unpublished hotspot preference fragment.
 */
public class UnpublishedHotspotAct extends Activity {

	/**
	 * Preference screen built from R.xml.unpublished_hotspot; it keeps the three text fields in
	 * step with the enabled flag both at creation and while it is visible.
	 */
	public static class UnpublishedPrefFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		final Context context = getActivity();

		private Preference mUnpublishedWifi = null;
		protected SharedPreferences mPrefs = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mPrefs = PreferenceManager.getDefaultSharedPreferences((AGNCApp.getInstance()
					.getApplicationContext()));
			addPreferencesFromResource(R.xml.unpublished_hotspot);

			// One listener serves all three fields: it stores the typed text and shows it as the
			// summary, and returning true lets the preference persist the new value as well.
			Preference.OnPreferenceChangeListener perferenceChangeListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					EditTextPreference etp = (EditTextPreference) pref;
					String str = (String) newValue;

					etp.setText(str);
					etp.setSummary(str);// update the perfernce summary to show selected value
					return true;
				}
			};

			// set up ssid preference
			boolean isWifiEnabled = mPrefs.getBoolean("pref_unpublished_wifi_enabled", false);
			// The cast assumes the XML declares this key as an EditTextPreference; if the key is
			// absent, findPreference returns null and the next call throws.
			EditTextPreference ssid = (EditTextPreference) findPreference("pref_unpublished_ssid");
			ssid.setEnabled(isWifiEnabled);
			String ssidStr = mPrefs.getString("pref_unpublished_ssid", "");
			
			// show the default summary of ssid preference when there's no value set
			if(ssidStr.equals("")){
				ssidStr = getString(R.string.pref_unpublished_ssid_summary);
			}
			ssid.setSummary(ssidStr);
			ssid.setOnPreferenceChangeListener(perferenceChangeListener);

			// set up login template preference
			EditTextPreference loginTemplate = (EditTextPreference) findPreference("pref_unpublished_login_template");
			loginTemplate.setEnabled(isWifiEnabled);
			String loginTemplateStr = mPrefs.getString("pref_unpublished_login_template", "");
			
			// show the default summary of loginTemplate preference when there's no value set
			if(loginTemplateStr.equals("")){
				loginTemplateStr = getString(R.string.pref_unpublished_login_template_summary);
			}
			loginTemplate.setSummary(loginTemplateStr);
			loginTemplate.setOnPreferenceChangeListener(perferenceChangeListener);

			// set up method preference
			EditTextPreference region = (EditTextPreference) findPreference("pref_unpublished_method");
			region.setEnabled(isWifiEnabled);
			String method = mPrefs.getString("pref_unpublished_method", "");
			
			// show the default summary of method preference when there's no value set
			if(method.equals("")){
				method = getString(R.string.pref_unpublished_method_summary);
			}
			region.setSummary(method);
			region.setOnPreferenceChangeListener(perferenceChangeListener);

			mUnpublishedWifi = findPreference(getString(R.string.pref_unpublished_wifi_hotspots));
		}

		@Override
		public void onResume() {
			super.onResume();

			// Only registers when a preference screen and its storage exist, so a fragment without
			// a loaded screen resumes quietly.
			if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
				getPreferenceScreen().getSharedPreferences()
						.registerOnSharedPreferenceChangeListener(this);
			}
		}

		@Override
		public void onPause() {
			if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
				getPreferenceScreen().getSharedPreferences()
						.unregisterOnSharedPreferenceChangeListener(this);
			}

			mPrefs.edit().commit();

			super.onPause();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so the
			// comparison below ignores the long/aspect and other layout flags.
			int screenSize = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			View v = super.onCreateView(inflater, container, savedInstanceState);

			if (v != null) {
				ListView lv = (ListView) v.findViewById(android.R.id.list);

				// negative left padding on extra-large screens
				if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// Left padding is scaled by display density, for example density 2.0 gives -36
					// * 2.0 = -72 pixels; right padding stays 14 raw pixels, and other screen
					// sizes get a flat 10 pixels on every side.
					final float sc = Resources.getSystem().getDisplayMetrics().density;
					int left = (int) (-36 * sc);
					int top = 0;
					int right = 14;
					int bottom = 0;

					lv.setPadding(left, top, right, bottom);
				} else {

					lv.setPadding(10, 10, 10, 10);
				}
			}

			return v;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			// Only the enabled flag is handled here, since text edits already update themselves
			// through the change listener; isAdded guards getString, which needs an attached
			// fragment.
			if (key.equals("pref_unpublished_wifi_enabled") && isAdded()) {
				boolean isWifiEnabled = prefs.getBoolean(key, false);
				EditTextPreference ssid = (EditTextPreference) findPreference("pref_unpublished_ssid");

				String ssidStr = prefs.getString("pref_unpublished_ssid", "");

				// Unlike onCreate, each field is null-checked here, so a missing preference is
				// skipped rather than throwing.
				if(ssid != null){
					ssid.setEnabled(isWifiEnabled);
					
					if(ssidStr.equals("")){
						ssidStr = getString(R.string.pref_unpublished_ssid_summary);
					}
					
					ssid.setSummary(ssidStr);
				}

				EditTextPreference loginTemplate = (EditTextPreference) findPreference("pref_unpublished_login_template");

				if(loginTemplate != null){
					loginTemplate.setEnabled(isWifiEnabled);
					
					String loginStr = prefs.getString("pref_unpublished_login_template", "");
					
					if(loginStr.equals("")){
						loginStr = getString(R.string.pref_unpublished_login_template_summary);
					}
					
					loginTemplate.setSummary(loginStr);
				}

				EditTextPreference method = (EditTextPreference) findPreference("pref_unpublished_method");

				if(method != null){
					method.setEnabled(isWifiEnabled);
					
					String methodStr = prefs.getString("pref_unpublished_method", "");
					
					if(methodStr.equals("")){
						methodStr = getString(R.string.pref_unpublished_method_summary);
					}
					
					method.setSummary(methodStr);
				}

			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replacing into android.R.id.content makes the fragment fill the window; on recreation a
		// new fragment replaces whatever one was restored.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new UnpublishedPrefFragment()).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActionBar actionBar = getActionBar();
		// A transparent colour resource is used as the icon so the left-side icon does not show.
		actionBar.setIcon(android.R.color.transparent); // hide the icon on the left of actionbar
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Unpublished Hotspots");
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item makes this method return true, so items other than Home are also reported as
		// handled.
		switch (item.getItemId()) {
		case android.R.id.home:

			Intent intent = new Intent(this, HotspotDirSettingsAct.class);
			// CLEAR_TOP removes any activities above an existing HotspotDirSettingsAct instead of
			// stacking a new one, and "startup" is passed as false.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startup", false);
			startActivity(intent);

			break;
		}

		return true;
	}
}
