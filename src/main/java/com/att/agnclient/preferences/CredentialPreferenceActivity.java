package com.att.agnclient.preferences;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.userAuthentication.ChangePasswordDialog;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.agnclient.wifiConnection.AutoReconnectWifiPrefAct;
import com.att.wificlient.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings hub: account, user id and access type, and the entries that open the password
 * change, auto-reconnect and hotspot directory settings.
 */
@SuppressWarnings("deprecation")
public class CredentialPreferenceActivity extends AGNCBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the existing fragment itself; adding another
		// here would stack a second copy over it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content,
					new CredentialPrefFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = this.getActionBar();
		// A transparent drawable stands in for the app icon, so the bar shows only the Up arrow
		// and the title.
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.pref_settings_title);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removing Hotspot Directory option from Menu
		menu.removeItem(R.id.item_hotspot_directory);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation returns to the home screen
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, NDHomeActivity.class);
			// If the home screen is already in the task, the activities above it are finished, so
			// Back from home does not return here.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startup", false);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Receives the fields of the Change Password dialog and asks the server to change the password;
	 * the home screen shows the outcome.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDialogDone(String tag, Object result) {
		if (tag.equals(ChangePasswordDialog.TAG)) {
			// The dialog must deliver a HashMap of strings; any other type fails this cast with
			// ClassCastException. A null result, such as a cancelled dialog, changes nothing.
			HashMap<String, String> pw_stuff = (HashMap<String, String>) result;
			if (pw_stuff == null)
				return;

			// The keys must match those the dialog puts in the map; a missing key passes null to
			// changePW.
			Controller.getInstance().changePW(pw_stuff.get("acct"), pw_stuff.get("uid"), pw_stuff.get("pw"), pw_stuff.get("new_pw"));
		}
	}

	public static class CredentialPrefFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.credential_preferences);

			// Account and user id show their current value as summary
			Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// All three preferences using this listener hold string values. Returning true
					// lets the new value be saved.
					preference.setSummary((String) newValue);
					return true;
				}
			};
			EditTextPreference account = (EditTextPreference) findPreference("pref_account");
			account.setSummary(AppSettings.getUserAccount());
			account.setOnPreferenceChangeListener(summaryListener);
			EditTextPreference user = (EditTextPreference) findPreference("pref_user");
			user.setSummary(AppSettings.getUserID());
			user.setOnPreferenceChangeListener(summaryListener);

			// Only the access types this device can use are offered
			ArrayList<String> types = new ArrayList<String>();
			types.add(AppSettings.ACCESS_TEXT_DEFAULT);
			types.add(AppSettings.ACCESS_TEXT_INTERNET);
			if (VpnEventMonitor.deviceSupportSSLT()) {
				types.add(AppSettings.ACCESS_TEXT_SSLT);
				types.add(AppSettings.ACCESS_TEXT_SSLT_DA);
			}
			if (VpnEventMonitor.deviceSupportIPSEC()) {
				types.add(AppSettings.ACCESS_TEXT_IPSEC);
				types.add(AppSettings.ACCESS_TEXT_IPSEC_DA);
			}
			String[] entries = types.toArray(new String[types.size()]);
			ListPreference accessType = (ListPreference) findPreference("pref_access_type");
			accessType.setEntries(entries);
			// Entries and values are the same texts, so the stored access type is the displayed
			// text. Renaming a text in AppSettings changes what is saved.
			accessType.setEntryValues(entries);
			accessType.setSummary(AppSettings.getAccessTypeString());
			accessType.setOnPreferenceChangeListener(summaryListener);

			findPreference("pref_change_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ChangePasswordDialog.newInstance(true).show(getFragmentManager(), ChangePasswordDialog.TAG);
					return true;
				}
			});

			// With an intent set, a click starts the activity without needing a click listener.
			findPreference("pref_auto_reconnect_settings").setIntent(new Intent(getActivity(), AutoReconnectWifiPrefAct.class));
			findPreference("pref_hotspot_dir_settings").setIntent(new Intent(getActivity(), HotspotDirSettingsAct.class));
		}
	}
}
