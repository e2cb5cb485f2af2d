/*
 * Drives the home screen's connection panel. The panel shows three stages (client, network,
 * server) and one button, and the button's tag ("connect", "cancel", or anything else for
 * disconnect) decides what onClick does. resumeViews rebuilds the panel in passes: the current
 * network mode, then the last network state, then either the VPN status from the host activity or
 * the cached Internet (WISPr) status. updateViewsVPNConnection and updateViewsInternetConnection
 * map each ConnectionStatus state to icons, button state, login prompts and alerts.
 * Disconnect-type states end in tryAutoReconnect, which reuses a stored session token when it is
 * still valid. The field network_mode is shared: resumeViews and UpdateStatusMsg refresh it, and
 * the update methods read it later. All of this needs onCreateView to have run and an
 * NDHomeActivity host, because the views and the activity are used without checks.
 */
package com.att.agnclient.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.userAuthentication.CredentialsObject;
import com.att.agnclient.userAuthentication.NewPinCardCodeDialog;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.agnclient.wifinetwork.NetworkConnectionReceiver;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Implementing View.OnClickListener lets conn_btn send its taps to onClick. Most methods cast
 * getActivity() to NDHomeActivity, so the fragment must only be hosted by that activity.
 */
public class ConnFragment extends Fragment implements View.OnClickListener{
	/**
	 * Shared event log used for user-action banners and session decisions, separate from the debug
	 * output written through Log.d.
	 */
	private static EventLog sLog = EventLog.getInstance();
	private TextView client = null;
	private TextView network = null;
	private TextView network_status = null;
	private TextView connect_type = null;
	private TextView server = null;
	/**
	 * The button's tag carries the pending action. onClick compares it with "connect" and
	 * "cancel", and any other value is treated as disconnect. The tag must be non-null before the
	 * first tap, because onClick calls equals on it directly.
	 */
	private Button conn_btn = null;
	private ImageView client_to_network = null;
	private ImageView network_to_server = null;
	private ProgressBar net_pb = null;

	/**
	 * Refreshed by resumeViews and UpdateStatusMsg from NetworkConnectionController. The status
	 * handlers read it only to decide whether to call tryFocusUpload. It stays null if resumeViews
	 * returned early before it was set, which is why those reads check it for null first.
	 */
	private ConnectionMode network_mode;
	private static final String TAG = "ConnFragment";

	/**
	 * Last VPN status fetched by resumeViews from the host activity. It is written only there and
	 * passed straight to updateViewsVPNConnection.
	 */
	private ConnectionStatus VPNstatus;
	/**
	 * Last cached Internet status fetched by resumeViews. It is painted only when its state is one
	 * that is not refreshed by a reachability check.
	 */
	private ConnectionStatus Internetstatus ;
	/**
	 * Request code handed to GooglePlayServicesUtil.getErrorDialog, so the activity result from
	 * that resolution dialog arrives under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	/**
	 * Maps IPsec error keys to user-facing text. The keys arrive as a status's extra error message
	 * on VPN_DISCONNECTED, and the text is appended to the error alert. Lookup is by exact,
	 * case-sensitive key, so an unknown key is shown raw instead. The table is filled with
	 * double-brace initialisation, which creates an anonymous Hashtable subclass populated in its
	 * instance initialiser.
	 */
	private static final Hashtable<String, String> ipsec_err_to_str = new Hashtable<String, String>(){{
		put("IPSEC_ALREADY_CONNECTED", 
				"An IPSEC connection has already been established.\n"
				+ "If you want to connect using this client, first stop any existing connections made with other VPN clients.");
		put("IPSEC_FAILED", 
				"The requested IPSec operation failed.\n"
				+ "Please try the connection again.  If this continues to happen, contact your account support team for additional assistance.");
		put("IPSEC_INVALID_PARAMETER", 
				"One or more parameters used for the IPSec connection were invalid.\n"
				+ "Please try the connection again.  If this continues to happen, contact your account support team for additional assistance.");
		put("IPSEC_NOT_CONNECTED", 
				"An error has occurred while establishing the VPN connection.\n"
				+ "Please try the connection again.  If this continues to happen, contact your account support team for additional assistance.");
		put("IPSEC_REMOTE_ERROR",
				"The IPSec service had a problem connecting to the remote endpoint.\n"
				+ "Please retry the connection again. If the problem persists contact the help desk for further assistance.");
		put("IPSEC_REMOTE_SERVICE_CANNOT_CONNECT",
				"There was a problem connecting to the IPSec service.\n"
				+ "Please restart your device and then run the client again. If the problem persists contact the help desk for further assistance.");
		put("IPSEC_REMOTE_SERVICE_NOT_CONNECTED",
				"The IPsec service is not connected.\n"
				+ "Please restart your device and then run the client again. If the problem persists contact the help desk for further assistance."); 
	}};

	/**
	 * Registered in onResume for connectivity and airplane-mode broadcasts. It forwards only a
	 * CONNECTED state seen while in cellular mode to the controller, then always repaints the
	 * panel.
	 */
	private BroadcastReceiver connectionChangeBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			// A broadcast without EXTRA_NETWORK_INFO skips the forwarding but still reaches
			// resumeViews below.
			if(info != null){   	  
				NetworkInfo.State state = info.getState();

				// The mode is read fresh for each broadcast. Wi-Fi connects and any disconnect are
				// not forwarded here; only the cellular CONNECTED case reaches
				// updateConnectionStatus.
				ConnectionMode connectionMode = new NetworkConnectionController().getCurrentMode();
				if((state == NetworkInfo.State.CONNECTED) && connectionMode.getMode() == ConnectionMode.Mode._cellular_mode)
					new NetworkConnectionController().updateConnectionStatus(info.getState());
			}
			// Runs for every broadcast, including ones without network info, so toggling airplane
			// mode also refreshes the panel.
			resumeViews();
		}
	};



	/**
	 * The lifecycle callbacks from here to onConfigurationChanged only log, except onCreateView,
	 * onResume and onStop, which bind the views, register the receiver and unregister it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated() ");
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView() ");

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.nd_conn_frgmt, container,
				false);
		// These lookups must all succeed before any update method runs. resumeViews and the status
		// handlers use client, network, server, both arrows, connect_type and conn_btn without
		// null checks.
		client = (TextView)rootView.findViewById(R.id.conn_state_client);
		network = (TextView)rootView.findViewById(R.id.conn_state_network);
		server = (TextView)rootView.findViewById(R.id.conn_state_server);
		client_to_network = (ImageView)rootView.findViewById(R.id.client_to_network);
		network_to_server = (ImageView)rootView.findViewById(R.id.network_to_server);
		connect_type = (TextView) rootView.findViewById(R.id.connect_type);

		// Getting reference to connect button and its listener
		conn_btn = (Button) rootView.findViewById(R.id.conn_btn);
		// The fragment itself handles the button, so all three actions (connect, cancel,
		// disconnect) go through onClick.
		conn_btn.setOnClickListener(this);
		return rootView;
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
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() ");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// The panel is repainted before the receiver is registered, so it is current on resume
		// even if no broadcast arrives. The receiver then keeps it current.
		resumeViews();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// The receiver is registered on the host activity's context, so it is tied to that
		// activity and must be unregistered from the same activity.
		getActivity().registerReceiver(connectionChangeBroadcastReceiver, intentFilter);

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
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// The empty catch swallows that and any other exception so onStop always completes.
		try{
			getActivity().unregisterReceiver(connectionChangeBroadcastReceiver);
		}catch(Exception e){}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged() ");
	}

	@Override
	public void onClick(View v) {
		// The branch is chosen by the button's tag, not its label. The status handlers set the tag
		// whenever they repaint the button.
		if (v.getId() == R.id.conn_btn) {
			// Connect path: reuse the stored session token when it is still valid, otherwise show
			// the login dialog.
			if(conn_btn.getTag().equals("connect"))
			{
				sLog.writeLn("", "===========================================", false);
				sLog.writeLn(TAG, " User tapped CONNECT button ", true);
				sLog.writeLn("", "===========================================", false);
				sLog.writeLn(TAG, "Showing Login dialog", true);	
				SessionInfo si = AppSettings.getSessionInfo();
				String AcctDotUserID = AppSettings.getAcctDotUserID();
					
				// A stored session is reused only when all of these hold: it exists,
				// auto-reconnect is on, the token is non-null, its access type string equals the
				// current one, and the stored user equals the account-dot-user id. compareTo
				// returning 0 is plain string equality here. AcctDotUserID and si.getAccessType()
				// are dereferenced, so neither may be null.
				if (si != null && si.isAuto_reconnect() && si.getSession_token() != null &&
						si.getAccessType().equals(AppSettings.getAccessTypeString()) && 
						(AcctDotUserID.compareTo(si.getUser()) == 0)) {
					long now = System.currentTimeMillis();
					long then = si.getSt_obtain_time();
					long timeValid = si.getStLifeInMS();
					// Token age is now minus the time it was obtained, compared with its lifetime.
					// Example: obtained at 1,000,000 ms with a life of 3,600,000 ms; at 2,000,000
					// ms the age is 1,000,000, which is under the life, so the token is reused. An
					// age equal to the life counts as expired.
					if ( (now -then) < timeValid) {
						// The trimmed account and user id plus the token are passed to
						// onDialogDone as if the login dialog had completed, so the user is not
						// prompted.
						CredentialsObject credentials  = new CredentialsObject(
								AppSettings.getUserAccount().trim(),
								AppSettings.getUserID().trim(),
								si.getSession_token());

						((NDHomeActivity)getActivity()).onDialogDone("LoginDialogFragment", credentials);
					}else{
						((NDHomeActivity)getActivity()).setIsDoingAutoSwitchWiFi(false);
					    ((NDHomeActivity)getActivity()).showDialog("LoginDialogFragment");
					}
				}else{
					((NDHomeActivity)getActivity()).setIsDoingAutoSwitchWiFi(false);
					((NDHomeActivity)getActivity()).showDialog("LoginDialogFragment");
				}
			}else if (conn_btn.getTag().equals("cancel"))
			{
				// Cancel path. The button is disabled and given the disabled cancel drawable
				// before the controller call, so a second tap cannot repeat the cancel. A later
				// status update re-enables it.
				sLog.writeLn("", "===========================================", false);
				sLog.writeLn(TAG, " User tapped CANCEL button ", true);
				sLog.writeLn("", "===========================================", false);		
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_disabled_robert));	
				// The VPN service bound by the host activity is passed to the controller, which
				// performs the cancel on it.
				Controller.getInstance().vpnCancelConnection(((NDHomeActivity)getActivity()).getBoundVpnService());
			}
			else
			{
				// Any tag other than "connect" or "cancel" lands here, so "disconnect", and any
				// other value, means disconnect.
				sLog.writeLn("", "===========================================", false);
				sLog.writeLn(TAG, " User tapped DISCONNECT button ", true);
				sLog.writeLn("", "===========================================", false);				
				Controller controller = Controller.getInstance();
				// Any pending automatic switch to Wi-Fi is stopped first, so it cannot start a new
				// connection while this one is torn down.
				if(controller != null)
					controller.cancelAutoSwitchWiFi(false);
				SessionInfo si = AppSettings.getSessionInfo();
				// When the session is marked to be cleared on disconnect, it is dropped here. The
				// next connect then prompts for login instead of reusing the token.
				if ((si != null) && si.isClear_st_on_disconnect()){
					sLog.writeLn(TAG, "deleting SessionInfo in ConnFrag.onClick");
					AppSettings.setSessionInfo(null);
				}
				Log.d(TAG, "disconnect service is " + ((NDHomeActivity)getActivity()).getBoundVpnService());
				// The same test appears throughout the file: the VPN path applies when the access
				// type is not INTERNET and the device supports VPN. In that case the VPN is torn
				// down; otherwise the hotspot (WISPr) session is logged off.
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn()){
					Controller.getInstance().vpnDisconnect(((NDHomeActivity)getActivity()).getBoundVpnService());
				}else{
					Controller.getInstance().wisprLogoff();
				}
				// With the disconnect-and-exit setting, the activity finishes right after the
				// disconnect is requested. It does not wait for a disconnected status.
				if (AppSettings.isDisconnectAndExit()){
					getActivity().finish();
				}
			} 
		}
	}

	/**
	 * True only when an active network exists and its legacy type is TYPE_MOBILE. With no active
	 * network it returns false. The status handlers use it to keep the SSID label from replacing
	 * the network text while traffic runs over cellular.
	 */
	boolean isActiveConnectisCellular() {
		AGNCApp app = AGNCApp.getInstance();
		ConnectivityManager connManager = (ConnectivityManager)app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		return ( activeNetwork != null && activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Repaints the whole panel in three passes. First the network stage follows the current
	 * ConnectionMode. Then the button follows the last network state while connecting or
	 * disconnecting. Last, the server stage and button follow either the VPN or the Internet
	 * status. Later passes overwrite what earlier ones set, so keep this order when adding states.
	 */
	public void resumeViews() {
		Log.d(TAG, "resumeView: Entering resumeViews");
		//update views after resuming
		AccessPoint ap  = null;
		String ap_ssid = "";
		// Before the licence has been accepted or an access type chosen, nothing is painted.
		// network_mode then keeps its previous value, which may be null.
		if(!AGNCApp.hasPlaBeenAccepted() ||!AppSettings.isAccessTypePrefSet()){
			return;
		}
		NetworkConnectionController networkConnectionController = new NetworkConnectionController();
		// network_mode is refreshed here so that the status handlers called further down, and
		// later calls, see the current mode.
		network_mode = networkConnectionController.getCurrentMode();
		// The candidate hotspot is the first entry of the controller's current list. It is looked
		// up only when the hotspot database is initialised and Wi-Fi is on. Otherwise ap stays
		// null and ap_ssid stays "", and that later disables the connect button in no-connection
		// mode.
		if(AGNCApp.getHotspotDBInitialized() && networkConnectionController.isWifiEnabled()){
			ArrayList<AccessPoint> aplist =  Controller.getInstance().getCurrentAccessPointList();
			if (aplist != null && aplist.size() != 0) {
				ap = aplist.get(0);
				if (ap != null)
					ap_ssid = ap.getSSID();
			}
		}

		// The client stage always shows the device manufacturer, whatever the mode.
		client.setText(Build.MANUFACTURER);
		switch (network_mode.getMode()) {
		// No connection: the client-to-network arrow is dimmed, the network shows "no network",
		// and connect_type is hidden unless the branches below re-show it.
		case _no_connection:
			if (net_pb != null)
				net_pb.setVisibility(View.GONE);
			client_to_network.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
			network.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_wifi_disabled, 0, 0);
			network.setText("no network");
			connect_type.setVisibility(View.GONE);
			if (null != network_status) {
				network_status.setText(Html.fromHtml(network_mode.getContent()));
				network_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nd_home_wifi_disabled_ic, 0, 0, 0);
			}
			// A preferred hotspot turns connect_type into an invitation to connect through its
			// SSID. With no preferred hotspot and Wi-Fi off, only the "Wi-Fi is disabled" note is
			// added. With Wi-Fi on but no preferred hotspot, connect_type stays hidden.
			if(ap !=null && ap.isPreferred()){
				connect_type.setVisibility(View.VISIBLE);
				connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using " + ap_ssid + " or select another Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));
				if(null != network_status){ 
					network_status.append("\npartner hotspot is available");
				}            				
			}
			else if(!networkConnectionController.isWifiEnabled()){
				if(null != network_status){		 			
					network_status.append("\nWi-Fi is disabled");
					connect_type.setVisibility(View.GONE);
				}	 			
			}			
			break;
		// Cellular connection: the network stage shows the cellular icon, and the hint depends on
		// whether a preferred hotspot exists or Wi-Fi is on.
		case _cellular_mode:
			client_to_network.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
			network.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_cellular_enabled, 0, 0);
			network.setText("cellular");
			if (null != network_status) {
				network_status.setText(Html.fromHtml(network_mode.getContent()));
				network_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nd_home_cellular_enabled_ic, 0, 0, 0);
			}
			if (net_pb != null)
				net_pb.setVisibility(View.GONE);
			
            // There are three outcomes. A preferred hotspot adds only a status note and leaves
            // connect_type as it was. With Wi-Fi on, the hint offers cellular or a hotspot. With
            // Wi-Fi off, the hint offers cellular only.
            if(ap !=null && ap.isPreferred()){
				if(null != network_status) 
					network_status.append("\npartner hotspot is available");
       		} else {
       	 		if(networkConnectionController.isWifiEnabled()) {
					if (null != network_status) {
						network_status.append("\nWi-Fi is also enabled");
	                	connect_type.setVisibility(View.VISIBLE);
		                connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using cellular or select a Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));
					}
       	 		} else {
                	connect_type.setVisibility(View.VISIBLE);
	                connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using cellular<br/>"));           
       	 		}
       	 	}
			break;
		// In Wi-Fi mode the label uses the controller's selected access point, not the first list
		// entry. With no selection, the network label keeps whatever text it already had.
		case _wifi_mode:
			client.setText(Build.MANUFACTURER);
			client_to_network.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
			network.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_wifi_enabled, 0, 0);
			final AccessPoint wifiAp = Controller.getInstance().getSelectedAccessPoint();
			if(wifiAp != null){
				network.setText(wifiAp.getSSID());
        		connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using " + wifiAp.getSSID() + " or select another Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));          
                
			}
			if (null != network_status) {
				network_status.setText(Html.fromHtml(network_mode.getContent()));
				network_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nd_home_wifi_enabled_ic, 0, 0, 0);
			}
			if (net_pb != null)
				net_pb.setVisibility(View.GONE);
			
			break;
		// Every other mode, including _other_mode which is tested later, shows "other network"
		// with the Wi-Fi icon.
		default:
			client.setText(Build.MANUFACTURER);
			client_to_network.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
			network.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_wifi_enabled, 0, 0);
			network.setText("other network");
			if (null != network_status) {
				network_status.setText(Html.fromHtml(network_mode.getContent()));
				network_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nd_home_wifi_enabled_ic, 0, 0, 0);
			}
			if (net_pb != null)
				net_pb.setVisibility(View.GONE);
			break;
		}

		// Second pass: the last state recorded by NetworkConnectionReceiver overrides the button.
		// CONNECTING and DISCONNECTING disable it and show progress. Every other state leaves the
		// first pass's settings in place.
		if(NetworkConnectionReceiver.getLastNetworkState() != null ){  //update connect button from the last network state
			switch (NetworkConnectionReceiver.getLastNetworkState()) {
			case CONNECTING: {
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
				connect_type.setVisibility(View.GONE);
				if (null != network_status) {
					network_status.setText(Html.fromHtml("<b>Connecting ...</b>"));
					network_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				if (net_pb != null)
					net_pb.setVisibility(View.VISIBLE);
				break;}
			case DISCONNECTING: {
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
				if (null != network_status) {
					network_status.setText(Html.fromHtml("<b>Disconnecting ...</b>"));
					network_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				if (net_pb != null)
					net_pb.setVisibility(View.VISIBLE);
				break;}
			default:
				break;
			}
		}


		// Third pass, case one: with no connection or an unclassified network there is no usable
		// path to the server. The server stage is dimmed, and the button is enabled only when a
		// preferred hotspot exists.
		if(network_mode.getMode() == ConnectionMode.Mode._no_connection || network_mode.getMode() == ConnectionMode.Mode._other_mode) {
			if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn()){
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_vpn_disabled, 0, 0);
				// With the DEFAULT access type, the server label keeps its existing text instead
				// of being set to "VPN".
				if(AppSettings.getAccessType() != AGNCApp.AccessType.DEFAULT)
					server.setText("VPN");
			}else{
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_disabled, 0, 0);
				server.setText("Internet");
			}
			if(ap !=null && ap.isPreferred()){
				// During an automatic switch to Wi-Fi the enable step is skipped, but the drawable
				// and tag are still set to connect. The button can therefore look active while it
				// stays disabled.
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_robert));
				conn_btn.setTag("connect");
			}else {
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
				conn_btn.setTag("connect");
			}
			// On the first launch, the candidate hotspot is selected automatically once. The flag
			// is cleared before wifiSelect, so a repaint triggered by the resulting status
			// callbacks does not select it again.
			if(ap !=null && !Controller.getInstance().isAutoSwitchingToWiFi() && Controller.getInstance().isFirstlaunchOfClient){  
				Controller.getInstance().isFirstlaunchOfClient = false;
				Controller.getInstance().wifiSelect(ap); 
			}
		} else {

			Log.d("app_setting", "access type is " + AppSettings.getAccessType());
			if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn()){					
				// The VPN status comes from the host activity and may be null.
				// updateViewsVPNConnection then shows "Requesting VPN status..".
				VPNstatus = ((NDHomeActivity)getActivity()).getVpnStatus();
				updateViewsVPNConnection(VPNstatus);
			}else{
				// The cached Internet status is painted directly unless it is null or one of
				// WISPR_LOGGED_IN, WISPR_LOGGED_OFF, ACCESS_POINT_NOT_CONNECTED or
				// WISPR_SESSION_ACTIVE. In those cases a fresh reachability check is requested
				// instead of painting the cached value.
				Internetstatus = new WifiConnectionController().getCachedConnectionStatus(); 
                if(null != Internetstatus && Internetstatus.getState() != ConnectionStatus.State.WISPR_LOGGED_IN && Internetstatus.getState() != ConnectionStatus.State.WISPR_LOGGED_OFF 
                && Internetstatus.getState() != ConnectionStatus.State.ACCESS_POINT_NOT_CONNECTED && Internetstatus.getState() != ConnectionStatus.State.WISPR_SESSION_ACTIVE)
				    updateViewsInternetConnection(Internetstatus);
                else
                    Controller.getInstance().getInternetRechability(false);
			}
		}
	}

	/**
	 * Makes at most one automatic login attempt per launch. It is called when the session ends
	 * (VPN_DISCONNECTED, WISPR_LOGGED_OFF). It reuses a valid stored token through onDialogDone,
	 * or prompts for login when the activity has focus.
	 */
	private void tryAutoReconnect(){
		AccessPoint ap; 
		// The attempt is skipped when the user disconnected, when this is not the first launch, or
		// when an automatic Wi-Fi switch is scheduled or running. Skipping also clears both flags,
		// so a user disconnect suppresses exactly one attempt.
		if(Controller.getInstance().isUserDisconnected || ! Controller.getInstance().isFirstlaunchOfClient || Controller.getInstance().isAutoSwitchWiFiScheduled() || Controller.getInstance().isAutoSwitchingToWiFi()){
			sLog.writeLn(TAG, "isUserDisconnected"+ Controller.getInstance().isUserDisconnected);
			sLog.writeLn(TAG, "isFirstlaunchOfClient"+Controller.getInstance().isFirstlaunchOfClient);
			Controller.getInstance().isUserDisconnected = false;
			Controller.getInstance().isFirstlaunchOfClient = false;
			return;
		}
		// The first-launch flag is cleared before anything else, so every later call returns at
		// the guard above, even when this call finds no access point.
		Controller.getInstance().isFirstlaunchOfClient = false;
		ap = Controller.getInstance().getSelectedAccessPoint();
		// Without a selected access point there is nothing to log in to. The first-launch flag has
		// already been spent at this point.
		if(ap == null){
			return;
		}
		SessionInfo si = AppSettings.getSessionInfo();
		String AcctDotUserID = AppSettings.getAcctDotUserID();
		boolean validSession = true;
		// This is the same token test as onClick's connect path, written as its inverse. Any
		// missing field or a mismatched access type or user marks the session invalid.
		if (si == null || (! si.isAuto_reconnect()) || (si.getSession_token() == null) ||
				! si.getAccessType().equals(AppSettings.getAccessTypeString()) || (AcctDotUserID.compareTo(si.getUser()) != 0))
			validSession = false;
		else {
			long now = System.currentTimeMillis();
			long then = si.getSt_obtain_time();
			long timeValid = si.getStLifeInMS();
			// An age equal to or greater than the token's lifetime counts as expired. Example: a
			// life of 3,600,000 ms and an age of 3,600,000 ms gives an invalid session.
			if ( (now -then) >= timeValid)
				validSession = false;
		}

		if(validSession){
			CredentialsObject credentials  = new CredentialsObject(
					AppSettings.getUserAccount().trim(),
					AppSettings.getUserID().trim(),
					si.getSession_token());
			sLog.writeLn(TAG, "Found valid sessionToken");
			((NDHomeActivity)getActivity()).onDialogDone("LoginDialogFragment", credentials);
		}else {
			// With no valid token, the login dialog is shown only while the activity window has
			// focus and no automatic Wi-Fi switch is running. Otherwise nothing is shown.
			if (getActivity().hasWindowFocus() && !Controller.getInstance().isAutoSwitchingToWiFi()){
				sLog.writeLn(TAG, "Prompting login dialog not found valid sessionToken");
				((NDHomeActivity)getActivity()).showDialog("LoginDialogFragment");
			}
		}
	}

	/**
	 * Maps each Internet (WISPr and access point) state to the server stage, the button, the hint
	 * and alerts. Many cases return early on the VPN path, because updateViewsVPNConnection owns
	 * the server stage there. An early return also skips updateViewsWifiListVisibility.
	 */
	public void updateViewsInternetConnection(ConnectionStatus status){
		// The Wi-Fi list fragment is looked up on every call and may be absent, so each use of it
		// is null-checked.
		Fragment wifiFragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);

		// Null status means no answer yet: the Internet stage is dimmed and the button is disabled
		// in both branches. Only the verbose message depends on the Wi-Fi fragment being present.
		if(status == null){
			network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
			server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_disabled, 0, 0);
			server.setText("Internet");
			if(wifiFragment!=null){
				String Msg = "Requesting Internet status. . .";
				((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));

			}else{
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
			}			
		}else {
			Log.d("internet status", "internet staus is " +status.getState() + "; error is " + (status.getLastError() == null ? "null" :status.getLastError() ));

			switch (status.getState()) {
			// Not connected to an access point: the network label is blanked and the button reset
			// to a disabled "connect".
			case ACCESS_POINT_NOT_CONNECTED:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_disabled, 0, 0);
				server.setText("Internet");
				network.setText("");
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
				conn_btn.setTag("connect");
				updateViewsWifiListVisibility(status);
				break;
			case ACCESS_POINT_NOT_SELECTED:
				Log.d(TAG, "access_point_not_selected");
				// An alert is shown only when an error other than NO_ERROR was recorded. Otherwise
				// the state is only logged.
				if(status.getLastError() !=null && status.getLastError() != ConnectionStatus.ErrorCode.NO_ERROR) {
					((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), status.getLastError().getErrorMsg());
				}
				break;
			// A hotspot was just selected. The panel is repainted first, then a login is
			// attempted, then on API 21+ a Wi-Fi network is requested.
			case ACCESS_POINT_SELECTED:
				Log.d(TAG, "access_point_selected");
				AccessPoint ap = null;               
				resumeViews();
				ap = Controller.getInstance().getSelectedAccessPoint();
				SessionInfo si = AppSettings.getSessionInfo();
				String AcctDotUserID = AppSettings.getAcctDotUserID();
				// No login is attempted with no selected access point or while an automatic Wi-Fi
				// switch is scheduled or running, because the switch drives its own connection.
				if(ap == null || Controller.getInstance().isAutoSwitchWiFiScheduled() || Controller.getInstance().isAutoSwitchingToWiFi() ) {
					Log.d("ConnFragment", "hotspot change, ap is null");
				}	else {
					boolean validSession = false;
					if (si != null && si.isAuto_reconnect() && si.getSession_token() != null &&
						si.getAccessType().equals(AppSettings.getAccessTypeString()) && 
						(AcctDotUserID.compareTo(si.getUser()) == 0)) {
							long now = System.currentTimeMillis();
							long then = si.getSt_obtain_time();
							long timeValid = si.getStLifeInMS();
							if ( (now -then) < timeValid)
								validSession = true;
					}
					// A valid token logs in without a prompt, using the same rules as onClick.
					// Otherwise the dialog appears only with window focus and no automatic switch
					// running.
					if (validSession) {
						CredentialsObject credentials  = new CredentialsObject(
								AppSettings.getUserAccount().trim(),
								AppSettings.getUserID().trim(),
								si.getSession_token());
						((NDHomeActivity)getActivity()).onDialogDone("LoginDialogFragment", credentials);
					} else if (getActivity().hasWindowFocus() && !Controller.getInstance().isAutoSwitchingToWiFi())
						((NDHomeActivity)getActivity()).showDialog("LoginDialogFragment");
				}
				// Requests a network with Wi-Fi transport. When one becomes available on API 23+,
				// the whole process is bound to it, so the app's sockets use Wi-Fi even if
				// cellular stays the system default. On API 21–22 the request is made without
				// binding. The callback unregisters itself after its first onAvailable, so binding
				// happens once per selection.
				ConnectivityManager manager = (ConnectivityManager)AGNCApp.getInstance().getApplicationContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					NetworkRequest.Builder builder = new NetworkRequest.Builder();

					//set the transport type do WIFI
					builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);


					manager.requestNetwork(builder.build(),  new ConnectivityManager.NetworkCallback() {

						@Override
						public void onAvailable(Network network) {

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

								manager.bindProcessToNetwork(network);

							manager.unregisterNetworkCallback(this);

						}

					});

				}
				break;
			// Associated and reachable: the server stage shows Internet as enabled. The button
			// gets the disabled disconnect drawable and the "disconnect" tag but stays disabled.
			case ACCESS_POINT_CONNECTED:
				Log.d(TAG, "access_point_connected");
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_enabled, 0, 0);
				server.setText("Internet");
				connect_type.setVisibility(View.VISIBLE);
				connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				ap = Controller.getInstance().getSelectedAccessPoint();
				// The SSID replaces the network label only when traffic is not running over
				// cellular.
				if (ap != null && ! isActiveConnectisCellular())
					network.setText(ap.getSSID());
				if(null != wifiFragment)
					((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("");
				connect_type.setText("Connected to Internet");
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disconnect_disabled_robert));
				conn_btn.setTag("disconnect");
				updateViewsWifiListVisibility(status);
				// tryFocusUpload runs only in Wi-Fi or cellular mode. network_mode is null-checked
				// because resumeViews may have returned before setting it.
				if (null != network_mode && (network_mode.getMode() == ConnectionMode.Mode._wifi_mode || network_mode.getMode() == ConnectionMode.Mode._cellular_mode))
					((NDHomeActivity)getActivity()).tryFocusUpload();
				break;
			// Intermediate access point states, here and in the next case, are only logged and
			// leave the panel as it is.
			case ACCESS_POINT_ENABLED:
				Log.d(TAG, "access_point_enabled");
				break;
			case ACCESS_POINT_NETWORK_ADDED:
				Log.d(TAG, "access_point_network_added");
				break;
			// Associated with the hotspot: the client and network stages are repainted the same
			// way as resumeViews' Wi-Fi case, but the button is left unchanged.
			case ACCESS_POINT_ASSOCIATED:
				Log.d(TAG, "access_point_associated");
				client.setText(Build.MANUFACTURER);
				client_to_network.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
				network.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_wifi_enabled, 0, 0);
				ap = Controller.getInstance().getSelectedAccessPoint();
				if(ap != null){
					network.setText(ap.getSSID());
            		connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using " + ap.getSSID() + " or select another Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));
	                
				}
				if (null != network_status) {
					// network_mode must be non-null here, because getContent is called on it
					// without a check.
					network_status.setText(Html.fromHtml(network_mode.getContent()));
					network_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nd_home_wifi_enabled_ic, 0, 0, 0);
				}
				if (net_pb != null)
					net_pb.setVisibility(View.GONE);
				
				break;
			// Association in progress disables the connect button and shows progress until the
			// next state arrives.
			case ACCESS_POINT_ASSOCIATING:
				Log.d(TAG, "access_point_associating");
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
				if (null != network_status) {
					network_status.setText(Html.fromHtml("<b>Connecting ...</b>"));
					network_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				if (net_pb != null)
					net_pb.setVisibility(View.VISIBLE);				
				
				break;
			// Each in-progress WISPr state, here and below, uses handleLastError to show the
			// animated link and a disabled cancel button.
			case WISPR_INITIALIZING:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				handleLastError(status, wifiFragment);
				break;
			case WISPR_PROBING_WELLKNOWN_URL:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				// The animation runs only when no error is set. With an error set the state is
				// only logged and the panel is left as it was.
				if(status.getLastError() == ConnectionStatus.ErrorCode.NO_ERROR || status.getLastError() == null){ 
					// The cast below requires nd_home_dots to be an animation-list drawable. Any
					// other drawable type would throw ClassCastException.
					network_to_server.setImageResource(R.drawable.nd_home_dots);
					((AnimationDrawable) network_to_server.getDrawable()).start();
					if(null != wifiFragment){
						String Msg = "Probing wellknown url..";
						((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
					}				
	
					conn_btn.setEnabled(false);
					conn_btn.setTag("cancel");
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_disabled_robert));
					updateViewsWifiListVisibility(status);
				} else {
					Log.d(TAG, "bug: return is " + status.getState() + "; " + status.getLastError().toString() + "; " + status.getCompletionCode());
				}
				break;
			case WISPR_POSTING_LOGIN_CREDENTIALS:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				// connect_type is hidden while credentials are posted, so it does not keep showing
				// a stale connect hint during login.
				connect_type.setVisibility(View.GONE);
				handleLastError(status,wifiFragment);
				break;
			case WISPR_LOGGING_OFF:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				handleLastError(status, wifiFragment);
				break;
			// Logged in to the hotspot: the server stage is enabled and the button becomes an
			// enabled disconnect, unless an automatic switch is running.
			case WISPR_LOGGED_IN:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_enabled, 0, 0);
				server.setText("Internet");
				connect_type.setVisibility(View.VISIBLE);
				ap = Controller.getInstance().getSelectedAccessPoint();
				if(ap != null && ! isActiveConnectisCellular())
					network.setText(ap.getSSID());
				if(null != wifiFragment)
					((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("");
				connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				connect_type.setText("Connected to Internet");
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disconnect_robert));
				conn_btn.setTag("disconnect");
				updateViewsWifiListVisibility(status);
				// A recorded error takes priority over the password-change message. That message
				// is shown only when the extra text exactly equals the success string resource.
				if(status.getLastError() != ConnectionStatus.ErrorCode.NO_ERROR && status.getLastError() != null){
					((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), status.getLastError().getErrorMsg());					
				}else if(status.getExtraErrorMsg() != null && status.getExtraErrorMsg().compareTo(getResources().getString(R.string.msg_smx_pwd_chg_succeeded)) == 0)  {
					((NDHomeActivity)getActivity()).showAlertDialog("", status.getExtraErrorMsg());
				}
				if (null != network_mode && (network_mode.getMode() == ConnectionMode.Mode._wifi_mode || network_mode.getMode() == ConnectionMode.Mode._cellular_mode))
					((NDHomeActivity)getActivity()).tryFocusUpload();
				break;
			// There is no break at the end of this case, so after the check below execution
			// continues into WISPR_LOGGED_OFF. A status that is not user-initiated and carries
			// NOT_READY first triggers a fresh reachability check and clears the user-disconnect
			// flag.
			case VPN_DISCONNECTED:
				if (!Controller.getInstance().isUserDisconnected && status.getCompletionCode() == ConnectionStatus.CompletionCode.NOT_READY) {
					Controller.getInstance().getInternetRechability(false);
					Controller.getInstance().isUserDisconnected = false;					
				}
			// Session ended: the server stage is dimmed and the button reset to an enabled
			// "connect". Errors and password-change failures are then reported, and finally one
			// automatic reconnect is tried.
			case WISPR_LOGGED_OFF: 
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_disabled, 0, 0);
				server.setText("Internet");
				if(null != wifiFragment){
					((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("");
				}				
				connect_type.setVisibility(View.GONE);
				UpdateStatusMsg();
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);

				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_robert));
				conn_btn.setTag("connect");

				updateViewsWifiListVisibility(status);
				Log.d(TAG, "wispr return error is "+(status.getLastError() == null ? "null" :status.getLastError()));
				if(status.getLastError() != ConnectionStatus.ErrorCode.NO_ERROR && status.getLastError() != null){
					// An expired password shows a toast and opens the change-password dialog
					// through the AGNCBaseActivity cast instead of a plain alert.
					if(status.getLastError() == ConnectionStatus.ErrorCode.AUTH_PASSWORD_EXPIRED){
						Toast.makeText(getActivity(), "Password Expired. Please change your password", Toast.LENGTH_LONG).show();
						((AGNCBaseActivity)getActivity()).showDialog("ChangePasswordDialog_CONN");
					}else
						((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), status.getLastError().getErrorMsg());		
				}else if(status.getExtraErrorMsg() != null && status.getExtraErrorMsg().compareTo(getResources().getString(R.string.msg_smx_pwd_chg_failed)) == 0)  {
					((NDHomeActivity)getActivity()).showAlertDialog("", status.getExtraErrorMsg());
				}				
				// This runs after the alerts are queued, so a valid stored token can reconnect
				// straight away.
				tryAutoReconnect();
				break;
			// A hotspot session is already active. Whether the stored session token is still valid
			// and unexpired decides between showing a disconnect button and prompting for login.
			case WISPR_SESSION_ACTIVE:
				if(AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET && VpnEventMonitor.deviceSupportsVpn())
					return;
	            SessionInfo s = AppSettings.getSessionInfo();
	            boolean isValid = s != null ? (s.isSessionTokenValidAndNotExpired()) : false;
	            if(isValid){        
				    // The first-launch flag is cleared so tryAutoReconnect will not start a second
				    // login for a session that already exists.
				    Controller.getInstance().isFirstlaunchOfClient = false;
					network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
					client_to_network.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
					server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_enabled, 0, 0);
					server.setText("Internet");
					ap = Controller.getInstance().getSelectedAccessPoint();
					connect_type.setVisibility(View.VISIBLE);
					connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					if(ap != null && ! isActiveConnectisCellular())
						network.setText(ap.getSSID());
					if(null != wifiFragment)
						((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("");
					connect_type.setText("Connected to Internet");
					conn_btn.setEnabled(true);
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disconnect_robert));
					conn_btn.setTag("disconnect");
	          } else {          
					// Invalid or missing token: the server is dimmed and the button becomes an
					// enabled "connect". Both flags are cleared, and a login prompt is shown only
					// if no login dialog is already active, the window has focus and no automatic
					// switch is running.
					network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
					server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_disabled, 0, 0);
					server.setText("Internet");
					ap = Controller.getInstance().getSelectedAccessPoint();
					connect_type.setVisibility(View.VISIBLE);
					connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					if(ap != null && ! isActiveConnectisCellular())
						network.setText(ap.getSSID());
					if(null != wifiFragment)
						((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("");
					connect_type.setText("Connected to Internet");
					Controller.getInstance().isFirstlaunchOfClient = false;
					Controller.getInstance().isUserDisconnected = false;
					conn_btn.setEnabled(true);
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_robert));
					conn_btn.setTag("connect");
					if (getActivity().hasWindowFocus() && !Controller.getInstance().isAutoSwitchingToWiFi() && !Controller.getInstance().isloginDialogActive)
						((NDHomeActivity)getActivity()).showDialog("LoginDialogFragment");
	          }
	          updateViewsWifiListVisibility(status);
	          // After either branch, any recorded error is reported in an alert.
	          if (status.getLastError() != ConnectionStatus.ErrorCode.NO_ERROR  && status.getLastError() != null && status.getLastError() != null) {
					((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), status.getLastError().getErrorMsg());
	          } 
				if(null != network_mode && (network_mode.getMode() == ConnectionMode.Mode._wifi_mode || network_mode.getMode() == ConnectionMode.Mode._cellular_mode))
					((NDHomeActivity)getActivity()).tryFocusUpload();
				break;   			
			// UNDEFINED shows a disabled cancel button until a known state arrives.
			case UNDEFINED:
				conn_btn.setEnabled(false);
				conn_btn.setTag("cancel");
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_disabled_robert));
				break;
			// Every state not listed above resets the panel to a disconnected Internet stage with
			// an enabled "connect", unless an automatic switch is running.
			default:
				Log.d(TAG, "updateViewsInternetConnection: tryAutoReconnect: state is " +status);

				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_internet_disabled, 0, 0);
				server.setText("Internet");
				UpdateStatusMsg();
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_robert));
				conn_btn.setTag("connect");
				updateViewsWifiListVisibility(status);
				break;
			}
		}	
	}

	/**
	 * Maps each VPN state to the server stage, the button and alerts. The Wi-Fi list visibility is
	 * updated first, even for a null status.
	 */
	public void updateViewsVPNConnection(ConnectionStatus status){
		Fragment wifiFragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);

		updateViewsWifiListVisibility(status);

		if(status == null){
			network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
			server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_vpn_disabled, 0, 0);
			// With the DEFAULT access type the server label keeps its current text.
			if(AppSettings.getAccessType() != AGNCApp.AccessType.DEFAULT)
			    server.setText("VPN");
			if(wifiFragment != null){
				String Msg = "Requesting VPN status..";
				((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
			}else{
				conn_btn.setEnabled(false);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
			}			
		} else {
			Log.d(TAG, "updateViewsVPNConnection: state is " +status.getState() + ", error is " + status.getLastError());

			// The options menu is rebuilt on every non-null status, so its action buttons follow
			// the VPN state.
			getActivity().invalidateOptionsMenu();   //update the related action buttons

			switch (status.getState()) {
			case UNDEFINED:
				conn_btn.setEnabled(false);
				conn_btn.setTag("cancel");
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_disabled_robert));
				break;
			// Tunnel down: the button is reset to "connect", a toast is shown when the completion
			// code is CANCELED, and then the error is reported.
			case VPN_DISCONNECTED:
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_vpn_disabled, 0, 0);
				if(AppSettings.getAccessType() != AGNCApp.AccessType.DEFAULT)
			        server.setText("VPN");
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_robert));
				conn_btn.setTag("connect");

				if(null != wifiFragment)
					((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("");
				if(status.getCompletionCode() == ConnectionStatus.CompletionCode.CANCELED)
					Toast.makeText(getActivity(), "operation has been canceled", Toast.LENGTH_LONG).show();

				if((status.getLastError() != ConnectionStatus.ErrorCode.NO_ERROR)  && (status.getLastError() != null)){
					// The error chain has four branches. An expired password opens the
					// change-password dialog. A Play Services MDM registration failure with that
					// exact extra message opens the Play Services dialog plus an alert. A session
					// token error drops the session and prompts for login. Everything else gets an
					// alert with any IPsec explanation appended.
					if(status.getLastError() == ConnectionStatus.ErrorCode.AUTH_PASSWORD_EXPIRED){
						Toast.makeText(getActivity(), "Password Expired. Please change your password", Toast.LENGTH_LONG).show();
						((AGNCBaseActivity)getActivity()).showDialog("ChangePasswordDialog_CONN");
					}
					else if(status.getLastError() == ConnectionStatus.ErrorCode.MDM_FAILED_TO_REGISTER_TO_SERVER && status.getExtraErrorMsg() != null && status.getExtraErrorMsg().compareTo("an recoverable error occured with your google play service, please update.") == 0){
						//show google play service update dialog
						try{
							// The Play Services availability code is fed back into getErrorDialog.
							// Any exception there is printed, and the alert below is shown
							// regardless.
							int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
							Log.d(TAG, "problem with google play service: " + resultCode);
							GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
						}catch(Exception e){
							e.printStackTrace();
						}
						((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), status.getLastError().getErrorMsg());
					}
					else{
						//if the error string is a key in the hashtable, get the equivalent plain english text and append it to the error string we display to the user
						String ipsec_error = null;
						// The alert body is the error message plus "\n" plus the mapped text. For
						// example, the extra "IPSEC_FAILED" appends its table entry. An extra
						// missing from the table is appended raw, and a null extra appends nothing
						// after the newline.
						String err = status.getExtraErrorMsg();
						if(ipsec_err_to_str != null && err != null && ipsec_err_to_str.containsKey(err))
							ipsec_error = ipsec_err_to_str.get(err);
				    	// A rejected session token is discarded so the login dialog cannot reuse
				    	// it, and the user is asked to log in again.
				    	if (status.getLastError().equals(ConnectionStatus.ErrorCode.AUTH_SESSION_TOKEN_ERROR)){
				    		sLog.writeLn(TAG, "deleting invalid S/T in ConnFrag.updateViewsVPNConnection");
				    		AppSettings.setSessionInfo(null);
				    		((NDHomeActivity)getActivity()).showDialog("LoginDialogFragment");		
				    	}else {
							Log.d(TAG, "updateViewsVPNConnection: About to show alert dialog. ipsec_error==null is " + (ipsec_error==null));
							((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), (status.getLastError().getErrorMsg() + "\n") + (ipsec_error != null ? ipsec_error : (err == null ? "" : err)));
				    	}
					}
				} else if(status.getExtraErrorMsg() != null && status.getExtraErrorMsg().compareTo(getResources().getString(R.string.msg_smx_pwd_chg_failed)) == 0)  {
					((NDHomeActivity)getActivity()).showAlertDialog("", status.getExtraErrorMsg());
				}
				// After reporting, tryFocusUpload may run, the hint is refreshed for the current
				// mode, and one automatic reconnect is tried.
				if (null != network_mode && (network_mode.getMode() == ConnectionMode.Mode._wifi_mode || network_mode.getMode() == ConnectionMode.Mode._cellular_mode))
					((NDHomeActivity)getActivity()).tryFocusUpload();
				UpdateStatusMsg();
				tryAutoReconnect();
				break;
			// Authentication in progress: the link animates and the button becomes an enabled
			// cancel, unless an automatic switch is running.
			case VPN_AUTHENTICATING:
				if(status.getLastError() == ConnectionStatus.ErrorCode.NO_ERROR || status.getLastError() == null){
					network_to_server.setImageResource(R.drawable.nd_home_dots);
					((AnimationDrawable) network_to_server.getDrawable()).start();
					connect_type.setVisibility(View.GONE);
					if(null != wifiFragment){
						String Msg = "Authenticating ..";
						((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
					}					
					if(!Controller.getInstance().isAutoSwitchingToWiFi())
						conn_btn.setEnabled(true);
					conn_btn.setTag("cancel");
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_robert));
				}  else {
					Log.d(TAG, "bug: return is " + status.getState() + "; " + status.getLastError().toString() + "; " + status.getCompletionCode());
				}
				break;
			// While cancelling, the cancel button stays disabled, so the cancel cannot be
			// requested twice.
			case VPN_CANCELLING:
				if(status.getLastError() == ConnectionStatus.ErrorCode.NO_ERROR || status.getLastError() == null){
					network_to_server.setImageResource(R.drawable.nd_home_dots);
					((AnimationDrawable) network_to_server.getDrawable()).start();
					if(null != wifiFragment){
						String Msg = "Cancelling ..";
						((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
					}					
					conn_btn.setEnabled(false);
					conn_btn.setTag("cancel");
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_disabled_robert));
				}  else {
					Log.d(TAG, "bug: return is " + status.getState() + "; " + status.getLastError().toString() + "; " + status.getCompletionCode());
				}
				break;
			// These three states share one display. Only the verbose message differs: connecting,
			// trying the next gateway, or falling back to the failover protocol.
			case VPN_CONNECTING:
			case VPN_NEXT_GATEWAY:
			case VPN_FAILOVER:
				if(status.getLastError() == ConnectionStatus.ErrorCode.NO_ERROR || status.getLastError() == null){
					network_to_server.setImageResource(R.drawable.nd_home_dots);
					((AnimationDrawable) network_to_server.getDrawable()).start();
					connect_type.setVisibility(View.GONE);
					if(status.getState() == ConnectionStatus.State.VPN_CONNECTING){
						if(null != wifiFragment){
							String Msg = "VPN - Connecting . . .";
							((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
						}						
					}else if(status.getState() == ConnectionStatus.State.VPN_NEXT_GATEWAY){
						if(null != wifiFragment){
							String Msg = "VPN - Trying next gateway . . .";
							((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
						}						
					}else {

						if(null != wifiFragment){
							String Msg = "VPN - Using failover protocol . . .";
							((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
						}						
					}
					if(!Controller.getInstance().isAutoSwitchingToWiFi())
						conn_btn.setEnabled(true);
					conn_btn.setTag("cancel");
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_robert));
				}  else {
					Log.d(TAG, "bug: return is " + status.getState() + "; " + status.getLastError().toString() + "; " + status.getCompletionCode());
				}
				break;
			// While the tunnel comes down the button is disabled, tagged "cancel" and given the
			// disabled disconnect drawable. The tag is not acted on until a later state enables
			// the button again.
			case VPN_DISCONNECTING:
				if(status.getLastError() == ConnectionStatus.ErrorCode.NO_ERROR || status.getLastError() == null){
					network_to_server.setImageResource(R.drawable.nd_home_dots);
					((AnimationDrawable) network_to_server.getDrawable()).start();
					connect_type.setVisibility(View.GONE);
					conn_btn.setEnabled(false);
					conn_btn.setTag("cancel");
					conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disconnect_disabled_robert));
					if(null != wifiFragment){
						String Msg = "VPN Disconnecting..";
						((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
					}												
				}  else {
					Log.d(TAG, "updateViewsVPNConnection: bug: return is " + status.getState() + "; " + status.getLastError().toString() + "; " + status.getCompletionCode());
				}
				break;
			// Tunnel up: the VPN stage is enabled and the button becomes an enabled disconnect.
			// The SSID is shown only when traffic is not running over cellular.
			case VPN_CONNECTED:
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_enabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_vpn_enabled, 0, 0);
				server.setText("VPN");
				AccessPoint ap = Controller.getInstance().getSelectedAccessPoint();
				if (ap != null && ! isActiveConnectisCellular())
					network.setText(ap.getSSID());
				connect_type.setVisibility(View.VISIBLE);
				connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				connect_type.setText("Connected to VPN");
				if(wifiFragment!=null){
					String Msg = "";
					((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
				}
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);
				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disconnect_robert));
				conn_btn.setTag("disconnect");
				// As in WISPR_LOGGED_IN, a recorded error takes priority over the password-change
				// success message.
				if(status.getLastError() != ConnectionStatus.ErrorCode.NO_ERROR && status.getLastError() != null){
					((NDHomeActivity)getActivity()).showAlertDialog(status.getLastError().getErrorTitle(), status.getLastError().getErrorMsg());
				} else if(status.getExtraErrorMsg() != null && status.getExtraErrorMsg().compareTo(getResources().getString(R.string.msg_smx_pwd_chg_succeeded)) == 0)  {
					((NDHomeActivity)getActivity()).showAlertDialog("", status.getExtraErrorMsg());
				}
				if (null != network_mode && (network_mode.getMode() == ConnectionMode.Mode._wifi_mode || network_mode.getMode() == ConnectionMode.Mode._cellular_mode))
					((NDHomeActivity)getActivity()).tryFocusUpload();				
				break;
			// A new PIN or next card code challenge resets the button to an enabled Connect. It
			// then opens the PIN/card-code dialog, whose tag is NewPinCardCodeDialog.TAG plus "."
			// plus the state name, so each state gets its own dialog tag. A null extra message is
			// passed as an empty string.
			case VPN_NEW_PIN_CHALLENGE:
			case VPN_NEXT_CARD_CODE_CHALLENGE:
				// The server stage is dimmed because the tunnel is not up while the challenge is
				// pending.
				network_to_server.setImageDrawable(getResources().getDrawable(R.drawable.nd_home_dots_disabled));
				server.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nd_home_vpn_disabled, 0, 0);
				server.setText("VPN");
				if(!Controller.getInstance().isAutoSwitchingToWiFi())
					conn_btn.setEnabled(true);

				conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_robert));
				conn_btn.setTag("connect");
				((NDHomeActivity)getActivity()).showDialog(NewPinCardCodeDialog.TAG + "." + status.getState(), status.getExtraErrorMsg() != null ? status.getExtraErrorMsg() : "");
				break;
			// Unlisted VPN states are only logged and leave the panel as it is.
			default:
				Log.d(TAG, "updateViewsVPNConnection: state is " +status.getState() + ", error is " + status.getLastError() + "; CC is " + status.getCompletionCode());
				break;
			}

		}
	}

	//displays network connection state, including wi-fi, inside "Network State" part in the UI.  does not update "Internet state" part of UI.  updates only part immediately below wi-fi status info in upper part of screen just below title bar.
	public void updateViewsNetworkConnection(NetworkInfo.State state){
		// Shows the network (not the server) state. CONNECTING and DISCONNECTING disable the
		// button.
		Fragment wifiFragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);

		// CONNECTING and DISCONNECTING are handled in place. CONNECTED, DISCONNECTED and UNKNOWN
		// repaint through resumeViews.
		switch(state){
		case CONNECTING: 
			conn_btn.setEnabled(false);
			conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));                
			// The switching message appears only when the connect was started by an automatic
			// switch to Wi-Fi.
			if(Controller.getInstance().isAutoSwitchingToWiFi() && wifiFragment!=null)
				((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus("Switching to WiFi in progress..");
			if (null != network_status) {
				network_status.setText(Html.fromHtml("<b>Connecting ...</b>"));
				network_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			if (net_pb != null)
				net_pb.setVisibility(View.VISIBLE);
			break;
		case DISCONNECTING:                
			conn_btn.setEnabled(false);
			conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_disabled_robert));
			if(wifiFragment!=null){
				String Msg = "Disconnecting..";
				((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
			}
			if (null != network_status) {
				network_status.setText(Html.fromHtml("<b>Disconnecting ...</b>"));
				network_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			if (net_pb != null)
				net_pb.setVisibility(View.VISIBLE);
			break;
		case CONNECTED: resumeViews();
			break;
		case DISCONNECTED: resumeViews();
		case UNKNOWN: resumeViews();
		default: Log.d(TAG, "updateViewsNetworkConnection: state is " + state);
		}
	}
	/**
	 * The null check lets this run before onCreateView has bound the button without failing.
	 */
	public void enableConnectButton(){
		if(conn_btn != null ) conn_btn.setEnabled(true);
	}
	/**
	 * Like enableConnectButton, this is a no-op until onCreateView has run.
	 */
	public void disableConnectButton(){
		if(conn_btn != null ) conn_btn.setEnabled(false);
	}

	/**
	 * The host activity owns the Wi-Fi list, so its visibility is decided there from the same
	 * status.
	 */
	private void updateViewsWifiListVisibility(ConnectionStatus status){
		((NDHomeActivity)getActivity()).updateViewsWifiListVisibility(status);
	}
	/**
	 * A reduced version of resumeViews' first pass. It refreshes network_mode and rewrites only
	 * the hint text and status notes, not the icons or the button. The disconnect-type states call
	 * it after resetting the button.
	 */
	private void UpdateStatusMsg() {
		AccessPoint ap = null;                
		NetworkConnectionController networkConnectionController = new NetworkConnectionController();
		network_mode = networkConnectionController.getCurrentMode();
		// The same candidate hotspot pick as resumeViews: the first list entry, only with the
		// database initialised and Wi-Fi on.
		if(AGNCApp.getHotspotDBInitialized() && networkConnectionController.isWifiEnabled()){
			ArrayList<AccessPoint> aplist =  Controller.getInstance().getCurrentAccessPointList();
			if (aplist != null && aplist.size() != 0)
				ap = aplist.get(0);
		}
		
		switch (network_mode.getMode()) {
		case _no_connection:
			// The same three-way choice as resumeViews' no-connection case: a preferred hotspot
			// invites a connect, Wi-Fi off adds a note, and otherwise the hint is left as it was.
			if(ap !=null && ap.isPreferred()) {  	
                connect_type.setVisibility(View.VISIBLE);
        		connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using " + ap.getSSID() + " or select another Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));
					if(null != network_status) 
						network_status.append("\npartner hotspot is available");    		
	     	} else {
				if(!networkConnectionController.isWifiEnabled()) {
					if (null != network_status) {
						network_status.append("\nWi-Fi is disabled");
						connect_type.setVisibility(View.GONE);
					}
				}
			}	
			break;
		case _cellular_mode:
			// The same outcomes as resumeViews' cellular case. A preferred hotspot only adds a
			// note; otherwise the hint offers cellular, plus hotspots when Wi-Fi is on.
			if(ap != null && ap.isPreferred()){
				if(null != network_status) 
					network_status.append("\npartner hotspot is available");    				
	     	} else {
	     	 	if(networkConnectionController.isWifiEnabled()) {
					if (null != network_status) {
						network_status.append("\nWi-Fi is also enabled");
	                	connect_type.setVisibility(View.VISIBLE);
		                connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using cellular or select a Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));
					}
       	 		} else {
                	connect_type.setVisibility(View.VISIBLE);
	                connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using cellular<br/>"));
       	 		}
       	 	}
			break;
		// Wi-Fi mode re-labels the network with the selected access point and offers to connect
		// through it. With no selection nothing changes.
		case _wifi_mode:
			final AccessPoint wifiAp = Controller.getInstance().getSelectedAccessPoint();
			if(wifiAp != null){
				network.setText(wifiAp.getSSID());
                connect_type.setVisibility(View.VISIBLE);
        		connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                connect_type.setText(Html.fromHtml("<br/> Tap Connect to connect to the network using " + wifiAp.getSSID() + " or select another Wi-Fi hotspot from Available Wi-Fi Hotspots list<br/>"));
               
			}
			break;
		default:
			break;
		}
	}
	/**
	 * The message is parsed as HTML, so tags like <br/> take effect, and connect_type is forced
	 * visible even for an empty message.
	 */
	public void updateViewsVerboseConnectionStatus(String status_msg) {
		connect_type.setVisibility(View.VISIBLE);
		connect_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		connect_type.setText(Html.fromHtml(status_msg));
	}
	/**
	 * Shared display for the in-progress WISPr states: with no error set, the link animates, the
	 * verbose status is set and the button becomes a disabled cancel. With an error set, the state
	 * is only logged and the panel is left unchanged.
	 */
	private void handleLastError(ConnectionStatus status, Fragment wifiFragment ){
		if(status.getLastError() == ConnectionStatus.ErrorCode.NO_ERROR || status.getLastError() == null){  	
			network_to_server.setImageResource(R.drawable.nd_home_dots);
			((AnimationDrawable) network_to_server.getDrawable()).start();
			if(null != wifiFragment){
				String Msg = "Internet Intitializing..";
				((WifiFragment)wifiFragment).updateViewsVerboseConnectionStatus(Msg);
			}

			conn_btn.setEnabled(false);
			conn_btn.setTag("cancel");
			conn_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_disabled_robert));
			updateViewsWifiListVisibility(status);
		}
		else {
			Log.d(TAG, "bug: return is " + status.getState() + "; " + status.getLastError().toString() + "; " + status.getCompletionCode());
		}
	}
}
