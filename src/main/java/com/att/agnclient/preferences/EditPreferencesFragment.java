/*
 * Builds the app's settings screen from the preferences XML resource, validates edits, and keeps
 * dependent controls in step with each other. onCreate inflates the screen and wires change
 * listeners that range-check the hotspot range and the auto-switch interval and signal level. It
 * also wires a click listener that saves or restores override snapshots and then calls
 * configureAutoReconnectPrefs to enable or lock the auto-reconnect and auto-switch controls. While
 * resumed, the fragment listens to shared-preference changes: it reverts an out-of-range stored
 * range to the cached mRange, applies access-type changes through setupAuthAccessTypePreferences,
 * and refreshes the unpublished-hotspot fields. The unpublished-hotspot group is removed from the
 * screen at creation and held in mUnpublishedWifi until restoreUnpublishedHotspotPreferences adds
 * it back.
 */
package com.att.agnclient.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * Acts as a shared-preference listener only between onResume and onPause. onCreate must run first,
 * because configureAutoReconnectPrefs returns early while mPrefs is null.
 */
public class EditPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "EditPreferencesActivity";  //Logging
    private EventLog eLog = EventLog.getInstance();
    protected SharedPreferences mPrefs = null;
    /**
     * Assigned in onCreate from the stored "pref_range" value. onSharedPreferenceChanged writes it
     * back into the range field when a newly stored value falls outside the allowed limits.
     */
    private String mRange = "";     // Cached range setting to restore in case of error to keep original value
    /**
     * Set in onCreate before the group is removed from the screen, so
     * restoreUnpublishedHotspotPreferences still has an object to add back.
     */
    private Preference mUnpublishedWifi = null;      // Cache the setting so we can remove it from main settings screen and re-add it when user has done the 'easter-egg'
    /**
     * Both range limits are inclusive, because the checks use strict > and <. For example, 0.002
     * and 100 are accepted, while 0.001 and 100.5 are rejected.
     */
    public final float MIN_HOTSPOT_RANGE = 0.002f;
    public final float MAX_HOTSPOT_RANGE = 100.0f;

    /**
     * The interval and signal limits are also inclusive. An interval of 2 or 3600 passes and 1 or
     * 3601 fails; a signal level of 10 or 90 passes and 9 or 91 fails.
     */
    public final static int MIN_ASW_INTERVAL = 2;
    public final static int MAX_ASW_INTERVAL = 3600;
    public final static int MIN_ASW_SIGLEVEL = 10;
    public final static int MAX_ASW_SIGLEVEL = 90;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        // mPrefs must be set here before configureAutoReconnectPrefs runs further down, since that
        // method does nothing while mPrefs is null.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
        addPreferencesFromResource(R.xml.preferences);

        eLog.writeLn(TAG, "Entered onActivityCreated", false);
        // Falls back to an empty string when no range has been stored, so the summary then shows
        // only a leading space and the suffix text.
        mRange = mPrefs.getString("pref_range", "");

        //Query the range and show it as a summary string
        final EditTextPreference rangeText = (EditTextPreference) findPreference("pref_range");
        rangeText.setSummary(mRange + " " + getString(R.string.pref_range_summary));

        // Returning false rejects the edit so the framework does not store it; returning true lets
        // the value be saved.
        rangeText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Perform the range check.  If it passes, set the summary to show the new value,
                //  if it fails, display the appropriate Toast and return false.
                String range = (String)newValue;
                // Null, empty or unparsable text is treated as 0, which then fails the minimum
                // check. So "abc" gets the minimum-range toast, "150" gets the maximum toast, and
                // "0.5" is accepted.
                Float rangeVal = 0.0f;
                if(range != null && !range.isEmpty()) {
                    try { rangeVal = Float.parseFloat(range); } catch (NumberFormatException e) { rangeVal = 0.0f; }
                }

                EditTextPreference rangePref = (EditTextPreference) findPreference("pref_range");

                if(rangeVal > MAX_HOTSPOT_RANGE) {
                    String msg = String.format(getString(R.string.pref_err_max_range_value), MAX_HOTSPOT_RANGE);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    return false;
                }

                if(rangeVal < MIN_HOTSPOT_RANGE) {
                    // The second format argument is the minimum divided by 5280, so with 0.002 it
                    // is about 0.00000038.
                    String msg = String.format(getString(R.string.pref_err_min_range_value), MIN_HOTSPOT_RANGE, MIN_HOTSPOT_RANGE / 5280.0f);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The text and summary are set before returning true, so the field shows the
                // accepted value straight away.
                rangePref.setText(range);
                rangePref.setSummary(range + " " + getString(R.string.pref_range_summary));
                return true;
            }
        });
        // Shared by the three unpublished-hotspot text fields. It accepts any text without a check
        // and shows it as the summary. Empty text therefore gives an empty summary instead of the
        // placeholder that onCreate uses.
        Preference.OnPreferenceChangeListener unpublishedHotspotPrefListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                EditTextPreference preferenceAsEditText = (EditTextPreference)preference;
                String text = (String)newValue;

                preferenceAsEditText.setText(text);
                preferenceAsEditText.setSummary(text);

                return true;
            }
        };

        // The three hotspot fields are editable only while this flag is on. The default is false,
        // so on a fresh install they start disabled.
        boolean prefUnpublishedWifiEnabled = mPrefs.getBoolean("pref_unpublished_wifi_enabled", false);
        EditTextPreference unpublishedSsid = (EditTextPreference)findPreference("pref_unpublished_ssid");
        unpublishedSsid.setEnabled(prefUnpublishedWifiEnabled);
        String prefUnpublishedSsid = mPrefs.getString("pref_unpublished_ssid", "");
        // An empty stored value shows the resource placeholder summary; otherwise the stored value
        // itself is shown.
        unpublishedSsid.setSummary(prefUnpublishedSsid.equals("") ? getString(R.string.pref_unpublished_ssid_summary) : prefUnpublishedSsid);
        unpublishedSsid.setOnPreferenceChangeListener(unpublishedHotspotPrefListener);

        EditTextPreference loginTemplate = (EditTextPreference)findPreference("pref_unpublished_login_template");
        loginTemplate.setEnabled(prefUnpublishedWifiEnabled);
        String prefLoginTemplate = mPrefs.getString("pref_unpublished_login_template", "");
        loginTemplate.setSummary(prefLoginTemplate.equals("") ? getString(R.string.pref_unpublished_login_template_summary) : prefLoginTemplate);
        loginTemplate.setOnPreferenceChangeListener(unpublishedHotspotPrefListener);

        EditTextPreference unpublishedMethod = (EditTextPreference)findPreference("pref_unpublished_method");
        unpublishedMethod.setEnabled(prefUnpublishedWifiEnabled);
        String prefUnpublishedMethod = mPrefs.getString("pref_unpublished_method", "");
        unpublishedMethod.setSummary(prefUnpublishedMethod.equals("") ? getString(R.string.pref_unpublished_method_summary) : prefUnpublishedMethod);
        unpublishedMethod.setOnPreferenceChangeListener(unpublishedHotspotPrefListener);

        // Configure all controls related to Auto-Reconnect and Auto-Switch WiFi to their appropriate
        //defaults or values as indicated by AppSettings.
        configureAutoReconnectPrefs();

        // Controls used by the click listener below
        final CheckBoxPreference overridez = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_user_override");
        final CheckBoxPreference autorecon = (CheckBoxPreference) findPreference("pref_autoreconnect_user");
        final CheckBoxPreference autoswitch = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_enabled");
        final CheckBoxPreference prompt = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_prompt_user");
        final EditTextPreference interval = (EditTextPreference)findPreference("pref_autoswitch_WiFi_interval_user");
        final EditTextPreference siglevel = (EditTextPreference)findPreference("pref_autoswitch_WiFi_signal_user");

        // For a CheckBoxPreference the box toggles before this listener runs, so isChecked already
        // reflects the state after the click.
        Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Set when auto-reconnect or auto-switch has just been cleared
                boolean possibleCancelSW = false;

                if (preference.getKey().equals("pref_autoswitch_WiFi_user_override")) {
                    // Turning the override on restores the snapshot saved when it was last turned
                    // off. Each read falls back to the control's current value when no snapshot
                    // key exists yet.
                    if (overridez.isChecked()) {
                        // enabling
                        autorecon.setChecked(mPrefs.getBoolean("pref_override_autoreconnect", autorecon.isChecked()));
                        autoswitch.setChecked(mPrefs.getBoolean("pref_override_autoswitchwifi", autoswitch.isChecked()));
                        prompt.setChecked(mPrefs.getBoolean("pref_override_asw_prompt", prompt.isChecked()));

                        // The same stored key is read twice, so the text and the summary both show
                        // the snapshot value.
                        interval.setText(mPrefs.getString("pref_override_asw_interval", interval.getText()));
                        interval.setSummary(mPrefs.getString("pref_override_asw_interval", interval.getText()));
                        siglevel.setText(mPrefs.getString("pref_override_asw_siglevel", siglevel.getText()));
                        siglevel.setSummary(mPrefs.getString("pref_override_asw_siglevel", siglevel.getText()));
                    } else {
                        // disabling - save current settings
                        SharedPreferences.Editor ed = mPrefs.edit();
                        ed.putBoolean("pref_override_autoreconnect", autorecon.isChecked());
                        ed.putBoolean("pref_override_autoswitchwifi", autoswitch.isChecked());
                        ed.putBoolean("pref_override_asw_prompt", prompt.isChecked());
                        ed.putString("pref_override_asw_interval", interval.getText());
                        ed.putString("pref_override_asw_siglevel", siglevel.getText());
                        // commit writes synchronously, so the snapshot is on disk before the
                        // controls are reset.
                        ed.commit();
                    }
                } else if (preference.getKey().equals("pref_autoreconnect_user")) {
                    // Only unchecking sets the flag; checking auto-reconnect leaves
                    // possibleCancelSW false.
                    possibleCancelSW = !autorecon.isChecked();
                } else if (preference.getKey().equals("pref_autoswitch_WiFi_enabled")) {
                    possibleCancelSW = !autoswitch.isChecked();
                }

                // If things have been disabled it's time to unregister the switch-timer
                if (possibleCancelSW) {
                    // When no Controller instance exists, there is no timer to cancel and the step
                    // is skipped.
                    Controller ctl = Controller.getInstance();
                    if (ctl != null) {
                        ctl.cancelAutoSwitchWiFi(false);
                    }
                }

                // Re-evaluate the state of the related controls
                if (preference.getKey().equals("pref_autoswitch_WiFi_user_override")
                        || preference.getKey().equals("pref_autoreconnect_user")
                        || preference.getKey().equals("pref_autoswitch_WiFi_enabled")) {
                    // Re-evaluates the enabled and checked states after every click on these keys,
                    // using the checkbox states as they are after the toggle.
                    configureAutoReconnectPrefs();
                }

                // Returning false leaves the click unconsumed, so the framework's normal handling
                // of the preference still proceeds.
                return false;
            } };
        overridez.setOnPreferenceClickListener(clickListener);
        autorecon.setOnPreferenceClickListener(clickListener);
        autoswitch.setOnPreferenceClickListener(clickListener);

        // These summaries show the effective values from AppSettings, replacing the summaries that
        // configureAutoReconnectPrefs set just above.
        interval.setSummary(Integer.toString(AppSettings.getAutoSwitchWiFiInterval()));
        siglevel.setSummary(Integer.toString(AppSettings.getAutoSwitchWiFiSignalLevel()));

        // Used for both the interval and the signal-level fields and chooses its limits by key.
        // For example, an interval of "1800" is accepted, a signal level of "5" is rejected, and
        // non-numeric text such as "x" is rejected with the same range toast.
        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A null preference or value is rejected outright, before any parsing.
                if(preference == null || newValue == null) return false;

                int myValue = 0;
                try {
                    myValue = Integer.parseInt((String)newValue);
                }
                catch(NumberFormatException ex) {
                    if(preference.getKey().equals("pref_autoswitch_WiFi_interval_user")) {
                        Toast.makeText(context, "Interval must be between " +
                                MIN_ASW_INTERVAL + " and " + MAX_ASW_INTERVAL, Toast.LENGTH_SHORT).show();
                    }
                    else if(preference.getKey().equals("pref_autoswitch_WiFi_signal_user")) {
                        Toast.makeText(context, "Signal strength must be between " +
                                MIN_ASW_SIGLEVEL + " and " + MAX_ASW_SIGLEVEL, Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }

                if(preference.getKey().equals("pref_autoswitch_WiFi_interval_user")) {
                    if(myValue < MIN_ASW_INTERVAL ||
                            myValue > MAX_ASW_INTERVAL) {
                        Toast.makeText(context, "Interval must be between " +
                                MIN_ASW_INTERVAL + " and " + MAX_ASW_INTERVAL, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                else if(preference.getKey().equals("pref_autoswitch_WiFi_signal_user")) {
                    if(myValue < MIN_ASW_SIGLEVEL ||
                            myValue > MAX_ASW_SIGLEVEL) {
                        Toast.makeText(context, "Signal strength must be between " +
                                MIN_ASW_SIGLEVEL + " and " + MAX_ASW_SIGLEVEL, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }

                // The summary changes only after the value passes its check. Returning true then
                // lets the framework store the value.
                preference.setSummary((String)newValue);

                return true;
            } };
        interval.setOnPreferenceChangeListener(changeListener);
        siglevel.setOnPreferenceChangeListener(changeListener);

        // The group is looked up by a key taken from a string resource, not by a literal key.
        mUnpublishedWifi = findPreference(getString(R.string.pref_unpublished_wifi_hotspots));
        PreferenceScreen ps = getPreferenceScreen();

        // The hidden entries are removed on every creation, since the screen is inflated afresh
        // each time. mUnpublishedWifi keeps a reference so
        // restoreUnpublishedHotspotPreferences() can add it back.
        if(ps != null) {
            ps.removePreference(mUnpublishedWifi);
            ps.removePreference((PreferenceScreen) findPreference("pref_credential_never_display"));
        }

        PreferenceScreen credentialScreen = (PreferenceScreen) findPreference("pref_credential_screen");
        // Returning false does not consume the click, so the intent set below opens
        // CredentialPreferenceActivity.
        credentialScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        Intent i = new Intent(context, CredentialPreferenceActivity.class);
        credentialScreen.setIntent(i);
    }

    /**
     * Derives each control's enabled and checked state from the AppSettings override permission
     * and the current checkboxes. Override not allowed: everything reset to defaults and locked.
     * Allowed but off: defaults and locked, except the override box. On with reconnect off:
     * auto-switch is unchecked and locked. On with reconnect on and switch off: prompt, interval
     * and signal are locked. All on: everything is enabled.
     */
    private void configureAutoReconnectPrefs() {
        if (mPrefs == null)
            return;

        CheckBoxPreference overridez = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_user_override");
        CheckBoxPreference autorecon = (CheckBoxPreference) findPreference("pref_autoreconnect_user");
        CheckBoxPreference autoswitch = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_enabled");
        CheckBoxPreference prompt = (CheckBoxPreference) findPreference("pref_autoswitch_WiFi_prompt_user");
        EditTextPreference interval = (EditTextPreference) findPreference("pref_autoswitch_WiFi_interval_user");
        EditTextPreference siglevel = (EditTextPreference) findPreference("pref_autoswitch_WiFi_signal_user");

        // The states are read once, before any setChecked call below, so every branch decides from
        // the states as they were on entry.
        boolean ovr = overridez.isChecked();
        boolean rec = autorecon.isChecked();
        boolean swi = autoswitch.isChecked();

        if (!AppSettings.getAutoSwitchWiFiAllowUserOverride()) {
            // Override not allowed: reset all controls to their defaults and lock them
            overridez.setEnabled(false);
            // Also unchecks the override box, so a locked screen cannot keep the override on.
            overridez.setChecked(false);

            autorecon.setChecked(AppSettings.getAutoReconnectDefault());
            autoswitch.setChecked(AppSettings.getAutoSwitchWiFiEnabledDefault());
            prompt.setChecked(AppSettings.getAutoSwitchWiFiUserPromptDefault());
            // The interval and signal defaults are ints from AppSettings, turned into text for
            // both the stored value and the summary.
            String current = Integer.toString(AppSettings.getAutoSwitchWiFiIntervalDefault());
            interval.setText(current);
            interval.setSummary(current);
            current = Integer.toString(AppSettings.getAutoSwitchWiFiSignalLevelDefault());
            siglevel.setText(current);
            siglevel.setSummary(current);

            autorecon.setEnabled(false);
            autoswitch.setEnabled(false);
            prompt.setEnabled(false);
            interval.setEnabled(false);
            siglevel.setEnabled(false);
        } else {
            // If we *allow* override, then the user can always turn it on or off
            overridez.setEnabled(true);
            if (ovr) {
                // They want to override so they can use these controls
                autorecon.setEnabled(true);

                if (rec) {
                    // autoReconnect enabled?  then the user can determine behavior of ASW.
                    autoswitch.setEnabled(true);

                    if (swi) {
                        prompt.setEnabled(true);
                        interval.setEnabled(true);
                        siglevel.setEnabled(true);
                    } else {
                        // prompt is ignored
                        prompt.setEnabled(false);
                        interval.setEnabled(false);
                        siglevel.setEnabled(false);
                    }
                } else {
                    // if the user doesn't want AutoReconnect, they don't get the autoSwitch choice
                    autoswitch.setChecked(false);
                    autoswitch.setEnabled(false);
                    prompt.setEnabled(false);
                    interval.setEnabled(false);
                    siglevel.setEnabled(false);
                }
            } else {
                // No Override?  Lose all choices.
                // This is not quite the same as Override is locked.
                autorecon.setChecked(AppSettings.getAutoReconnectDefault());
                autoswitch.setChecked(AppSettings.getAutoSwitchWiFiEnabledDefault());
                prompt.setChecked(AppSettings.getAutoSwitchWiFiUserPromptDefault());
                String current = Integer.toString(AppSettings.getAutoSwitchWiFiIntervalDefault());
                interval.setText(current);
                interval.setSummary(current);
                current = Integer.toString(AppSettings.getAutoSwitchWiFiSignalLevelDefault());
                siglevel.setText(current);
                siglevel.setSummary(current);

                autorecon.setEnabled(false);
                autoswitch.setEnabled(false);
                prompt.setEnabled(false);
                interval.setEnabled(false);
                siglevel.setEnabled(false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        // Listens on the screen's own shared preferences and is paired with the unregister call in
        // onPause.
        if(getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        if(getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        mPrefs.edit().commit();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Reverts out-of-range values and reacts to changes of certain settings
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // When a stored range falls outside the limits, the field's text is set back to mRange,
        // the value cached in onCreate. For example, if "250" is stored while mRange is "5", the
        // field is reset to "5" and the maximum toast is shown.
        if (key.equals("pref_range")) {
            String range = sharedPreferences.getString(key, "");
            Float rangeVal = 0.0f;
            if (range != null && !range.isEmpty()){
                try {
                    rangeVal = Float.parseFloat(range);
                } catch (NumberFormatException e) { rangeVal = 0.0f;}
            }
            if(rangeVal > MAX_HOTSPOT_RANGE) {
                EditTextPreference rng = (EditTextPreference)findPreference(key);
                rng.setText(mRange);
                String msg = String.format(getString(R.string.pref_err_max_range_value), MAX_HOTSPOT_RANGE);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            } else if(rangeVal < MIN_HOTSPOT_RANGE) {
                EditTextPreference rng = (EditTextPreference)findPreference(key);
                rng.setText(mRange);
                String msg = String.format(getString(R.string.pref_err_min_range_value), MIN_HOTSPOT_RANGE, MIN_HOTSPOT_RANGE / 5280.0f);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        } else if(key.equals("pref_access_type")) {
            // An empty string is passed when the key has no value, and it matches none of the
            // labels in setupAuthAccessTypePreferences.
            setupAuthAccessTypePreferences(sharedPreferences.getString(key, ""));

        } else if(key.equals("pref_focus_logging")) {
            boolean b = sharedPreferences.getBoolean(key, false);
            eLog.writeLn(TAG, "PREF_FOCUS_LOGGING == " + Boolean.toString(b));
        } else if(!key.equals("pref_autoreconnect_user") && !key.equals("pref_autoswitch_WiFi_enabled")) {
            if (key.equals("pref_unpublished_wifi_enabled")) {
                // getString needs the fragment to be attached to an activity, so nothing is
                // refreshed after it has been detached.
                if (!isAdded())
                    return;

                // Re-applies the same enabling and summary rules that onCreate uses, now driven by
                // the new flag value.
                boolean prefUnpublishedWifiEnabled = sharedPreferences.getBoolean("pref_unpublished_wifi_enabled", false);

                EditTextPreference unpublishedSsid = (EditTextPreference) findPreference("pref_unpublished_ssid");
                String prefUnpublishedSsid = sharedPreferences.getString("pref_unpublished_ssid", "");
                if (unpublishedSsid != null) {
                    unpublishedSsid.setEnabled(prefUnpublishedWifiEnabled);
                    unpublishedSsid.setSummary(prefUnpublishedSsid.equals("") ? getString(R.string.pref_unpublished_ssid_summary) : prefUnpublishedSsid);
                }

                EditTextPreference loginTemplate = (EditTextPreference) findPreference("pref_unpublished_login_template");
                if (loginTemplate != null) {
                    loginTemplate.setEnabled(prefUnpublishedWifiEnabled);
                    String prefLoginTemplate = sharedPreferences.getString("pref_unpublished_login_template", "");
                    loginTemplate.setSummary(prefLoginTemplate.equals("") ? getString(R.string.pref_unpublished_login_template_summary) : prefLoginTemplate);
                }

                EditTextPreference unpublishedMethod = (EditTextPreference) findPreference("pref_unpublished_method");
                if (unpublishedMethod != null) {
                    unpublishedMethod.setEnabled(prefUnpublishedWifiEnabled);
                    String prefUnpublishedMethod = sharedPreferences.getString("pref_unpublished_method", "");
                    unpublishedMethod.setSummary(prefUnpublishedMethod.equals("") ? getString(R.string.pref_unpublished_method_summary) : prefUnpublishedMethod);
                }
            }
        }
    }

    /**
     * Only has an effect after onCreate has cached the group. The group is added at the end of the
     * current screen.
     */
    public void restoreUnpublishedHotspotPreferences() {
        if(mUnpublishedWifi != null && getPreferenceScreen() != null) {
            getPreferenceScreen().addPreference(mUnpublishedWifi);
            Toast.makeText(getActivity(), "Easter Egg cracked!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the access-type label to an AGNCApp.AccessType. SSL labels apply only when the device
     * supports SSLT, and IPSec labels only when it supports IPSEC. An unsupported or unknown label
     * leaves the access type unchanged, because no branch matches.
     */
    public void setupAuthAccessTypePreferences(String accessPref) {
        if (accessPref.equals("Internet")) {
            eLog.writeLn("User switched Preference to Internet", true);
            AppSettings.setAccessType(AGNCApp.AccessType.INTERNET);
        } else if (VpnEventMonitor.deviceSupportSSLT() && accessPref.equals("Managed VPN-SSL")) {
            eLog.writeLn("User switched Preference to SSLT", true);
            AppSettings.setAccessType(AGNCApp.AccessType.SSLT);
        } else if (VpnEventMonitor.deviceSupportSSLT() && accessPref.equals("Managed VPN-SSL DualAccess")) {
            eLog.writeLn("User switched Preference to SSLT_DA", true);
            AppSettings.setAccessType(AGNCApp.AccessType.SSLT_DA);
        } else if (VpnEventMonitor.deviceSupportIPSEC() && accessPref.equals("Managed VPN-IPSec")) {
            eLog.writeLn("User switched Preference to IPSEC", true);
            AppSettings.setAccessType(AGNCApp.AccessType.IPSEC);
        } else if (VpnEventMonitor.deviceSupportIPSEC() && accessPref.equals("Managed VPN-IPSec DualAccess")) {
            eLog.writeLn("User switched Preference to IPSEC_DA", true);
            AppSettings.setAccessType(AGNCApp.AccessType.IPSEC_DA);
        } else if (accessPref.equals("Default")) {
            eLog.writeLn("User switched Preference to default", true);
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());

            // The lookup key is the account and the user joined by a dot. For example, "a1" and
            // "u1" give "a1.u1", and when neither value is stored the key is just ".".
            SmxProtocolUnit.SmxServiceType serviceType = AppSettings.getUserDefaultServiceEaV6(sPrefs.getString("pref_account", "") + "." + sPrefs.getString("pref_user", ""));

            // Each VPN service type maps to its matching access type. Any other value, including
            // null, falls through to INTERNET.
            AGNCApp.AccessType type = (serviceType == SmxProtocolUnit.SmxServiceType.VPN_SSL) ? AGNCApp.AccessType.SSLT :
                    (serviceType == SmxProtocolUnit.SmxServiceType.VPN_SSL_DA) ? AGNCApp.AccessType.SSLT_DA :
                            (serviceType == SmxProtocolUnit.SmxServiceType.VPN_IPSEC) ? AGNCApp.AccessType.IPSEC :
                                    (serviceType == SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA) ? AGNCApp.AccessType.IPSEC_DA :
                                            AGNCApp.AccessType.INTERNET;

            AppSettings.setAccessType(type);
        }
    }
}
