/*
 * Turns native VPN adapter events into three effects: the VPN service's foreground state, one
 * status notification, and a connection status sent to the controller. onVpnEvent is the single
 * entry point. Its switch drops the foreground state on every non-connected event, posts a
 * disconnected or error notification, and calls sendUpdateToUI, which may skip the update. On
 * connect, the status notification under NOTIFICATION_CONNECTION is cancelled first, then the
 * service is promoted to foreground under FG_NOTIFICATION_ID. The static helpers only ask the
 * adapter factory what the device supports, and reset releases every adapter held by the native
 * VPN service.
 */
package com.att.agnclient.vpnEventMonitoring;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.att.agnclient.NativeVpn.AdapterFactory;
import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.NativeVpn.IVpnEventListener;
import com.att.agnclient.NativeVpn.NativeVpnEvent;
import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.VpnConnectionController;
import com.att.agnclient.controller.VpnDisconnectController;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.ItemListActivity;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * VPN Status monitoring class.
 *
 */
public class VpnEventMonitor implements Runnable, IVpnEventListener
{
	/**
	 * Log tag shared by every eLog and Log call in this class.
	 */
	private static String TAG = "VPN_EVENT_MONITOR";
    private static final String VPN_DISCONNECTED_MESSAGE="VPN tunnel disconnected";
	/**
	 * One event log instance, fetched once when the class loads and shared by all instances.
	 */
	private static EventLog eLog = EventLog.getInstance();
	/**
	 * ID shared by every disconnected and error notification, so each new one replaces the
	 * previous one instead of stacking.
	 */
	public static final int NOTIFICATION_CONNECTION = 1;


    //check if device supports Vpn before running VpnConnection
    public static boolean deviceSupportsVpn()
    {
        // Each capability query fetches the adapter factory from the application context and asks
        // it directly; nothing is cached here.
        AdapterFactory adapterFactory = AdapterFactory.getAdapterFactory(AGNCApp.getInstance().getApplicationContext());
        return adapterFactory.isDeviceSupportVpn();
    }

    //check if device supports SSLT before initialising it
    public static boolean deviceSupportSSLT()
    {
        AdapterFactory adapterFactory = AdapterFactory.getAdapterFactory(AGNCApp.getInstance().getApplicationContext());
        return adapterFactory.isDeviceSupportSslt();
    }

    //check if device supports IPSEC before initialising it
    public static boolean deviceSupportIPSEC()
    {
        AdapterFactory adapterFactory = AdapterFactory.getAdapterFactory(AGNCApp.getInstance().getApplicationContext());
        return adapterFactory.isDeviceSupportIpsec();
    }


	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
	}

	/**
	 * Reset the status monitor.
	 */
	public static void reset()
	{
		eLog.writeLn(TAG, "Resetting VPN Status Monitor");
		NativeVpnService.getInstance().releaseAllAdapters();
	}

	@Override
	public void onVpnEvent(INativeVpnAdapter iNativeVpnAdapter, NativeVpnEvent nativeVpnEvent)
	{
		// getArg may return null; %s then prints "null" in the log line.
		eLog.writeLn(TAG, String.format("onVpnEvent(): %s  Arg: %s", nativeVpnEvent,  nativeVpnEvent.getArg()));
		// Starts empty so the cases that fill it always pass a non-null string to the notification
		// builders.
		String arg = "";
		// Event values not listed below are only logged; no case has a default branch.
		switch(nativeVpnEvent)
		{
			// Shutdown and adapter-not-ready only leave the foreground state; they post no
			// notification and send no UI update.
			case VPN_EVENT_NATIVE_SERVICE_SHUTTING_DOWN:
				NativeVpnService.getInstance().stopForeground(true);
				break;
			case VPN_EVENT_ADAPTER_NOT_READY:
				NativeVpnService.getInstance().stopForeground(true);
				break;
			// The status notification is cancelled before the foreground one is posted, so after
			// connecting only the connected notification remains; a null argument becomes "" for
			// the "connected to" text.
			case VPN_EVENT_CONNECTED:
				cancelNotification();
				arg = nativeVpnEvent.getArg() != null ? nativeVpnEvent.getArg() : "";
				startInForeground(createConnectionEstablishedNotification(iNativeVpnAdapter, arg));
				break;
			// A requested disconnect posts a non-error notification, then leaves the foreground,
			// then lets the UI refresh.
			case VPN_EVENT_DISCONNECTED:
				showAdapterDisconnectedNotification();
				NativeVpnService.getInstance().stopForeground(true);
                sendUpdateToUI(nativeVpnEvent);
				break;
            // A setup error only leaves the foreground; no notification or UI update is produced
            // here.
            case VPN_EVENT_CONNECTION_SETUP_ERROR:
                NativeVpnService.getInstance().stopForeground(true);
                break;
            case VPN_EVENT_CONNECTION_RESET:
                NativeVpnService.getInstance().stopForeground(true);
                // The raw argument is passed through here without the null-to-"" replacement used
                // by the error cases.
                showConnectionResetNotification(nativeVpnEvent.getArg());
                sendUpdateToUI(nativeVpnEvent);
                break;
            // Error and peer-disconnect share the same steps: the argument, or "" when it is null,
            // becomes the error notification text.
            case VPN_EVENT_ERROR:
                NativeVpnService.getInstance().stopForeground(true);
                arg = (nativeVpnEvent.getArg() != null)?nativeVpnEvent.getArg():"";
                showAdapterErrorNotification(arg);
                sendUpdateToUI(nativeVpnEvent);
                break;
			case VPN_EVENT_PEER_DISCONNECTED:
				NativeVpnService.getInstance().stopForeground(true);
				arg = (nativeVpnEvent.getArg() != null)?nativeVpnEvent.getArg():"";
				showAdapterErrorNotification(arg);
				sendUpdateToUI(nativeVpnEvent);
				break;
			case VPN_EVENT_SSL_SERVER_DISCONNECTED:
				NativeVpnService.getInstance().stopForeground(true);
				// The notification text is the event's name directly followed by its error code,
				// with no separator.
				showAdapterErrorNotification(nativeVpnEvent.toString() + nativeVpnEvent.getErrorCode());
				sendUpdateToUI(nativeVpnEvent);
				break;
		}
	}

	/**
	 * Promotes the native VPN service to foreground under FG_NOTIFICATION_ID; each
	 * stopForeground(true) in onVpnEvent removes that notification again.
	 */
	private void startInForeground(Notification notification)
	{
		/* Android O and above crashes at runtime with "notification channel not found" if not created explicitly.
		 * So create notification channel for Android O and above if it was not created
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			AGNCApp.createChannel();

		NativeVpnService.getInstance().startForeground(FG_NOTIFICATION_ID, notification);
	}

	/**
	 * Removes only the status notification under NOTIFICATION_CONNECTION; the foreground
	 * notification has a different ID and is left alone.
	 */
	private void cancelNotification()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager dismissNM;

		dismissNM = (NotificationManager) AGNCApp.getInstance().getApplicationContext().getSystemService(ns);
		dismissNM.cancel(NOTIFICATION_CONNECTION);
	}

    /**
     * Builds a ConnectionStatus from the service's current status and the event, then hands it to
     * the controller; nothing is sent while the connection task is running or the status is null.
     */
    private void sendUpdateToUI(NativeVpnEvent nativeVpnEvent)
    {

        eLog.writeLn(TAG,"Async task status is " + VpnConnectionController.getVpnConnection().getStatus());
        if(VpnConnectionController.getVpnConnection().getStatus() == AsyncTask.Status.RUNNING)
        {
            // No update while the vpn connection task is still running
            return;
        }

        // A null status means there is no result to report, so the UI is not updated.
        NativeVpnService.ResultCode resultCode = NativeVpnService.getInstance().getVpnStatus();
        if(resultCode==null)
        {
            return;
        }
        eLog.writeLn(TAG,"can update, getVpnStatus() return " +resultCode);
        ConnectionStatus connectionStatus;

        // For these disconnect-type events, any pending Wi-Fi, VPN and SMRS connection IDs are
        // cleared to ""; a requested VPN_EVENT_DISCONNECTED is not in this list, so those IDs are
        // kept.
        if(nativeVpnEvent == NativeVpnEvent.VPN_EVENT_PEER_DISCONNECTED ||
                nativeVpnEvent == NativeVpnEvent.VPN_EVENT_SSL_SERVER_DISCONNECTED ||
                nativeVpnEvent == NativeVpnEvent.VPN_EVENT_ERROR ||
                nativeVpnEvent == NativeVpnEvent.VPN_EVENT_CONNECTION_RESET ||
                nativeVpnEvent == NativeVpnEvent.VPN_EVENT_NATIVE_SERVICE_SHUTTING_DOWN)
        {
            eLog.writeLn(TAG, "sendUpdateToUI : VPN Disconnected");
            if (AppSettings.getPendingWifiConId() != null) {
                AppSettings.setPendingWifiConId("");
            }
            if (AppSettings.getPendingVpnConId() != null) {
                AppSettings.setPendingVpnConId("");
            }

            if (AppSettings.getPendingSMRSConId() != null) {
                AppSettings.setPendingSMRSConId("");
            }
        }

        // A connected service wins over the event; otherwise a peer disconnect reports
        // VPN_RUNTIME_ERROR with its argument text, and everything else sends the default
        // ConnectionStatus. For example, VPN_EVENT_ERROR while the service is not connected sends
        // the default.
        if(resultCode== NativeVpnService.ResultCode.VPN_STATUS_CONNECTED) {
            connectionStatus = new ConnectionStatus(null, ConnectionStatus.State.VPN_CONNECTED, null, null);
        }
        else if(nativeVpnEvent == NativeVpnEvent.VPN_EVENT_PEER_DISCONNECTED){
            connectionStatus = new ConnectionStatus(null, ConnectionStatus.State.VPN_DISCONNECTED,
                    ConnectionStatus.ErrorCode.VPN_RUNTIME_ERROR,
                    nativeVpnEvent.getArg()!=null?nativeVpnEvent.getArg():"");
        }
        else {
            connectionStatus = new ConnectionStatus();
        }

        Controller.getInstance().updateVpnConnectionStatus(connectionStatus);
    }

	/**
	 * Foreground notification ID; it differs from NOTIFICATION_CONNECTION (1), so the two
	 * notifications can be shown or cancelled independently.
	 */
	public static final int FG_NOTIFICATION_ID = 7369;

    private void showAdapterDisconnectedNotification()
    {
        // The adapter disconnected on request, so this is not reported as an error.
        Log.d(TAG,"showAdapterDisconnectedNotification: Will notify disconnected with isError=FALSE");
        NotificationManager dismissNM;

        dismissNM = (NotificationManager) AGNCApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed text with isError false selects the "not connected" title rather than the error
        // title.
        Notification notification = createDisconnectedNotification("VPN tunnel disconnected",false);
        // Cancel-then-notify under the same ID swaps out any earlier status notification.
        dismissNM.cancel(NOTIFICATION_CONNECTION);
        dismissNM.notify(NOTIFICATION_CONNECTION, notification);
    }

	private void showAdapterErrorNotification(String error)
	{
		Log.d(TAG, "showAdapterErrorNotification: Param error='" + error + "' Will notify disconnected with isError=TRUE");
		NotificationManager dismissNM;
		String eventAction = error;

		dismissNM = (NotificationManager) AGNCApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// isError true selects the error title; the given text becomes the notification body.
		Notification notification = createDisconnectedNotification(eventAction,true);
		dismissNM.cancel(NOTIFICATION_CONNECTION);
		dismissNM.notify(NOTIFICATION_CONNECTION, notification);
	}

    private void showConnectionResetNotification(String error)
    {
        Log.d(TAG,"showConnectionResetNotification: Param error='" + error + "' Will notify disconnected with isError=TRUE");
        NotificationManager dismissNM;
        String eventAction = error;

        dismissNM = (NotificationManager) AGNCApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        dismissNM.cancel(NOTIFICATION_CONNECTION);
        // Built inline with the same ID, so it replaces whatever status notification is already
        // showing.
        dismissNM.notify(NOTIFICATION_CONNECTION, createDisconnectedNotification(eventAction,true));
    }

	/**
	 * SSLT adapters get a bare notification on the app channel. All other adapters get a titled
	 * notification whose tap opens the home screen, with a Disconnect action that starts
	 * VpnDisconnectController as a service and a Support action that opens the support list.
	 */
	private Notification createConnectionEstablishedNotification(INativeVpnAdapter adapterName,String info)
	{
		Context context = AGNCApp.getInstance().getApplicationContext();
		if (adapterName != null){
		    if (adapterName.getProvider().compareTo(INativeVpnAdapter.VpnProvider.SSLT_VPN) == 0){
                /*
                 * A SSLT adapter only gets an empty notification
                 */
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context,AGNCApp.getChannelId());
                Notification notif = nBuilder.build();
                // FLAG_NO_CLEAR keeps this bare notification from being removed by the user's
                // clear-all.
                notif.flags |= Notification.FLAG_NO_CLEAR;

                return notif;
            }
        }

		String eventAction="";
		// info is substituted into the info_connected_to string resource to form the body text.
		eventAction=context.getString(R.string.info_connected_to, info);
		CharSequence contentTitle = context.getText(R.string.app_launch_name).toString();
		// The title is the app launch name with " VPN" appended.
		contentTitle = contentTitle + " VPN";
		Intent notifyIntent = new Intent(context, NDHomeActivity.class);
		// NEW_TASK is needed because the activity is started from the application context;
		// SINGLE_TOP reuses the home screen if it is already on top.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		PendingIntent intent = PendingIntent.getActivity(context,0, notifyIntent, 0);

		Intent disconnectIntent = new Intent(context, VpnDisconnectController.class);
		PendingIntent disconnectVPNIntent = PendingIntent.getService(context, 0, disconnectIntent, 0);
		Intent supportIntent = new Intent(context, ItemListActivity.class);
		PendingIntent supportPIntent = PendingIntent.getActivity(context, 0, supportIntent, 0);

		NotificationCompat.Builder notificationBuilder = (new NotificationCompat.Builder(context))
				.setSmallIcon(R.drawable.ic_launch_att_vpn_rounded_rectangle)
				.setContentTitle(contentTitle)
				.setContentText(eventAction)
				.setWhen(System.currentTimeMillis())
				.addAction(android.R.drawable.ic_notification_clear_all, "Disconnect", disconnectVPNIntent)
				.addAction(R.drawable.ic_menu_support, "Support", supportPIntent)
				.setContentIntent(intent);

		// The builder above is created without a channel, so the channel ID is added here on API
		// 26 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Log.d(TAG,"createConnectionEstablishedNotification: Detected Android 26+. Adding channel ID.");
			notificationBuilder.setChannelId(AGNCApp.getChannelId());
		}

		Notification n = notificationBuilder.build();
		// AUTO_CANCEL dismisses the notification once it is tapped.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		return n;
	}

	private Notification createDisconnectedNotification(String eventAction,boolean isError)
	{
		Context context = AGNCApp.getInstance().getApplicationContext();
		// isError picks the title resource; the body is whatever text the caller passed in.
		String title = isError? context.getString(R.string.vpn_status_error) : context.getString(R.string.vpn_status_not_connected);
		Intent notifyIntent = new Intent(context, NDHomeActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		PendingIntent intent = PendingIntent.getActivity(context,
				0, notifyIntent, 0);

		NotificationCompat.Builder notificationBuilder = (new NotificationCompat.Builder(context))
				.setSmallIcon(android.R.drawable.ic_notification_clear_all)
				.setContentTitle(title)
				.setContentText(eventAction)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(intent);

		// Same channel handling as the connected notification, needed on API 26 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Log.d(TAG,"createDisconnectedNotification: Detected Android 26+. Adding channel ID.");
			notificationBuilder.setChannelId(AGNCApp.getChannelId());
		}

		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
}
