/*
 * Shows the nearby Wi-Fi access points from the Controller in a list, with a header line that
 * depends on the current connection mode and a tappable hint that opens Wi-Fi settings when Wi-Fi
 * is off. While resumed, a background thread requests a Wi-Fi scan every ten seconds, and a
 * broadcast receiver redraws the views on connectivity or airplane-mode changes. Tapping an access
 * point opens a dialog whose content depends on whether the point is current, Private or
 * otherwise, and can pass the point to Controller.wifiSelect. Public update methods let callers
 * push network state, connection status and log text into the same views.
 */
package com.att.agnclient.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.ArrayList;

public class WifiFragment extends Fragment implements android.view.View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "WifiFragment";

	/**
	 * Hint line shown in place of the list when Wi-Fi is disabled; tapping it opens the system
	 * Wi-Fi settings through onClick.
	 */
	private TextView hiden_tv;

	/**
	 * Header line above the list; its text comes from a string resource, or from the mode's
	 * content when the mode is cellular.
	 */
	private TextView selected_ap_tv;

	private ListView ap_lv;

	/**
	 * Free-form status line, written only by updateViewsVerboseConnectionStatus.
	 */
	private TextView connect_status;

	/**
	 * Stays null until onCreateView runs; resumeViews and the update methods use it without a null
	 * check, so they must not run before the view exists.
	 */
	private AccessPointListAdapter mAccessPointListAdapter = null;
    
    /**
     * One EventLog shared by every instance of this fragment, used to record which access point
     * the user tapped.
     */
    private static EventLog sLog = EventLog.getInstance();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged() ");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView() ");
		View layoutView = inflater.inflate(R.layout.nd_wifi_frgmt, null);
		
		selected_ap_tv = (TextView) layoutView.findViewById(R.id.wifi_selected);
		connect_status = (TextView) layoutView.findViewById(R.id.connect_status);
		ap_lv = (ListView) layoutView.findViewById(R.id.wifi_list);
		hiden_tv = (TextView) layoutView.findViewById(R.id.hiden);
		
		// The adapter must exist, and all four views must be found, before resumeViews below,
		// which uses them.
		mAccessPointListAdapter = new AccessPointListAdapter();

		ap_lv.setAdapter(mAccessPointListAdapter);
		ap_lv.setOnItemClickListener(this);
		hiden_tv.setOnClickListener(this);
		
		resumeViews();
		
		return layoutView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated()");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach() ");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() ");

	}

	/**
	 * Runs for CONNECTIVITY_ACTION and airplane-mode broadcasts, as registered in onResume.
	 */
	private BroadcastReceiver connectionChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			if (networkInfo != null) {
				// Despite the name, this is the state carried by the broadcast itself, not an
				// earlier one.
				NetworkInfo.State previousState = networkInfo.getState();
				ConnectionMode currentMode = new NetworkConnectionController()
						.getCurrentMode();
				// The state is forwarded only when the broadcast says CONNECTED while the
				// controller still reports cellular mode; every broadcast, with or without network
				// info, ends in a redraw.
				if (previousState == NetworkInfo.State.CONNECTED
						&& currentMode.getMode() == ConnectionMode.Mode._cellular_mode) {

					new NetworkConnectionController()
							.updateConnectionStatus(networkInfo.getState());
				}
			}
			resumeViews();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() ");
		// A new scan thread is started only when getActiveInstance finds nothing under this thread
		// name; onPause interrupts whatever that same lookup returns.
		if (AGNCBaseActivity.getActiveInstance("WifiFragment.scanWifiService") == null) {
			Thread t = new Thread("WifiFragment.scanWifiService") {
				@Override
				public void run() {
					while (!isInterrupted()) {
						try {
							// The sleep comes before the first scan, so the first scan is
							// requested about ten seconds after resume, not at once.
							Thread.sleep(10000);
						} catch (InterruptedException ex) {
							/*
							 * Interruption, this happens when our activity
							 * leaves the foreground which means the thread has
							 * been interrupted.
							 */
							return;
						}
						NetworkConnectionController controller = new NetworkConnectionController();
						// The interrupt flag is checked again after waking, so a thread
						// interrupted outside the sleep requests no further scan and then leaves
						// the loop.
						if (controller.isWifiEnabled() && !isInterrupted()) {
							WifiManager wifi = (WifiManager) AGNCApp
									.getInstance().getSystemService(
											Context.WIFI_SERVICE);
							wifi.startScan();
						}
					}
				}
			};
			t.start();

		}
		// The receiver is registered on every resume and removed in onStop.
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		getActivity().registerReceiver(connectionChangeBroadcastReceiver,
				intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() ");
		Thread t = AGNCBaseActivity
				.getActiveInstance("WifiFragment.scanWifiService");
		if (t != null) {
			t.interrupt();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() ");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView() ");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState() ");

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() ");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop() ");
		// Any exception from unregistering, such as for a receiver that is not registered, is
		// caught and ignored.
		try {
			getActivity().unregisterReceiver(connectionChangeBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Chooses the list, header and hint visibility from the controller's current mode; modes other
	 * than the three handled leave the views as they are.
	 */
	public void resumeViews() {
		final NetworkConnectionController networkConnectionController = new NetworkConnectionController();
		ConnectionMode mode = networkConnectionController.getCurrentMode();
		if (AGNCApp.getHotspotDBInitialized()) {
			ArrayList<AccessPoint> wifiList = Controller.getInstance()
					.getCurrentAccessPointList();
			if (wifiList != null && wifiList.size() != 0) {
				AccessPoint ap = wifiList.get(0);
			}
		}

		switch (mode.getMode()) {
		// With no connection, as with cellular mode, the list appears only if Wi-Fi is enabled;
		// otherwise the list is hidden and the hint takes its place.
		case _no_connection: {
			if (networkConnectionController.isWifiEnabled()) {
				mAccessPointListAdapter.updateAccessPointList();
				mAccessPointListAdapter.notifyDataSetChanged();
				selected_ap_tv.setVisibility(View.VISIBLE);

				selected_ap_tv.setText(Html.fromHtml("<br/>"
						+ (String) getResources().getString(
								R.string.title_available_hotspot) + "<br/>"));
				ap_lv.setVisibility(View.VISIBLE);
				hiden_tv.setVisibility(View.GONE);
			} else {
				selected_ap_tv.setVisibility(View.VISIBLE);
				selected_ap_tv.setText(Html.fromHtml("<br/>"
						+ (String) getResources().getString(
								R.string.title_available_hotspot) + "<br/>"));
				ap_lv.setVisibility(View.GONE);
				hiden_tv.setVisibility(View.VISIBLE);
				hiden_tv.setText(getResources().getString(
						R.string.connections_intro_wifi_disabled));
			}

			break;
		}

		// Same as the no-connection case except that the header shows the mode's own content
		// instead of the available-hotspot title.
		case _cellular_mode: {
			if (networkConnectionController.isWifiEnabled()) {
				mAccessPointListAdapter.updateAccessPointList();
				mAccessPointListAdapter.notifyDataSetChanged();
				selected_ap_tv.setVisibility(View.VISIBLE);

				selected_ap_tv.setText(Html.fromHtml("<br/>"
						+ mode.getContent() + "<br/>"));
				ap_lv.setVisibility(View.VISIBLE);
				hiden_tv.setVisibility(View.GONE);
			} else {
				selected_ap_tv.setVisibility(View.VISIBLE);
				selected_ap_tv.setText(Html.fromHtml("<br/>"
						+ mode.getContent() + "<br/>"));
				ap_lv.setVisibility(View.GONE);
				hiden_tv.setVisibility(View.VISIBLE);
				hiden_tv.setText(getResources().getString(
						R.string.connections_intro_wifi_disabled));
			}
			break;
		}
		// In Wi-Fi mode the list is always shown, with no check on whether Wi-Fi is enabled.
		case _wifi_mode: {
			mAccessPointListAdapter.updateAccessPointList();
			mAccessPointListAdapter.notifyDataSetChanged();
			selected_ap_tv.setVisibility(View.VISIBLE);
			selected_ap_tv.setText(Html.fromHtml("<br/>"
					+ (String) getResources().getString(
							R.string.title_available_hotspot) + "<br/>"));
			ap_lv.setVisibility(View.VISIBLE);
			hiden_tv.setVisibility(View.GONE);
			break;
		}

		}

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		// Only the hint line has this id here; any other clicked view is just logged.
		case R.id.hiden:
			Intent intentSetting = new Intent(
					android.provider.Settings.ACTION_WIFI_SETTINGS);
			startActivity(intentSetting);

			break;
		default:
			Log.d(TAG, "view " + v + " is clicked");
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position,
			long id) {
		Log.d("click", "yes");
		
		AlertDialog.Builder userSelectedAccessPointDescription = new AlertDialog.Builder(
				getActivity());
		// The item comes from the adapter's own list, so the position must be within the list the
		// adapter last loaded.
		final AccessPoint ap = mAccessPointListAdapter.getItem(position);
		userSelectedAccessPointDescription.setTitle(ap.getSSID());

        sLog.writeLn("===========================================");
        sLog.writeLn("WifiFragment", " User tapped on:  " + ap.getSSID(), true);
        sLog.writeLn("===========================================");
	
		
		if (ap.isCurrent()) {
			int ip_address = ap.getIpAddress();
			String ipString = String.format("%d.%d.%d.%d",
					(ip_address & 0xff),
					(ip_address >> 8 & 0xff),
					(ip_address >> 16 & 0xff),
					(ip_address >> 24 & 0xff));

			userSelectedAccessPointDescription
					.setMessage(Html
							.fromHtml("<b><font color='blue'>Status</font></b><br/>Current<br/><br/>"
									+ "<b><font color='blue'>Link Speed</font></b><br/>"
									+ ap.getLinkSpeed()
									+ "Mbps<br/><br/>"
									+ "<b><font color='blue'>IP address</font></b><br/>"
									+ ipString));
			userSelectedAccessPointDescription.setPositiveButton("OK", null);
		} else if (ap.getCategory() == hotspotCategory.Private) {
			final InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			final View promptsView = LayoutInflater.from(getActivity()).inflate(
					R.layout.passcode_prompt, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setView(promptsView);
			final EditText userInput = (EditText) promptsView
					.findViewById(R.id.editTextPasscodeInput);

			// The field starts masked; the checkbox below switches between masked and visible
			// text.
			userInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			CheckBox showParam =  (CheckBox)promptsView
					.findViewById(R.id.show_password);
			showParam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(buttonView.isChecked()) {
						userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						// Changing the input type can move the cursor, so it is put back at the
						// end of the typed text.
						userInput.setSelection(userInput.length());
					} else {
						userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						userInput.setSelection(userInput.length());
					}
					
				}
			});
			// With setCancelable(false), back and outside touches do not close the prompt; only OK
			// or Cancel do.
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									if (imm != null) {
										imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
									}
									// The keyboard is hidden before the passcode is stored on the
									// access point and the point is handed to the controller.
									if (userInput.getText() != null) {
										ap.setPasscode(userInput.getText()
												.toString());
										Controller.getInstance().wifiSelect(ap);
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			// The keyboard is forced open before the dialog appears, so the passcode can be typed
			// at once; both buttons hide it again.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			alertDialog.setTitle(ap.getSSID());
			alertDialog.show();

			// Called after show(), so it changes the window of the dialog already on screen.
			SaveDialogPos(alertDialog);
		} else {
			// A status of 1 is shown as Disabled; every other value is shown as Enabled.
			userSelectedAccessPointDescription
					.setMessage(Html
							.fromHtml("<b><font color='blue'>Status</font></b><br/>"
									+ (ap.getStatus() == 1 ? "Disabled"
											: "Enabled")));
			userSelectedAccessPointDescription.setPositiveButton("Connect",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Connect hands the point to the controller with no passcode set here.
							Controller.getInstance().wifiSelect(ap);
						}
					});
			userSelectedAccessPointDescription.setNegativeButton("Cancel", null);
		}
		// The Private branch has already shown its own dialog, so this builder is shown only for
		// other categories.
		if (ap.getCategory() != hotspotCategory.Private)
			userSelectedAccessPointDescription.create().show();
	}

	/**
	 * Copies the dialog window's current attributes, changes only width and height to wrap
	 * content, and applies the copy back, so the other attributes keep their values.
	 */
	private static void SaveDialogPos(Dialog dlg) {
		WindowManager.LayoutParams winparams = new WindowManager.LayoutParams();

		winparams.copyFrom(dlg.getWindow().getAttributes());

		winparams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		winparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().setAttributes(winparams);
	}

	/**
	 * CONNECTING and DISCONNECTING show the list and re-enable it at full opacity, undoing any
	 * dimming by updateViewsWifiListVisibility; CONNECTED, DISCONNECTED and UNKNOWN redraw through
	 * resumeViews; any other state is only logged.
	 */
	public void updateViewsNetworkConnection(NetworkInfo.State state) {
		switch (state) {
		case CONNECTING: {
			mAccessPointListAdapter.updateAccessPointList();
			mAccessPointListAdapter.notifyDataSetChanged();
			selected_ap_tv.setVisibility(View.VISIBLE);

			selected_ap_tv.setText(Html.fromHtml("<br/>"
					+ (String) getResources().getString(
							R.string.title_available_hotspot) + "<br/>"));
			ap_lv.setVisibility(View.VISIBLE);
			ap_lv.setEnabled(true);
			ap_lv.setAlpha(1.0f);
			hiden_tv.setVisibility(View.GONE);
			break;
		}
		case DISCONNECTING: {
			mAccessPointListAdapter.updateAccessPointList();
			mAccessPointListAdapter.notifyDataSetChanged();
			selected_ap_tv.setVisibility(View.VISIBLE);
			selected_ap_tv.setText(Html.fromHtml("<br/>"
					+ (String) getResources().getString(
							R.string.title_available_hotspot) + "<br/>"));
			ap_lv.setEnabled(true);
			ap_lv.setAlpha(1.0f);
			ap_lv.setVisibility(View.VISIBLE);
			hiden_tv.setVisibility(View.GONE);
			break;
		}
		case CONNECTED: {
			resumeViews();
			break;
		}
		case DISCONNECTED: {
			resumeViews();
			break;
		}
		case UNKNOWN: {
			resumeViews();
			break;
		}
		default:
			Log.d("wifiandcell", "state is " + state);
			break;
		}
	}

	public void updateViewsInternetConnection(ConnectionStatus status) {
		switch (status.getState()) {
		// Same view handling as CONNECTING in updateViewsNetworkConnection: list refreshed, shown,
		// enabled and opaque.
		case ACCESS_POINT_ASSOCIATING: {
			Log.d(TAG, "access_point_associating");
			mAccessPointListAdapter.updateAccessPointList();
			mAccessPointListAdapter.notifyDataSetChanged();
			selected_ap_tv.setVisibility(View.VISIBLE);

			selected_ap_tv.setText(Html.fromHtml("<br/>"
					+ (String) getResources().getString(
							R.string.title_available_hotspot) + "<br/>"));
			ap_lv.setVisibility(View.VISIBLE);
			ap_lv.setEnabled(true);
			ap_lv.setAlpha(1.0f);
			hiden_tv.setVisibility(View.GONE);
			break;
		}
		// These states are only logged and leave the views unchanged.
		case ACCESS_POINT_ASSOCIATED: {
			Log.d(TAG, "access_point_associated");
			break;
		}
		case ACCESS_POINT_CONNECTED: {
			Log.d(TAG, "access_point_connected");
			break;
		}
		case ACCESS_POINT_ENABLED: {
			Log.d(TAG, "access_point_enabled");
			break;
		}
		case ACCESS_POINT_NETWORK_ADDED: {
			Log.d(TAG, "access_point_network_added");
			break;
		}
		case ACCESS_POINT_NOT_SELECTED: {
			Log.d(TAG, "access_point_not_selected");
			break;
		}
		// After the redraw, the host activity may be closed depending on access type, VPN support
		// and session state.
		case ACCESS_POINT_SELECTED: {
			Log.d(TAG, "access_point_selected");
			resumeViews();
			AccessPoint ap = Controller.getInstance().getSelectedAccessPoint();
			if (ap != null) {
				Log.d(TAG,
						"hotspot change, ap is " + ap.getSSID()
								+ "; is prefered " + ap.isPreferred());
				// With no stored session info the token counts as not valid, which alone is enough
				// to meet the closing condition below.
				boolean sessionTokenValid = false;
				SessionInfo sessionInfo = AppSettings.getSessionInfo();
				if (sessionInfo != null) {
					sessionTokenValid = sessionInfo
							.isSessionTokenValidAndNotExpired();
				}
				// The activity closes if the access type is not INTERNET on a device that supports
				// VPN, or if the session token is not valid. For example, INTERNET access with a
				// valid, unexpired token keeps the activity open.
				if ((AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor
						.deviceSupportsVpn()) || !sessionTokenValid) {
					// The activity is finished with RESULT_OK only when it has window focus and is
					// a WifiActivity; otherwise nothing happens.
					if (getActivity().hasWindowFocus()
							&& getActivity() instanceof WifiActivity) {
						Intent i = new Intent();
						// Set the result to OK
						getActivity().setResult(Activity.RESULT_OK, i);
						// finish this activity.
						getActivity().finish();
					}
				} 
			}
			else {
				Log.d(TAG, "hotspot change, ap is null");
			}

			break;
		}
		default: {
			Log.d(TAG, "state is " + status);
			break;
		}
		}
	}

	/**
	 * Disables and dims the list to half opacity for any non-null status outside the six listed
	 * states; a null status or a listed state leaves it enabled at full opacity.
	 */
	public void updateViewsWifiListVisibility(ConnectionStatus status) {
		// Before onCreateView the list does not exist yet, so the call does nothing.
		if (ap_lv == null) {
			return;
		}
		if (status != null
				&& !(status.getState() == ConnectionStatus.State.VPN_DISCONNECTED
						|| status.getState() == ConnectionStatus.State.WISPR_LOGGED_OFF
						|| status.getState() == ConnectionStatus.State.WISPR_SESSION_ACTIVE
						|| status.getState() == ConnectionStatus.State.ACCESS_POINT_NOT_CONNECTED
						|| status.getState() == ConnectionStatus.State.ACCESS_POINT_CONNECTED || status
							.getState() == ConnectionStatus.State.DEFAULT_STATE)) {
			ap_lv.setEnabled(false);
			ap_lv.setAlpha(0.5f);
		} else {
			ap_lv.setEnabled(true);
			ap_lv.setAlpha(1.0f);
		}
	}

	/**
	 * The message is parsed as HTML inside bold tags, so any markup in it is rendered rather than
	 * shown as text.
	 */
	public void updateViewsVerboseConnectionStatus(String strLogMsf) {
		connect_status.setVisibility(View.VISIBLE);
		// Clears any icons set on the status line so that only the text is shown.
		connect_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		connect_status.setText(Html.fromHtml("<b>" + strLogMsf + "</b>"));

	}

	/**
	 * Keeps its own list and overrides getCount and getItem to read it, so items stored through
	 * ArrayAdapter's own methods would not be shown.
	 */
	private class AccessPointListAdapter extends ArrayAdapter<AccessPoint> {
		private ArrayList<AccessPoint> ap_list = new ArrayList<AccessPoint>();

		@Override
		public int getCount() {
			return ap_list.size();
		}

		@Override
		public AccessPoint getItem(int position) {
			return ap_list.get(position);
		}

		public AccessPointListAdapter() {
			// Uses getActivity(), so the adapter can be built only while the fragment is attached,
			// as in onCreateView.
			super(getActivity(), R.layout.nd_wifi_list_element);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused; a row layout is inflated only when none is passed in.
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.nd_wifi_list_element, parent, false);
			}
			TextView tv = (TextView) v.findViewById(R.id.ssid);
			setSsid(ap_list.get(position), tv);
			ImageView img = (ImageView) v.findViewById(R.id.level);
			setLevel(ap_list.get(position), img);
			return v;
		}

		private void setSsid(AccessPoint item, TextView tv) {
			// Att and Partner points show the SSID with the category name on a second line and the
			// category's icon; every other category shows the trimmed SSID alone with a
			// placeholder icon, centred vertically.
			if (item.getCategory() != hotspotCategory.Att
					&& item.getCategory() != hotspotCategory.Partner) {
				tv.setText(item.getSSID().trim());
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_no_image, 0, 0, 0);
				tv.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				tv.setText(item.getSSID().trim() + " \n"
						+ (item.getCategory()).toString().trim());
				tv.setCompoundDrawablesWithIntrinsicBounds(
						item.getCategory().icon(), 0, 0, 0);
				tv.setGravity(Gravity.START);
			}
			tv.setTextColor(getResources().getColor(R.color.black));
		}

		private void setLevel(AccessPoint item, ImageView tv) {

			// Private and Known points get a lock drawn over the signal-strength icon; other
			// categories show the plain signal icon.
			if (item.getCategory() == hotspotCategory.Private || item.getCategory() == hotspotCategory.Known) {
				// Draw the lock icon over the signal level icon
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The decoded bitmap must be mutable for the Canvas below to draw into it; the
				// lock is decoded with the same options.
				opts.inMutable = true;
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						AccessPoint.getWifiLevelIcon(item.getLevel()), opts);
				Bitmap layer1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_lock_new, opts);
				Canvas comboImage = new Canvas(bitmap);
				// The lock's top-left corner is placed at width + 4 - lockWidth and height + 4 -
				// lockHeight, so it sits at the bottom-right and runs 4 pixels past each edge; for
				// example, a 48-pixel icon with a 24-pixel lock puts it at (28, 28).
				comboImage.drawBitmap(layer1, comboImage.getWidth() + 4
						- layer1.getWidth(), comboImage.getHeight() + 2
						- layer1.getHeight() + 2, null);
				tv.setImageBitmap(bitmap);

			} else {
				tv.setImageDrawable(getResources().getDrawable(
						AccessPoint.getWifiLevelIcon(item.getLevel())));
			}

		}

		public void updateAccessPointList() {
			// The list is left unchanged until the hotspot database is initialized. After that it
			// is the controller's list, or an empty list when the controller has none.
			if (AGNCApp.getHotspotDBInitialized()) {
				ArrayList<AccessPoint> list = Controller.getInstance().getCurrentAccessPointList();
				// The adapter keeps the reference the controller returned rather than a copy, so
				// it shows whatever that list holds when the rows are drawn.
				ap_list = list != null ? list : new ArrayList<AccessPoint>();
			}
		}

	}
}
