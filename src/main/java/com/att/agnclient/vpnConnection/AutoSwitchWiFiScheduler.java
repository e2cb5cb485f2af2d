/*
 * Runs a started Android service that switches the device from its current connection to a chosen
 * Wi-Fi hotspot after a delay. A "schedule" intent stores the target SSID, the minimum signal
 * level and the VPN flag, then posts a delayed message to the handler. When that message arrives a
 * Wi-Fi scan is started. Scan results are checked when the service is asked to schedule again, and
 * the code then either continues at once, asks the user through a dialog or notification, or
 * cancels. The actual switch runs on a worker thread that disconnects any VPN, selects the access
 * point and polls for completion. mState is the shared state all these steps check; resetState and
 * stopSelf end every path.
 */
package com.att.agnclient.vpnConnection;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.VpnConnectionController;
import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.agnclient.wifinetwork.WifiNetworkModel;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The service is its own Handler.Callback, so delayed steps arrive in handleMessage on the thread
 * that created mHandler in init.
 */
public class AutoSwitchWiFiScheduler extends Service implements Handler.Callback
{
	private static final String TAG = "AutoSwitchWiFi";
	/**
	 * CANCELLED is set by CancelSwitch and is replaced by IDLE when CancelSwitch runs resetState,
	 * so checks for it only see it between those two steps.
	 */
	public enum ASWState_t { IDLE, SCHEDULED, CANCELLED, WAIT_SCAN_RESULTS, WAIT_USER_INPUT, SWITCHING };
	public static final int ASW_NOTIFICATION_ID = 937;

	public static final int ACTION_WAIT_WIFI_SCANRESULTS = 335;
	public static final int ACTION_SWITCH_TO_WIFI_PHASE1 = 474;
	public static final int ACTION_SWITCH_TO_WIFI_PHASE2 = 541;
	public static final int ACTION_SWITCH_TO_WIFI_PHASE3 = 765;
	public static final int ACTION_DO_RECONNECT = 842;

	/**
	 * Set by the constructor and cleared in onDestroy, so getInstance returns null whenever the
	 * service is not alive.
	 */
	private static AutoSwitchWiFiScheduler mInstance = null;
	/**
	 * Guards init so the handler and log are created once even though onStartCommand runs for
	 * every intent.
	 */
	private boolean started = false;
	private EventLog sLog = null;
	private ASWState_t mState = ASWState_t.IDLE;
	private Context mContext = null;
	private Handler mHandler = null;
	private int mMinSignalLevel;
	private String mSSID;
	private boolean mDoVpn = false;
	private SessionInfo mSesnInfo = null;
	private boolean mTokenValid = false;
	/**
	 * Only one worker is tracked; continueSwitch overwrites this reference with a new thread each
	 * time it is called.
	 */
	private autoswitchWiFiThread mThread = null;

	public AutoSwitchWiFiScheduler()
	{
		mInstance = this;
		Log.d(TAG, "Constructor");
	}

	private void init()
	{
		// one-time setup, performed on the first start command
		if (started == false) {
			started = true;
			mContext = this;

			// The handler binds to the Looper of the thread running onStartCommand, which for a
			// service is the main thread, so posted UI work and handleMessage run there.
			mHandler = new Handler(this);

			sLog = EventLog.getInstance();
		}
	}

	public static AutoSwitchWiFiScheduler getInstance()
	{
		return mInstance;
	}

	/**
	 * Writes to both logcat and the EventLog; sLog is only set by init, so these must not run
	 * before the first start command.
	 */
	private void LogToBoth(String tag, String msg)
	{
		Log.d(tag, msg);
		sLog.writeLn(TAG, msg);
	}

	private void LogToBoth(String tag, String msg, boolean isImportant)
	{
		Log.d(tag, msg);
		sLog.writeLn(TAG, msg, isImportant);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate: Service created");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy: Destroying service");
		mInstance = null;
		super.onDestroy();
		// Interrupts and waits for the worker after the instance reference is already cleared.
		stopThread();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand: Entering onStartCommand");
		init();
		if(intent != null) {
			String action = intent.getAction();
			if (action == null || action.isEmpty()) {
				// Intents with no action still return START_STICKY, and init has already run for
				// them.
				return START_STICKY;
			}
			Log.d(TAG, "onStartCommand: Handling action: " + action);
			if (action.equals("schedule"))
			{
				// Missing extras default to -1, so a schedule intent without "delay" posts with a
				// negative delay, which the handler treats as immediate.
				int delaySeconds = intent.getIntExtra("delay", -1);
				int sglevel = intent.getIntExtra("siglevel", -1);
				boolean vpn = intent.getBooleanExtra("vpn", false);
				final String ssid = intent.getStringExtra("ssid");
				ScheduleSwitchToWiFi(ssid, delaySeconds, sglevel, vpn);
			}
			else if (action.equals("cancel"))
			{
				int errorType = intent.getIntExtra("error_type", -1);
				boolean showToast = intent.getBooleanExtra("show_toast", false);
				CancelSwitch(showToast);
			}
			else if (action.equals("testnotify"))
			{
				// Shows the notification as if the token were valid and the user prompt enabled,
				// so the permission-only wording is used.
				showNotification(true, true);
			}
		}

		return START_STICKY;
	}

	public boolean GetIsScheduled()
	{
		// Counts every waiting state as scheduled, so true is returned from the delayed timer
		// through the user prompt, but not while SWITCHING.
		if (mState != ASWState_t.SCHEDULED
			&& mState != ASWState_t.WAIT_SCAN_RESULTS
			&& mState != ASWState_t.WAIT_USER_INPUT)
		{
			return false;
		}
		else
			return true;
	}
	
	public boolean isWaitingForUserInput()
	{
		if (mState == ASWState_t.WAIT_USER_INPUT)
			return true;
		else
			return false;
	}
	
	public boolean IsSwitchingNow()
	{
		if (mState == ASWState_t.SWITCHING)
			return true;
		else
			return false;
	}

	public SessionInfo GetSessionInfo()
	{
		return mSesnInfo;
	}

	public boolean isTokenValid()
	{
		return mTokenValid;
	}

	/**
	 * Looks the target up in the Controller's current list by exact SSID match and returns the
	 * first match, or null if the list is missing or has no match.
	 */
	private AccessPoint getAccessPointFromSSID(String SSID)
	{
		Controller con = Controller.getInstance();

		ArrayList<AccessPoint> aplist = con.getCurrentAccessPointList();
		if(aplist == null)
		{
			return null;
		}

		for(AccessPoint ap : aplist)
		{
			if((ap != null) && (ap.getSSID().equals(SSID)))
			{
				return ap;
			}
		}

		return null;
	}

	// tests if the connection fragment of the home activity is resumed (app in foreground)
	private static boolean IsAppInForeground()
	{
		// True only when the home activity exists and its connection fragment is resumed; a null
		// activity or fragment counts as background.
		boolean option3 = false;

		NDHomeActivity p = NDHomeActivity.getInstance();
		if (p != null)
		{
			android.app.FragmentManager fm = p.getFragmentManager();
			Fragment f = fm.findFragmentById(R.id.conn_fragment);
			if (f != null && f.isResumed())
			{
				option3 = true;
			}
		}

		return option3;
	}

	private boolean GetUserPromptSetting()
	{
		return AppSettings.getAutoSwitchWiFiUserPrompt();
	}
   
	/**
	 * The delay argument is treated as seconds: a delay of 5 posts the message 5000 ms later.
	 */
	public synchronized void ScheduleSwitchToWiFi (final String ssid, int delayMS, int signalStrength, boolean startVPN)
	{
		if (mState == ASWState_t.CANCELLED)
			return;
		// Only IDLE starts a new schedule; a call while WAIT_SCAN_RESULTS advances to evaluating
		// scan results, and calls in other states are ignored.
		switch (mState)
		{
		case IDLE:
			mState = ASWState_t.SCHEDULED;
			// The session info is captured here and may be refreshed later in continueSwitch or
			// handleMessage.
			mSesnInfo = AppSettings.getSessionInfo();
			mSSID = ssid;
			mMinSignalLevel = signalStrength;
			mDoVpn = startVPN;
			Message msg = Message.obtain();
			msg.what = ACTION_WAIT_WIFI_SCANRESULTS;
			// arg2 carries the level, but handleMessage reads mMinSignalLevel instead of this
			// field.
			msg.arg2 = signalStrength;
			mHandler.sendMessageDelayed(msg, delayMS * 1000);
			break;
		case SCHEDULED:
			return;
		case WAIT_SCAN_RESULTS:
			Message msg2 = Message.obtain();
			msg2.what = ACTION_SWITCH_TO_WIFI_PHASE1;
			mHandler.sendMessage(msg2);
			break;
		case WAIT_USER_INPUT:
			return;
		case SWITCHING:
			return;
		}
	}
	
	/**
	 * Removal is posted rather than done directly, so it runs on the handler thread after anything
	 * already queued there.
	 */
	private void stopTimers()
	{
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					mHandler.removeMessages(ACTION_SWITCH_TO_WIFI_PHASE1);
					mHandler.removeMessages(ACTION_WAIT_WIFI_SCANRESULTS);
				}
			});
		}
	}
	
	private void disableConnectButton()
	{
        if (mHandler != null)
        {
	        mHandler.post(new Runnable()
	        {
	            public void run()
	            {
	        		Controller cont = Controller.getInstance();
	        		if (cont != null)
	        			cont.disableConnectButton();
	            }
			});
        }
	}
	
	private void restoreButtonState()
	{
        if (mHandler != null)
        {
	        mHandler.post(new Runnable()
	        {
	            public void run()
	            {
	        		Controller cont = Controller.getInstance();
	        		if (cont != null)
	        			cont.enableConnectButton();
	            }
			});
        }
	}
	
	/**
	 * Waits at most 3.5 seconds for the worker to exit after interrupting it, then drops the
	 * reference whether or not it finished.
	 */
	private void stopThread()
	{
		if (mThread != null)
		{
			if (mThread.isAlive())
			{
				mThread.interrupt();
				try { mThread.join(3500); } catch (InterruptedException e) {}
			}
			mThread = null;
		}
	}
	
	/**
	 * Returns every field to its idle value, re-enables the connect button, clears the home
	 * activity's auto-switch flag and removes the notification; displayError only adds the error
	 * toast.
	 */
	private void resetState(boolean displayError)
	{
		mSSID = "";
		mMinSignalLevel = 0;
		mState = ASWState_t.IDLE;
		mSesnInfo = null;
		mTokenValid = false;
		restoreButtonState();
		NDHomeActivity p = NDHomeActivity.getInstance();
		if (p != null)
			p.setIsDoingAutoSwitchWiFi(false);
		if(displayError)
		{
			if (mHandler != null && mContext != null)
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						Toast.makeText(mContext, "Error occurred during switch to Wi-Fi", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		if (mContext != null)
		{
			NotificationManager notifmgr = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
			if (notifmgr != null)
				notifmgr.cancel(ASW_NOTIFICATION_ID);
		}
	}
	
	public synchronized void CancelSwitch(boolean showToast)
	{
		// Setting CANCELLED first makes the handler, the worker and the scheduling paths stop at
		// their next state check before resetState sets IDLE.
		mState = ASWState_t.CANCELLED;
		stopTimers();
		LogToBoth(TAG, ">>> In CancelSwitch");
		if (showToast && mHandler != null && mContext != null)
			mHandler.post(new Runnable()
			{
				public void run()
				{
					// Both UI updates are posted together so they run on the handler thread in
					// this order.
					updateUIConnectionStatus("Error occurred during switch to Wi-Fi");
					Toast.makeText(mContext, "Error occurred during switch to Wi-Fi", Toast.LENGTH_SHORT).show();
				}
			});
		stopThread();
		resetState(false);
		// Stops the service itself; a later start command creates a new instance and runs init
		// again.
		stopSelf();
	}
	
	public synchronized void continueSwitch(String authToken)
	{
		if (mState == ASWState_t.CANCELLED)
			return;
		// SWITCHING makes GetIsScheduled false and makes ScheduleSwitchToWiFi ignore further
		// requests until resetState.
		mState = ASWState_t.SWITCHING;
		if (authToken != null)
		{
			// null happens in the case where we have a valid token already and have gotten the
			// necessary signal level, so here we just go ahead and do the actual switch.
			if (AppSettings.getSessionInfo() != null)
				mSesnInfo = AppSettings.getSessionInfo();
			if (mSesnInfo != null)
			{
				mSesnInfo.spoofSessionToken(authToken);
				AppSettings.setSessionInfo(mSesnInfo);
			}
		}
		Controller con = Controller.getInstance();
		LogToBoth(TAG, "spawning thread for switch to wifi");
		// The worker gets the phase code as its mode; its run method only acts on this value.
		mThread = new autoswitchWiFiThread(ACTION_SWITCH_TO_WIFI_PHASE1);
		mThread.start();
	}
	
	public boolean handleMessage(Message msg)
	{
		// Handles the delayed scan request and, once scan results are in, the decision whether
		// to switch right away, ask the user via dialog or notification, or cancel.
		boolean handled = false;
		// Returning false leaves the message unhandled so the Handler's own handleMessage may
		// still run.
		if(mState == ASWState_t.CANCELLED)
			return handled;
		WifiManager wm = null;
		if (mContext != null)
			wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		if(wm != null)
		{
			// Wi-Fi being off or unavailable cancels here, which leaves mState IDLE so neither
			// phase below matches.
			if(!wm.isWifiEnabled())
			{
				LogToBoth(TAG, "canceling switch because WiFi is disabled");
				String msg2 = "Canceling switch because WiFi is disabled..";
				updateUIConnectionStatus(msg2);
				CancelSwitch(false);
			}
		}
		else
		{
			LogToBoth(TAG, "canceling switch because unable to get ref to WiFiMgr");
			String msg2 = "Canceling switch because unable to get ref to WiFiMgr";
			updateUIConnectionStatus(msg2);
			CancelSwitch(false);
		}

		// first phase: start the WiFi scan procedure
		if ((msg.what == ACTION_WAIT_WIFI_SCANRESULTS) && (mState == ASWState_t.SCHEDULED))
		{
			// Moving to WAIT_SCAN_RESULTS first means a scan-failure cancel below overrides it,
			// and a later schedule call sends the next phase.
			mState = ASWState_t.WAIT_SCAN_RESULTS;
			// initiate or re-trigger a WiFi scan...
			if (wm.startScan() == false)
			{
				LogToBoth(TAG, "re-scan request failed - canceling switch");
				String msg2 = "Canceling switch because re-scan request failed";
				updateUIConnectionStatus(msg2);
				CancelSwitch(false);
			}
		}
		
		// second phase: process the scan results
		else if ((msg.what == ACTION_SWITCH_TO_WIFI_PHASE1) && (mState == ASWState_t.WAIT_SCAN_RESULTS))
		{
			handled = true;
			int minSignalLevel = mMinSignalLevel;
			String ssidSeek = mSSID;

			// did we find it?
			boolean found = false;
			if (wm != null)
			{
				List<ScanResult> results = wm.getScanResults();
				if(results != null)
				{
					for (ScanResult result : results)
					{
						if (result != null)
						{
							// A result passes only if its SSID is non-empty, equals the target
							// exactly and its converted signal value is at least the minimum; for
							// a minimum of 60, a value of 55 is rejected.
							int sigLevel = AccessPoint.getSignalStrengthPercentage(result.level);
							String ssid = result.SSID;
							if (!ssid.isEmpty() && ssid.equals(ssidSeek) && sigLevel >= minSignalLevel)
							{
								found = true;
								break;
							}
						}
					}
				}
			}
			if (found == true)
			{
				// try to use the session token we have or ask user to provide new creds
				SessionInfo si = AppSettings.getSessionInfo();
				if (si == null)
				{
					// A session built from the account user id and access type is saved so later
					// checks have an object to test.
					LogToBoth(TAG, "creating dummy session token");
					// build it from the user id and access type
					si = new SessionInfo();
					String userid = AppSettings.getAcctDotUserID();
					String accessType = AppSettings.getAccessTypeString();
					si.makeDummyTokenForASW(userid, accessType);
					AppSettings.setSessionInfo(si);
				}
				boolean tokenValid = isSessionTokenValid(si);
				mTokenValid = tokenValid;
				if (tokenValid == true)
				{
					// A copy is kept so later changes to the stored session do not alter
					// mSesnInfo.
					mSesnInfo = new SessionInfo(si);
					LogToBoth(TAG, "session token is valid and unexpired");
				}
				else
					LogToBoth(TAG, "session token is invalid or expired!");
				/*
				 * check if app is in foreground or not...  if *not* then show a Notification
				 * prompting the user to come back into the app - but if we can go ahead with the
				 * switch at this point, do so anyway.
				 */
				boolean fore = IsAppInForeground();
				boolean userPrompt = GetUserPromptSetting();
				boolean doNotify = false;
				boolean doDialog = false;
				// The user must be involved when the token is invalid or the prompt setting is on.
				// Example: valid token with prompt off goes straight to continueSwitch; invalid
				// token in background shows a notification.
				if (!tokenValid || userPrompt)
				{
					if (fore)
						doDialog = true;
					else
						doNotify = true;
				}
				// we have to wait for the user no matter if we have a valid
				// token or not...
				if (doNotify || doDialog)
					mState = ASWState_t.WAIT_USER_INPUT;
				if (doNotify)
				{
					// show notification to user but make no further changes
					showNotification(tokenValid, userPrompt);
				}
				else if (doDialog)
				{
					// A saved answer skips the dialog: yes continues or asks for the password, no
					// cancels.
					boolean wasSaved = AppSettings.isASWUserResponseSaved();
					if (wasSaved)
					{
						boolean prevUserResp = AppSettings.getASWSavedUserResponse();
						if (prevUserResp == true)
						{
							// user said yes, to either "are you sure" OR "enter your password".
							if (tokenValid == true)
							{
								continueSwitch(null); // detect valid token and proceed
							}
							else
							{
								// fore is always true inside the dialog branch, so the
								// notification path here is not reached.
								if (fore)
								{
									// let the home activity ask for the AGN password
									NDHomeActivity p = NDHomeActivity.getInstance();
									if (p != null)
									{
										p.proceedWithAutoSwitchWiFi(true);
									}
								}
								else
								{
									// show notification to user instead
									showNotification(tokenValid, false);
								}
							}
						}
						else
							CancelSwitch(false);
					}
					else
					{
						// get user permission via dialog
						Controller c = Controller.getInstance();
						// The dialog gets tokenValid so it can ask either for permission only or
						// for the password too.
						if (c != null)
							c.showAutoSwitchWiFiDialog(tokenValid);
					}
				}
				else
				{
					// user has agreed to 'skip prompt' and we already have a valid token, so
					// proceed with switching to WiFi now - neither dialog nor notification is shown.
					continueSwitch(null); // detect valid token and proceed
				}
			}
			else
			{
				LogToBoth(TAG, "could not find target SSID, or signal level too low - switch cancelled.");
				String msg2 = "Switch cancelled-Cannot find SSID, or signal level too low";
				updateUIConnectionStatus(msg2);
				CancelSwitch(false);
			}
		}
		return handled;
	}

	/**
	 * A token is usable only if it exists, has auto-reconnect set, is unexpired, belongs to the
	 * same user (account "acct" and id "user" must give "acct.user") and has the same access type;
	 * the first failing check returns false.
	 */
	private boolean isSessionTokenValid(SessionInfo si)
	{
		if(si == null)
		{
			return false;
		}

		if(!si.isAuto_reconnect())
		{
			return false;
		}
		
		if(!si.isSessionTokenValidAndNotExpired())
		{
			return false;
		}

		String userStr = AppSettings.getUserAccount() + "." + AppSettings.getUserID();
		if(si.getUser() == null)
		{
			return false;
		}

		if(!userStr.equals(si.getUser()))
		{
			return false;
		}

		String accessType = si.getAccessType();
		if(accessType == null)
		{
			return false;
		}

		if(!accessType.equals(AppSettings.getAccessTypeString()))
		{
			return false;
		}

		return true;
	}

	public void showNotification(boolean tokenValid, boolean userPrompt)
	{
		// prefer the application context when it is available
		Context ctxt = mContext;
		if(AGNCApp.getInstance() != null && AGNCApp.getInstance().getApplicationContext() != null)
		{
			ctxt = AGNCApp.getInstance().getApplicationContext();
		}
		// Default text asks for a password; with userPrompt it becomes "needs your permission"
		// plus " and password" when the token is invalid.
		String message = "AT&T Global Network Client needs your password if you want to switch your connection to Wi-Fi.";
		if (userPrompt)
		{
			message = "AT&T Global Network Client needs your permission";
			if (tokenValid == false)
				message = message + " and password";
			message = message + " to switch your connection to Wi-Fi.";
		}
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(ctxt)
	            .setSmallIcon(R.drawable.ic_launch_att_vpn_rounded_rectangle)
	            .setContentTitle("AT&T Wi-Fi hotspot found")
	            .setContentText(message);
		// tapping the notification opens the home activity
		Intent intent = new Intent(ctxt, NDHomeActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the home activity, and
		// FLAG_IMMUTABLE lets the intent be created on recent Android versions that require a
		// mutability flag.
		PendingIntent pIntent = PendingIntent.getActivity(ctxt, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);

		// From Android 8 notifications need a channel, otherwise they are not shown.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG, "showNotification: Detected Android 26+. Adding channel ID.");
			builder.setChannelId(AGNCApp.getChannelId());
		}
		NotificationManager notifmgr = (NotificationManager) ctxt.getSystemService(NOTIFICATION_SERVICE);
		if (notifmgr != null)
			notifmgr.notify(ASW_NOTIFICATION_ID /* ID of notification */, builder.build());
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; nothing can bind to it.
		return null;
	}

	// worker thread that performs the actual switch to WiFi
	private class autoswitchWiFiThread extends Thread
	{
		/**
		 * Only ACTION_SWITCH_TO_WIFI_PHASE1 leads to work in run; any other mode ends without
		 * resetting state.
		 */
		private int mMode = 0;

		public autoswitchWiFiThread(int mode)
		{
			mMode = mode;
		}

		public void run()
		{
			Log.d(TAG, "autoswitchWiFiThread:run: Starting");
			if(mState == ASWState_t.CANCELLED)
				return;
			if (mContext == null)
			{
				resetState(true);
				stopSelf();
				return;
			}
			try
			{
				if(mMode == ACTION_SWITCH_TO_WIFI_PHASE1)
				{
					LogToBoth(TAG, ">>>> ******** *--->> autoswitchWiFiThread - run ! (switching to WiFi now) ...");

					WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					if (wm == null)
					{
						resetState(true);
						stopSelf();
						return;
					}

					disableConnectButton();

					Controller contr = Controller.getInstance();
					// A live VPN is torn down before joining the hotspot so the new association
					// does not run under the old tunnel.
					if(contr.isVpnConnectedNow())
					{
						contr.vpnDisconnect(NativeVpnSupport.getBoundService());

						Thread.sleep(1000); // pause for a mo here...
						if(mState == ASWState_t.CANCELLED)
							return;

						boolean done = false;
						int polls = 0;
						// Polls up to 15 times, one second apart, so the disconnect task has about
						// 15 seconds to finish before the last status is checked anyway.
						while(!done && polls++ < 15)
						{
							VpnConnection vpncon = VpnConnectionController.getVpnConnection();
							if(vpncon == null)
							{
								LogToBoth(TAG, "Error: vpncon null after disconnect!");
								break;
							}
							else
							{
								if(vpncon.getStatus() != AsyncTask.Status.FINISHED)
									Thread.sleep(1000);
								else
									done = true;
							}
						}

						// Each cancel check after a sleep stops the worker without touching state,
						// since CancelSwitch already reset it.
						if(mState == ASWState_t.CANCELLED)
							return;

						// If the disconnect failed, the thread resets state and stops the service.
						if(VpnConnection.getLastStatus().getCompletionCode() != ConnectionStatus.CompletionCode.COMPLETED ||
							VpnConnection.getLastStatus().getLastError() != ConnectionStatus.ErrorCode.NO_ERROR)
						{
							LogToBoth(TAG, "Error: vpn disconnect failed!");
							updateUIConnectionStatus("Error: vpn disconnect failed");
							resetState(true);
							stopSelf();
							return;
						}

						LogToBoth(TAG, "vpn disconnect succeeded");
						Thread.sleep(1000);

						if(mState == ASWState_t.CANCELLED)
							return;
					}

					// select target AP to activate WiFi network and associate ourselves to it...
					AccessPoint selAP = getAccessPointFromSSID(mSSID);
					WifiNetworkModel networkModel = WifiNetworkModel.getInstance();
					if(networkModel == null)
					{
						resetState(true);
						stopSelf();
						return;
					}
					networkModel.initialize();
					LogToBoth(TAG, "calling WifiNetworkModel.select to associate to target AP");

					String wifimsg = "Auto switch to WiFi - Associate to target hotspot ";
					if (selAP == null)
					{
						wifimsg += " ";
					}
					else
					{
						wifimsg +=  selAP.getSSID();
					}
					updateUIConnectionStatus(wifimsg);

					// Passed as the last argument to select and never changed in this method.
					boolean switchto = false;
					try
					{
						networkModel.select(selAP, mDoVpn, null, switchto);
					}
					catch(Exception e)
					{
						LogToBoth(TAG, "select hotsopt:" +
								(selAP == null ? "null" : selAP.getSSID()) + " exception: " + e.getLocalizedMessage(), true);
					}

					// wait here until select is done...
					boolean done = false;
					int loops = 0;
					// Waits in 100 ms steps while the model reports it is still selecting; 750
					// steps give a limit of about 75 seconds.
					while(WifiNetworkModel.isDoingSelectForAutoSwitchWiFi() && !done)
					{
						if(loops++ >= 750)
						{
							done = true;
							break;
						}
						Thread.sleep(100);
					}

					// Reaching the limit counts as failure: state is reset with the error toast
					// and the service stops.
					if(done || loops >= 750)
					{
						// select did not finish in time
						resetState(true);
						stopSelf();
						return;
					}

					done = false;
					// Only a completed wait below clears this, so every timeout ends with the
					// error toast.
					boolean displayError = true; // assume failed unless we find otherwise
					if(mDoVpn)
					{
						Thread.sleep(5000); // wait for a bit to ensure we get into the VPN process above...
						// wait for for VPN connection process to be done...
						int count = 0;
						// After the fixed 5 seconds, up to 60 one-second polls follow, so the VPN
						// task has about 65 seconds in all; a null connection also just waits.
						while(!done && count++ < 60)
						{
							VpnConnection vpncon = VpnConnectionController.getVpnConnection();
							if(vpncon != null)
							{
								if(vpncon.getStatus() != AsyncTask.Status.FINISHED)
									Thread.sleep(1000);
								else
									done = true;
							}
							else
								Thread.sleep(1000);
						}

						if(!done)
						{
							LogToBoth(TAG, "auto-switch WiFi (VPN) timed out or failed!");
						}
						else
						{
							LogToBoth(TAG, "auto-switch WiFi (VPN) complete");
							displayError = false;
						}
					}
					else
					{
						// wait for WISPr analysis process to be done...
						Thread.sleep(5000); // wait for a bit to ensure we get into WISPr process above...
						int count = 0;
						// Same pattern with 45 polls, about 50 seconds in total, for the Wi-Fi
						// connection task after select.
						while(!done && count++ < 45)
						{
							WifiConnection wc = WifiConnectionController.getWifiConnection();
							if(wc != null){
								if(wc.getStatus() == AsyncTask.Status.FINISHED) {
									done = true;
								}
							}

							if(!done){
								Thread.sleep(1000);
							}
						}

						if(!done) {
							LogToBoth(TAG, "auto-switch WiFi (Internet) seems to have timed out", true);
						}else {
							LogToBoth(TAG, "auto-switch WiFi (Internet) complete", true);
							displayError = false;
						}
					}

					// here is a good place to print the time spent scanning and selecting...
					long selectStartTime = WifiNetworkModel.getAPSelectedTime();
					long selectEndTime = WifiNetworkModel.getWisprDoneTime();
					// Logs only when both timestamps are set and the end is after the start; for
					// example 2000 ms to 9500 ms logs 7.5 seconds.
					if (selectStartTime > 0 && selectEndTime > 0)
					{
						long ms = selectEndTime - selectStartTime;
						if (ms > 0)
							LogToBoth(TAG, "Time between AP-selected and WISPr-done was: " + (ms / 1000.0) + " seconds");
					}

					// The normal end of a switch: the result decides whether the toast is shown,
					// then the service stops itself.
					resetState(displayError);
					stopSelf();
				}
			}
			catch (InterruptedException ie)
			{
				// An interrupt comes from stopThread, whose caller resets state, so this path only
				// logs.
				if(sLog != null)
					LogToBoth(TAG, "thread caught InterruptedException - exiting!");
			}
		}
	}
	

	/**
	 * Posts the text to the handler thread so Controller updates run there even when called from
	 * the worker.
	 */
	private void updateUIConnectionStatus(final String msg)
	{
        if (mHandler != null)
        {
	        mHandler.post(new Runnable()
	        {
	        	String text = msg;
	            public void run()
	            {
	        		Controller cont = Controller.getInstance();
	        		if (cont != null)
	        			cont.updateVerboseConnectionStatus(text);
	            }
			});
        }
	}
}
