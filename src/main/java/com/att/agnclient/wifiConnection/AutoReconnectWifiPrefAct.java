/*
 * Settings screen for auto-reconnect and auto-switching Wi-Fi: the activity only hosts the
 * preference fragment and sets up its action bar and menu. The fragment loads the preferences from
 * XML and attaches click listeners to three checkboxes. It also attaches range-checking change
 * listeners to the interval and signal-level fields. configureAutoReconnectPrefs enables, disables
 * or resets the dependent preferences according to the AppSettings flag that allows a user
 * override and the user's own override checkbox. Turning the override off saves the current values
 * under pref_override_* keys and turning it back on restores them. Unchecking auto-reconnect or
 * auto-switch cancels any pending auto switch through the Controller.
 */
package com.att.agnclient.wifiConnection;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.preferences.CredentialPreferenceActivity;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

@SuppressWarnings("deprecation")
public class AutoReconnectWifiPrefAct extends AGNCBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The preference fragment replaces the activity's whole content view.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new AutoReconnectSettingsPrefFragment()).commit();

	}

	@Override
	protected void onStart(){
		super.onStart();
		// The icon is set to a transparent color so that only the fixed title and the Up arrow
		// show.
		ActionBar actionBar = this.getActionBar();
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Auto Reconnect");
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removing Hotspot Directory option from Menu
		menu.removeItem(R.id.item_hotspot_directory);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, so no selection reaches the base handler; only Up acts,
	 * reopening the credential preferences with CLEAR_TOP and startup set to false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation returns to the credential preferences
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, CredentialPreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startup", false);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onDialogDone(String tag, Object returnValue) {

	}


	/**
	 * Owns the preference widgets; all of its listeners read and write the same default
	 * SharedPreferences held in mPrefs.
	 */
	public static class AutoReconnectSettingsPrefFragment extends PreferenceFragment  {
		/**
		 * Inclusive bounds enforced by the change listener: interval 2 to 3600 and signal level 10
		 * to 90.
		 */
		public static final int MIN_ASW_INTERVAL = 2;
		public static final int MAX_ASW_INTERVAL = 3600;
		public static final int MIN_ASW_SIGLEVEL = 10;
		public static final int MAX_ASW_SIGLEVEL = 90;

		/**
		 * Set in onCreate; until then configureAutoReconnectPrefs does nothing.
		 */
		protected SharedPreferences mPrefs = null;
		/**
		 * Application context captured when the fragment is constructed; used by the validation
		 * toasts.
		 */
		final Context context = AGNCApp.getInstance().getApplicationContext();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Masks the screen layout down to its size class so it can be compared with
			// SCREENLAYOUT_SIZE_XLARGE.
			int size = getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK;
			View view = super.onCreateView(inflater, container, savedInstanceState);

			if (view != null) {
				ListView lv = (ListView) view.findViewById(android.R.id.list);
				// right align for tablet
				if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					int align = 0;
					float scale = Resources.getSystem().getDisplayMetrics().density;
					// -36dp converted to pixels: at density 2.0 this gives -72 px of left padding;
					// other screen sizes get 10 px on all sides.
					align = (int) (-36 * scale);
					lv.setPadding(align, 0, 14, 0);
				} else {
					lv.setPadding(10, 10, 10, 10);
				}
			}

			return view;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The preferences must be inflated before any findPreference call below can find them.
			addPreferencesFromResource(R.xml.auto_reconnect_pref);

			Context context = AGNCApp.getInstance().getApplicationContext();
			mPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			// Listeners and summaries are attached only on a fresh create; when the fragment is
			// recreated from saved state this block is skipped.
			if (savedInstanceState == null) {
				configureAutoReconnectPrefs();

				final CheckBoxPreference AutoSwitchWiFiAllowUserOverride = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_user_override");
				final CheckBoxPreference AutoReconnectEnabled = (CheckBoxPreference) findPreference("pref_autoreconnect_user");
				final CheckBoxPreference AutoSwitchWiFiEnabled = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_enabled");
				final CheckBoxPreference AutoSwitchWiFiUserPrompt = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_prompt_user");
				final EditTextPreference AutoSwitchWiFiInterval = (EditTextPreference) findPreference("pref_autoswitch_WiFi_interval_user");
				final EditTextPreference AutoSwitchWiFiSignalLevel = (EditTextPreference) findPreference("pref_autoswitch_WiFi_signal_user");

				// The checkbox has already toggled when this runs, so isChecked returns the new
				// state.
				Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {

				    @Override
					public boolean onPreferenceClick(Preference preference) {
                        boolean cancelAutoSwitchWiFi = false;

						if (preference.getKey().equals("pref_autoswitch_WiFi_user_override")) {

							// Override just turned on: restore the saved pref_override_* values,
							// falling back to the current values if none were saved. Override just
							// turned off: save the current values with a synchronous commit,
							// before configureAutoReconnectPrefs resets them to defaults.
							if (AutoSwitchWiFiAllowUserOverride.isChecked()) {
								AutoReconnectEnabled.setChecked(mPrefs.getBoolean("pref_override_autoreconnect", AutoReconnectEnabled.isChecked()));
								AutoSwitchWiFiEnabled.setChecked(mPrefs.getBoolean("pref_override_autoswitchwifi", AutoSwitchWiFiEnabled.isChecked()));
								AutoSwitchWiFiUserPrompt.setChecked(mPrefs.getBoolean("pref_override_asw_prompt", AutoSwitchWiFiUserPrompt.isChecked()));
								AutoSwitchWiFiInterval.setText(mPrefs.getString("pref_override_asw_interval", AutoSwitchWiFiInterval.getText()));
								AutoSwitchWiFiInterval.setSummary(mPrefs.getString("pref_override_asw_interval", AutoSwitchWiFiInterval.getText()));
								AutoSwitchWiFiSignalLevel.setText(mPrefs.getString("pref_override_asw_siglevel", AutoSwitchWiFiSignalLevel.getText()));
								AutoSwitchWiFiSignalLevel.setSummary(mPrefs.getString("pref_override_asw_siglevel", AutoSwitchWiFiSignalLevel.getText()));
							} else {
								SharedPreferences.Editor editor = mPrefs.edit();
								editor.putBoolean("pref_override_autoreconnect", AutoReconnectEnabled.isChecked());
								editor.putBoolean("pref_override_autoswitchwifi", AutoSwitchWiFiEnabled.isChecked());
								editor.putBoolean("pref_override_asw_prompt",AutoSwitchWiFiUserPrompt.isChecked());
								editor.putString("pref_override_asw_interval", AutoSwitchWiFiInterval.getText());
								editor.putString("pref_override_asw_siglevel", AutoSwitchWiFiSignalLevel.getText());
								editor.commit();
							}

						} else if (preference.getKey().equals("pref_autoreconnect_user")) {
                            // Only unchecking auto-reconnect or auto-switch cancels a pending auto
                            // switch; checking them does nothing here.
                            cancelAutoSwitchWiFi = !AutoReconnectEnabled.isChecked();
						} else if (preference.getKey().equals("pref_autoswitch_WiFi_enabled")) {
                            cancelAutoSwitchWiFi = !AutoSwitchWiFiEnabled.isChecked();
						}

						if (cancelAutoSwitchWiFi)
                        {
                            Controller controller = Controller.getInstance();
                            if (controller != null)
                            {
                                controller.cancelAutoSwitchWiFi(false);
                            }
                        }

                        // Any of the three checkboxes can change which dependent preferences are
                        // enabled, so the rules are re-applied.
                        if (preference.getKey().equals("pref_autoswitch_WiFi_user_override") ||
								preference.getKey().equals("pref_autoreconnect_user") ||
								preference.getKey().equals("pref_autoswitch_WiFi_enabled")) {
                            // dependencies might need to be updated when user changes values
                            configureAutoReconnectPrefs();
                        }

						// Returning false lets the preference's normal click handling go on.
						return false;
					}
				};

				AutoSwitchWiFiAllowUserOverride.setOnPreferenceClickListener(prefClickListener);
				AutoReconnectEnabled.setOnPreferenceClickListener(prefClickListener);
				AutoSwitchWiFiEnabled.setOnPreferenceClickListener(prefClickListener);
				// Summaries start from the values held in AppSettings rather than from the edit
				// text.
				AutoSwitchWiFiInterval.setSummary(Integer.toString(AppSettings.getAutoSwitchWiFiInterval()));
				AutoSwitchWiFiSignalLevel.setSummary(Integer.toString(AppSettings.getAutoSwitchWiFiSignalLevel()));

				Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Text that is not an integer is rejected with the toast for its key. For
						// example, "1" for the interval is rejected as below 2, while "45" for the
						// signal level is accepted.
						if (preference != null && newValue != null) {
							int newvalue = 0;
							try {
								newvalue = Integer.parseInt((String) newValue);
							} catch (NumberFormatException nfe) {
								if (preference.getKey().equals("pref_autoswitch_WiFi_interval_user")) {
									Toast.makeText(context, "Interval must be between " + MIN_ASW_INTERVAL + " and " + MAX_ASW_INTERVAL, Toast.LENGTH_SHORT).show();
								} else	if (preference.getKey().equals("pref_autoswitch_WiFi_signal_user")) {
									Toast.makeText(context,	"Signal strength must be between " + MIN_ASW_SIGLEVEL + " and " + MAX_ASW_SIGLEVEL, Toast.LENGTH_SHORT).show();
								}
								return false;
							}

							if (preference.getKey().equals("pref_autoswitch_WiFi_interval_user")) {
								if ((newvalue < MIN_ASW_INTERVAL) || (newvalue > MAX_ASW_INTERVAL)) {
									Toast.makeText(context, "Interval must be between " + MIN_ASW_INTERVAL + " and " + MAX_ASW_INTERVAL, Toast.LENGTH_SHORT).show();
									return false;
								} 
							} else	if (preference.getKey().equals("pref_autoswitch_WiFi_signal_user")) {
								if ((newvalue < MIN_ASW_SIGLEVEL) || (newvalue > MAX_ASW_SIGLEVEL)) {
									Toast.makeText(context,	"Signal strength must be between " + MIN_ASW_SIGLEVEL + " and " + MAX_ASW_SIGLEVEL, Toast.LENGTH_SHORT).show();
									return false;
								} 
							} 

							// The summary shows the accepted text, and returning true lets the
							// preference store it.
							preference.setSummary((String) newValue);
							return true;
						}

						return false;
					}
				};
				AutoSwitchWiFiInterval.setOnPreferenceChangeListener(prefChangeListener);
				AutoSwitchWiFiSignalLevel.setOnPreferenceChangeListener(prefChangeListener);
			}
		}

		/**
		 * Admin override not allowed: the override box is unchecked and disabled, and every other
		 * preference is reset to its default and disabled. Allowed but the user's override is off:
		 * the same reset happens. Override on: auto-reconnect is enabled, and the auto-switch
		 * settings depend on it and on the auto-switch box.
		 */
		private void configureAutoReconnectPrefs() {
			if (mPrefs != null) {
				final CheckBoxPreference AutoSwitchWiFiAllowUserOverride = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_user_override");
				final CheckBoxPreference AutoReconnectEnabled = (CheckBoxPreference) findPreference("pref_autoreconnect_user");
				final CheckBoxPreference AutoSwitchWiFiEnabled = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_enabled");
				final CheckBoxPreference AutoSwitchWiFiUserPrompt = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_prompt_user");
				final EditTextPreference AutoSwitchWiFiInterval = (EditTextPreference) findPreference("pref_autoswitch_WiFi_interval_user");
				final EditTextPreference AutoSwitchWiFiSignalLevel = (EditTextPreference) findPreference("pref_autoswitch_WiFi_signal_user");

				// States are read once, before any setChecked below, so each decision uses the
				// values as they stood on entry.
				boolean userOverride = AutoSwitchWiFiAllowUserOverride.isChecked();
				boolean autoReconnect = AutoReconnectEnabled.isChecked();
				boolean autoSwitchEnabled = AutoSwitchWiFiEnabled.isChecked();

				if (AppSettings.getAutoSwitchWiFiAllowUserOverride()) {
					// singles down dependencies (prefs grayed out or not)
						AutoSwitchWiFiAllowUserOverride.setEnabled(true);

						if (userOverride) {
							AutoReconnectEnabled.setEnabled(true);

							if (autoReconnect) { // singles down dependencies (prefs grayed out or not)
								AutoSwitchWiFiEnabled.setEnabled(true);
								// The prompt, interval and signal-level settings are editable only
								// while auto-switch itself is checked.
								AutoSwitchWiFiUserPrompt.setEnabled(autoSwitchEnabled);

								AutoSwitchWiFiInterval.setEnabled(autoSwitchEnabled);
								AutoSwitchWiFiSignalLevel.setEnabled(autoSwitchEnabled);
							} else {
								// With auto-reconnect off, auto-switch is forced off and greyed
								// out along with its three settings.
								AutoSwitchWiFiEnabled.setChecked(false);
								AutoSwitchWiFiEnabled.setEnabled(false);
								AutoSwitchWiFiUserPrompt.setEnabled(false);
								AutoSwitchWiFiInterval.setEnabled(false);
								AutoSwitchWiFiSignalLevel.setEnabled(false);
							}
						} else {
							// The user's override is off, so the values go back to the AppSettings
							// defaults and all inputs are locked.
							AutoReconnectEnabled.setChecked(AppSettings.getAutoReconnectDefault());
							AutoSwitchWiFiEnabled.setChecked(AppSettings.getAutoSwitchWiFiEnabledDefault());
							AutoSwitchWiFiUserPrompt.setChecked(AppSettings.getAutoSwitchWiFiUserPromptDefault());
							String autoswitchFreq = Integer.toString(AppSettings.getAutoSwitchWiFiIntervalDefault());
							String autoswitchSigLevel = Integer.toString(AppSettings.getAutoSwitchWiFiSignalLevelDefault());
							AutoSwitchWiFiInterval.setText(autoswitchFreq);
							AutoSwitchWiFiInterval.setSummary(autoswitchFreq);
							AutoSwitchWiFiSignalLevel.setText(autoswitchSigLevel);
							AutoSwitchWiFiSignalLevel.setSummary(autoswitchSigLevel);

							AutoReconnectEnabled.setEnabled(false);
							AutoSwitchWiFiEnabled.setEnabled(false);
							AutoSwitchWiFiUserPrompt.setEnabled(false);
							AutoSwitchWiFiInterval.setEnabled(false);
							AutoSwitchWiFiSignalLevel.setEnabled(false);
						}
				} else {
					// The admin flag disallows overrides, so the override box is forced off and
					// every value is reset to its default.
					AutoSwitchWiFiAllowUserOverride.setEnabled(false);
					AutoSwitchWiFiAllowUserOverride.setChecked(false);

					AutoReconnectEnabled.setChecked(AppSettings.getAutoReconnectDefault());
					AutoSwitchWiFiEnabled.setChecked(AppSettings.getAutoSwitchWiFiEnabledDefault());
					AutoSwitchWiFiUserPrompt.setChecked(AppSettings.getAutoSwitchWiFiUserPromptDefault());
					String autoswitchFreq = Integer.toString(AppSettings.getAutoSwitchWiFiIntervalDefault());
					String autoswitchSigLevel = Integer.toString(AppSettings.getAutoSwitchWiFiSignalLevelDefault());
					AutoSwitchWiFiInterval.setText(autoswitchFreq);
					AutoSwitchWiFiInterval.setSummary(autoswitchFreq);
					AutoSwitchWiFiSignalLevel.setText(autoswitchSigLevel);
					AutoSwitchWiFiSignalLevel.setSummary(autoswitchSigLevel);

					AutoReconnectEnabled.setEnabled(false);
					AutoSwitchWiFiEnabled.setEnabled(false);
					AutoSwitchWiFiUserPrompt.setEnabled(false);
					AutoSwitchWiFiInterval.setEnabled(false);
					AutoSwitchWiFiSignalLevel.setEnabled(false);
				}
			}
		}
	}
}
