/*
 * Receives Firebase Cloud Messaging pushes and acts on them as a device-management client. A
 * notification payload becomes a system notification that opens the home screen. A data payload
 * carrying a comm_uuid makes the service fetch a command from the SMX server (BB54 request, BB55
 * response), run it through DevicePolicyManager and report the outcome with a second BB54 request.
 * The registration token is kept in a private SharedPreferences file named after the class,
 * together with the app version it was saved under, and register() reads it back to decide whether
 * to fetch a new token before sending it to the server in an EE54 request.
 */
package com.att.agnclient.mdm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.mdm.bb54_55.BB54;
import com.att.agnclient.mdm.bb54_55.BB55;
import com.att.agnclient.mdm.ee54_55.EE54;
import com.att.agnclient.mdm.ee54_55.EE55;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FCMListenerService extends FirebaseMessagingService {

    /**
     * Application context, taken in the constructor, so the preference and package lookups work
     * even on an instance that getInstance builds with new, which the system never starts.
     */
    private Context context;
    private EventLog eLog = EventLog.getInstance();

    /**
     * Set by onCreate when the system starts the service; getInstance falls back to building an
     * instance itself.
     */
    private static FCMListenerService instance;

    public FCMListenerService() {
        super();
        Log.d("FCMListenerService", "Creating FCMListenerService");
        context = AGNCApp.getInstance().getApplicationContext();
    }

    public void onCreate(){
        super.onCreate();
        Log.d("FCMListenerService", "onCreate: Setting instance variable");
        instance = this;
    }

    /**
     * Returns the instance last set by onCreate, or creates one with new and caches it; an
     * instance created here never gets onCreate, so only methods that go through the context field
     * rely on a started service.
     */
    public static FCMListenerService getInstance() {
        String instanceDetails = (instance != null) ? instance.toString() : null;
        if (instanceDetails == null) {
            Log.d("FCMListenerService", "getInstance: Created service");
            instance = new FCMListenerService();
            instanceDetails = instance.toString();
        }
        Log.d("FCMListenerService", "getInstance: Returning FCMListenerService instance: (" + instanceDetails + ")");
        return instance;
    }

    /**
     * Preference key for the stored token; it can also hold the sentinel "UNREGISTERED" written by
     * deleteRegistrationId.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key for the versionCode the token was saved under; getRegistrationId compares it
     * with the running version.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String TAG = "FCMListenerService";


    /**
     * A new token from Firebase is saved at once with the current app version, so the next
     * register() call finds it and skips fetching one.
     */
    @Override
    public void onNewToken(String token) {
        storeRegistrationId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: Begin");
        if (message != null) {
            Log.d(TAG, "onMessageReceived: A RemoteMessage was received");

            // Check if message contains a notification payload.
            if (message.getNotification() != null) {
                Log.d(TAG, "onMessageReceived: RemoteMessage is a Notification");
                Log.d(TAG, "onMessageReceived: Notification body: " + message.getNotification().getBody());
                createNotification(message.getNotification());
            }

            // Check if message contains a data payload
            if (message.getData().size() > 0) {
                Log.d(TAG, "onMessageReceived: RemoteMessage contains data");
                Log.d(TAG, "onMessageReceived: RemoteMessage data payload: : " + message.getData());

                message.getFrom();
                message.getData();

                handleFCMMessage(message);
            }

        } else {
            Log.d(TAG, "onMessageReceived: ERROR: A null message was received");
        }


        Log.d(TAG, "onMessageReceived: End");
    }

    private void createNotification(RemoteMessage.Notification fcmNotification) {
        Log.d(TAG, "createNotification: Begin");
        // Set intent to the home page
        Intent intent = new Intent(this, NDHomeActivity.class);
        // CLEAR_TOP closes any activities stacked above an existing home activity, so tapping
        // returns to that one instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT give a PendingIntent that works for a single tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launch_att_vpn_rounded_rectangle)
                .setContentTitle(fcmNotification.getTitle())
                .setContentText(fcmNotification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the platform does not show a notification that has no channel, so the app's
        // channel is set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "createNotification: Detected Android 26+. Adding channel ID.");
            notificationBuilder.setChannelId(AGNCApp.getChannelId());
        }

        // The fixed ID 0 makes each new notification replace the one shown before rather than
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        Log.d(TAG, "createNotification: End");
    }

    /**
     * Called if the FCM server deletes pending messages. Only logs the event.
     */
    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages: Begin");
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages: End");
    }

    /**
     * Called when a send error occurs from server side.
     *
     * @param messageId ID of the message that had an error occur.
     * @param e Exception describing the error.
     *
     */
    public void onSendError(String messageId, Exception e) {
        // Only logs around the default handling; no retry or state change happens here.
        Log.d(TAG, "onSendError: Begin");
        super.onSendError(messageId, e);
        Log.d(TAG, "onSendError: End");
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Throws an exception if it is not available.
     */
    public boolean checkPlayService() throws Exception {
        // Never returns false: the result is true on success, and otherwise an Exception whose
        // message tells a recoverable error apart from an unrecoverable one.
        Log.d(TAG, "checkPlayService: Begin");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
                Log.d(TAG, "problem with google play service: " + resultCode);
                throw new Exception("an recoverable error occured with your google play service, please update.");
            }
            else {
                Log.d(TAG, "checkPlayService: an unrecoverable error occured with your google play service!");
                throw new Exception("an unrecoverable error occured with your google play service!");
            }

        } else {
            Log.d(TAG, "checkPlayService: ConnectionResult.SUCCESS");
        }

        Log.d(TAG, "checkPlayService: End");
        return true;
    }

    /**
     * @return the stored registration id, "" if there is none or the app version changed.
     */
    public String getRegistrationId(){
        // A missing token returns "" at once. A token saved under another versionCode also returns
        // "", except the sentinel "UNREGISTERED", which is returned unchanged. Example: "abc"
        // saved at version 41 and read at version 42 gives "".
        Log.d(TAG, "getRegistrationId: Begin");
        final SharedPreferences prefs = context.getSharedPreferences(FCMListenerService.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "getRegistrationId: Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        Log.d(TAG, "getRegistrationId: registeredVersion from prefs is: " + registeredVersion);
        int currentVersion = getAppVersion();
        Log.d(TAG, "getRegistrationId: currentVersion is: " + currentVersion);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "getRegistrationId: App version changed.");
            if(0!=registrationId.compareTo("UNREGISTERED"))
            {
                return "";
            }
            else {
                return "UNREGISTERED";
            }
        }
        return registrationId;

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId(String value) {
        // The token and the current versionCode are written together, so getRegistrationId treats
        // the token as valid until the app version changes.
        Log.d(TAG, "storeRegistrationId: Begin");
        final SharedPreferences prefs = context.getSharedPreferences(
                FCMListenerService.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();

        Log.i(TAG, "storeRegistrationId: Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, value);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, so a getRegistrationId call right after, as in
        // register(), already sees the new value.
        editor.commit();
        Log.d(TAG, "storeRegistrationId: End");
    }

    private void deleteRegistrationId() {
        Log.d(TAG, "deleteRegistrationId: Begin");
        final SharedPreferences prefs = context.getSharedPreferences(
                FCMListenerService.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i(TAG, "deleteRegistrationId: deleting regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the sentinel instead of removing the key, so getRegistrationId returns
        // "UNREGISTERED" and register() fetches a new token on its next call.
        editor.putString(PROPERTY_REG_ID, "UNREGISTERED");
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        Log.d(TAG, "deleteRegistrationId: End");
    }

    /**
     * Registers on FCM if no registration id is stored, then registers the id with the SMX server.
     */
    public boolean register(String serverAddress, String oauthToken, String deviceId, String senderId) throws Exception {
        // Returns true or throws. With no usable token ("" or the sentinel) it fetches one from
        // Firebase, which also stores it, and sends it to the server. With a stored token it sends
        // that token again. The server is contacted on every call.
        Log.d(TAG, "register: Begin");
        String registrationId = getRegistrationId();
        Log.d(TAG, "register: getRegistrationId returned: " + registrationId);
        if (registrationId.isEmpty() || 0==registrationId.compareTo("UNREGISTERED"))
        {
            eLog.writeLn(TAG, "registration id is empty, try to register");
            Log.d(TAG, "register: registration id is empty, try to register");

            try {
                registrationId = registerToFCM(senderId);
                eLog.writeLn(TAG, "registered on GCM, registration id is " + registrationId);
                Log.d(TAG, "register: registered on GCM, registration id is " + registrationId);

                // An empty token is treated as a failed registration, and the server step is
                // skipped.
                if (registrationId.isEmpty()) {
                    eLog.writeLn(TAG, "Failed to register on FCM, registration id is empty");
                    Log.d(TAG, "register: Failed to register on FCM, registration id is empty");
                    throw new Exception("You are failed to register to Google Cloud Messaging: your registration id is empty");
                }

                eLog.writeLn(TAG, "Haven't registered on SMX, try to register");
                Log.d(TAG, "register: Haven't registered on SMX, try to register");

                if (registerToServer(serverAddress, oauthToken, deviceId, registrationId)) {
                    eLog.writeLn(TAG, "registered on SM");
                    Log.d(TAG, "register: registered on SM");
                }
            }
            catch (Exception e) {
                eLog.writeLn(TAG, "Failed because: " + e.toString());
                Log.d(TAG, "register: Failed because: " + e.toString());

                // Rethrown after logging, so the caller sees the original failure from the
                // Firebase or server step.
                throw e;
            }

        }
        else if(!"".equals(registrationId))
        {
            eLog.writeLn(TAG, "Already registered on FCM, registration id is " + registrationId);
            Log.d(TAG, "register: Already registered on FCM, registration id is " + registrationId);

            eLog.writeLn(TAG, "Haven't registered on SMX, try to register");
            Log.d(TAG, "register: Haven't registered on SMX, try to register");

            if (registerToServer(serverAddress, oauthToken, deviceId, registrationId))
            {
                eLog.writeLn(TAG, "registered on SM");
                Log.d(TAG, "register: registered on SM");

            }
        }

        Log.d(TAG, "register: End");
        return true;

    }
    /**
     * registration to Firebase Cloud Messaging
     */
    public String registerToFCM(String senderId) throws Exception {

        // The token is stored before it is returned, so it outlasts this call. Any failure,
        // including the 30-second timeout, is rethrown as a plain Exception that carries the
        // cause's text.
        Log.d(TAG, "registerToFCM: Begin - Attempting FCM registration");
        String regId;
        try {
            // The caller runs on a worker thread, so the task is awaited for its token.
            regId = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId(), 30, TimeUnit.SECONDS).getToken();
            storeRegistrationId(regId);
            Log.d(TAG, "registerToFCM: Success");
        } catch (Exception e){
            throw new Exception("You are failed to register to Firebase Cloud Messaging: " + e.toString());
        }

        Log.d(TAG, "registerToFCM: End");
        return regId;
    }
    /**
     * Marks the stored registration id as unregistered.
     */
    public boolean unregister() throws Exception {
        // Only rewrites the stored token as the sentinel; no request goes to Firebase or the
        // server. It returns true unless the preference or version lookup throws.
        Log.d(TAG, "unregister: Begin");
        eLog.writeLn(TAG, "Already registered on SMX, need to unregister");

        deleteRegistrationId();

        eLog.writeLn(TAG, "Successfully unregistered from SM");
        Log.d(TAG, "unregister: End");

        return true;
    }

    /**
     * The last argument is sent as the device's push token; register passes the registration id
     * there. Only a FAILED status throws, with the return code's message or "" when there is none.
     * Any other status, even a missing one, counts as success.
     */
    public boolean registerToServer(String serverAddress, String oauthToken, String deviceId, String senderId) throws Exception
    {
        Log.d(TAG, "registerToServer: Begin");
        // Form the String content for a RegisterToServer Request
        EE54 ee54Obj = new EE54();
        ee54Obj.buildReqToRegister(serverAddress, oauthToken, deviceId, senderId);
        // Execute RegisterToServer Request
        SmxMDMUtils smxMdmUtil = new SmxMDMUtils();
        EE55 ee55Obj = (EE55) smxMdmUtil.postEE54(ee54Obj);
        EE55.StatusCode statusCode = (EE55.StatusCode) ee55Obj.getParameter((byte) 1);


        if (statusCode == EE55.StatusCode.FAILED)
        {
            EE55.ReturnCode rc = (EE55.ReturnCode)ee55Obj.getParameter((byte) 2);
            Log.d(TAG, "registerToServer: Failed: " + ((rc==null)? "": rc.getMessage()));
            throw new Exception( ((rc==null)? "": rc.getMessage() ));
        }

        Log.d(TAG, "registerToServer: End - Success");
        return true;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        Log.d(TAG, "getAppVersion: Begin");
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            Log.d(TAG, "getAppVersion: End - Success");
            // versionCode is the value stored next to the token and compared on each read.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getAppVersion: End - Exception: " + e.toString());
            // Not finding the app's own package is turned into an unchecked exception, so callers
            // need no checked handling.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Fetches the command named by comm_uuid, runs it and reports its status back to the server. A
     * message without comm_uuid, a failed fetch or a status other than SUCCESSFUL ends the method
     * without running or reporting anything.
     */
    private void handleFCMMessage(RemoteMessage message) {
        Map data = message.getData();
        String commUuid = (String) data.get("comm_uuid");

        Log.d(TAG, "handleFCMMessage: Begin - Msg ID: (" + commUuid + ")");

        if (null != commUuid) {
            eLog.writeLn(TAG, "Received FCM message with comm_uuid:" + commUuid);
        }
        else {
            eLog.writeLn(TAG, "Received GCM message without comm_uuid: " + data);
            Log.d(TAG, "handleFCMMessage: End");
            return;
        }

        BB54 bb54Obj = new BB54();
        bb54Obj.BuildReqForCommand(commUuid, BB54.ActionFlag.FETCH_MDM_COMMAND, null, null);

        SmxMDMUtils smxMdmUtil = new SmxMDMUtils();
        BB55 bb55Obj = null;
        try
        {
            // A failed fetch is only printed, which leaves bb55Obj null and ends the method below.
            bb55Obj = (BB55) smxMdmUtil.obtainCmd(bb54Obj, BB54.ActionFlag.FETCH_MDM_COMMAND);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(bb55Obj == null) {
            Log.d(TAG, "handleFCMMessage: End");
            return;
        }

        HashMap commandMap = bb55Obj.getResponseMap();
        BB55.StatusCode statusCode = (BB55.StatusCode) bb55Obj.getParameter((byte) 1);

        if(statusCode == null || !statusCode.equals(BB55.StatusCode.SUCCESSFUL)) {
            Log.d(TAG, "handleFCMMessage: End");
            return;
        }


        boolean reportedBeforeCmdExec = false;

        // The command type is read from key 3 of the response map.
        BB55.CommandType cmdType = (BB55.CommandType)commandMap.get((byte) 3);

        BB54.CommStatusCode commStatusCode = BB54.CommStatusCode.SUCCESS;

        // A wipe erases the device, so there would be no later chance to send its result; it is
        // reported as SUCCESS before it runs.
        if(cmdType == BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL || cmdType == BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL_EXTERNAL) {
            // wipe commands are reported as successful and run after the report
            commStatusCode = BB54.CommStatusCode.SUCCESS;
            reportedBeforeCmdExec = false;
        }
        else {
            // Other commands run first, so the status reported is their real result (SUCCESS or
            // FAILURE).
            if(null != commUuid)
                commStatusCode = executeCommand(cmdType);
            reportedBeforeCmdExec = true;
        }
        //REPORT_CMD_STATUS
        bb54Obj.BuildReqForCommand(commUuid, BB54.ActionFlag.REPORT_CMD_STATUS, commandMap, commStatusCode);
        try
        {
            smxMdmUtil.obtainCmd(bb54Obj, BB54.ActionFlag.REPORT_CMD_STATUS);
            if(false == reportedBeforeCmdExec){
                if(null != commUuid)
                    executeCommand(cmdType);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        commandMap = bb55Obj.getResponseMap();

        Log.d(TAG, "handleFCMMessage: End");
    }

    /**
     * Every handler gets the DevicePolicyManager and this app's MDMAdminReceiver component. A type
     * not listed, including null, is reported as FAILURE.
     */
    private BB54.CommStatusCode executeCommand(BB55.CommandType cmdType) {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(this, MDMAdminReceiver.class);
        if(cmdType == BB55.CommandType.DEVICE_LOCK){
            return handleDeviceLock(devicePolicyManager, adminComponent);
        }
        else if(cmdType == BB55.CommandType.CLEAR_PASSCODE){
            return handleClearPasscode(devicePolicyManager, adminComponent);
        }
        else if(cmdType == BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL){
            return handleWipeDeviceInternal(devicePolicyManager, adminComponent);
        }
        else if(cmdType == BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL_EXTERNAL){
            return handleWipeDeviceInternalExternal(devicePolicyManager, adminComponent);
        }
        else if(cmdType == BB55.CommandType.DISCONNECT_VPN){
            return handleDisconnectVPN(devicePolicyManager, adminComponent);
        }
        else if(cmdType == BB55.CommandType.DISCONNECT_DEACTIVATE_VPN){
            return handleDisconnectDeactivateVPN(devicePolicyManager, adminComponent);
        }
        else if(cmdType == BB55.CommandType.UNREGISTER_DEVICE_FROM_GCM){
            return handleUnregisterDeviceFromGCM(devicePolicyManager, adminComponent);
        }
        else {
            eLog.writeLn(TAG, "executeCommand() : UNSUPPORTED COMMAND");
            return BB54.CommStatusCode.FAILURE;
        }
    }

    private BB54.CommStatusCode handleDeviceLock(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        // A null list of active admins means no admin is enabled; each handler except the
        // unregister one requires this app's admin to be active before acting.
        if(devicePolicyManager.getActiveAdmins() != null && devicePolicyManager.isAdminActive(adminComponent)){
            // Locks the screen at once.
            devicePolicyManager.lockNow();
            eLog.writeLn(TAG, "executeCommand() : DEVICE_LOCK executed");
            return BB54.CommStatusCode.SUCCESS;
        }
        else {
            eLog.writeLn(TAG, "Could not lock device because device admin not enabled.");
            return BB54.CommStatusCode.FAILURE;
        }
    }

    private BB54.CommStatusCode handleClearPasscode(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        if(devicePolicyManager.getActiveAdmins() != null && devicePolicyManager.isAdminActive(adminComponent)){
            boolean ret = false;
            // The password rules are set to none first, because resetPassword fails when the new
            // password does not meet the admin's current rules.
            devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumLetters(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumLowerCase(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumUpperCase(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumNumeric(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumSymbols(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumNonLetter(adminComponent, 0);

            // Sets an empty password with no flags; a false result is reported as FAILURE.
            ret = devicePolicyManager.resetPassword("", 0);
            if(ret){
                eLog.writeLn(TAG, "executeCommand() : CLEAR_PASSCODE executed");
                return BB54.CommStatusCode.SUCCESS;
            }
            else {
                eLog.writeLn(TAG, "executeCommand() : Device Policy Manager could not set password");

            }
        }
        else {
            eLog.writeLn(TAG, "Could not clear passcode because device admin not enabled.");
        }

        return BB54.CommStatusCode.FAILURE;
    }

    private BB54.CommStatusCode handleWipeDeviceInternal(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        if(devicePolicyManager.getActiveAdmins() != null && devicePolicyManager.isAdminActive(adminComponent)) {
            // Logged before the call, because a wipe leaves no chance to log once it has run.
            eLog.writeLn(TAG, "executeCommand() : WIPE_ERASE_DEVICE_INTERNAL executed");
            // Flag 0 wipes internal data only.
            devicePolicyManager.wipeData(0);
            return BB54.CommStatusCode.SUCCESS;
        }
        else {
            eLog.writeLn(TAG, "Could not wipe internal data because device admin not enabled.");
            return BB54.CommStatusCode.FAILURE;
        }
    }

    private BB54.CommStatusCode handleWipeDeviceInternalExternal(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        if(devicePolicyManager.getActiveAdmins() != null && devicePolicyManager.isAdminActive(adminComponent)){
            eLog.writeLn(TAG, "executeCommand() : WIPE_ERASE_DEVICE_INTERNAL_EXTERNAL executed");
            // WIPE_EXTERNAL_STORAGE wipes external storage as well as internal data.
            devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
            return BB54.CommStatusCode.SUCCESS;
        }
        else {
            EventLog.getInstance().writeLn(TAG, "Could not wipe internal data because device admin not enabled.");
        }
        return BB54.CommStatusCode.FAILURE;
    }

    private BB54.CommStatusCode handleDisconnectVPN(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        if(devicePolicyManager.getActiveAdmins() != null && devicePolicyManager.isAdminActive(adminComponent)) {
            // With no running VPN service the command still counts as SUCCESS, because the VPN is
            // already down.
            if(NativeVpnService.getInstance() != null){
                Controller.getInstance().vpnDisconnect(NativeVpnSupport.getBoundService());
                eLog.writeLn(TAG, "executeCommand() : DISCONNECT_VPN executed");
            }
            else {
                eLog.writeLn(TAG, "executeCommand() : DISCONNECT_VPN - VPN already disconnected");
            }
            return BB54.CommStatusCode.SUCCESS;
        }
        else {
            eLog.writeLn(TAG, "Could not disconnect vpn because device admin not enabled.");
        }
        return BB54.CommStatusCode.FAILURE;
    }

    private BB54.CommStatusCode handleDisconnectDeactivateVPN(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        if(devicePolicyManager.getActiveAdmins() != null && devicePolicyManager.isAdminActive(adminComponent)) {
            // Runs the same disconnect as DISCONNECT_VPN, and also counts SUCCESS when the VPN is
            // already down.
            if(NativeVpnService.getInstance() != null){
                Controller.getInstance().vpnDisconnect(NativeVpnSupport.getBoundService());
                eLog.writeLn(TAG, "executeCommand() : DISCONNECT_DEACTIVATE_VPN executed");
            }
            else {
                eLog.writeLn(TAG, "executeCommand() : DISCONNECT_DEACTIVATE_VPN - VPN already disconnected");
            }
            return BB54.CommStatusCode.SUCCESS;
        }
        else {
            eLog.writeLn(TAG, "Could not disconnect deactivate vpn because device admin not enabled.");
        }
        return BB54.CommStatusCode.FAILURE;
    }

    /**
     * Needs no active device admin. It marks the stored token as the sentinel through
     * unregister(), so any exception thrown there becomes FAILURE.
     */
    private BB54.CommStatusCode handleUnregisterDeviceFromGCM(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        try {
            if(unregister()) {
                eLog.writeLn("executeCommand() : UNREGISTER_DEVICE_FROM_GCM Success");
                return BB54.CommStatusCode.SUCCESS;
            }
            else{
                eLog.writeLn("executeCommand() : UNREGISTER_DEVICE_FROM_GCM FAILURE");

            }
        } catch (Exception e) {
            eLog.writeLn("MDM unregister: " + e.toString());

        }
        return BB54.CommStatusCode.FAILURE;
    }
}
