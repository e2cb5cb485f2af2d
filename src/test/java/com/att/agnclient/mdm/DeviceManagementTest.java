/*
 * Runs device management against a local management server. A VpnRun connects a managed account,
 * which drives device-admin activation and registration. Pushed commands arrive through a
 * Robolectric-built FCMListenerService. The push helper queues a command on the server for the
 * saved device id, delivers the command's id as a message, and waits for the status the device
 * reports back. In the command test, each push runs on the same connection, so each step's outcome
 * (admin removed, locked, disconnected) is the state the next one starts from.
 */
package com.att.agnclient.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.mdm.ee54_55.EE55;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AppRun;
import com.google.firebase.messaging.FcmDelivery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import standin.MdmServer;

/** Device management: registration during a managed account's VPN connect, and pushed commands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
	private MdmServer server;
	private VpnRun run;
	private Application app;
	private DevicePolicyManager dpm;
	private ComponentName admin;

	@Before
	public void setUp() throws Exception {
		// each test is a new app: the messaging service object an earlier test's app kept goes, as with a new process
		ReflectionHelpers.setStaticField(FCMListenerService.class, "instance", null);
		server = new MdmServer(0);
		// Marks the test account as managed; the value is the code the server answers its
		// registration with, 0 here and a refusal code in one test.
		server.managed.put(VpnRun.ACCT + "." + VpnRun.USER, 0);
		app = RuntimeEnvironment.getApplication();
		dpm = app.getSystemService(DevicePolicyManager.class);
		admin = new ComponentName(app, MDMAdminReceiver.class);
	}

	@After
	public void tearDown() throws Exception {
		// When a run exists only it is stopped, as it was built on the server; otherwise the
		// server is stopped directly.
		if (run != null) run.stop();
		else server.stop();
	}

	/** Connect on the home screen with the managed account, through the management server and the gateway. */
	private void connect() throws Exception {
		run = new VpnRun(server);
		run.connect();
	}

	/** The managed account connected with the admin on; the messaging service the system runs pushes with. */
	private ServiceController<FCMListenerService> connected() throws Exception {
		// With the admin already active, the connect skips the add-admin request that the first
		// test handles.
		shadowOf(dpm).setActiveAdmin(admin);
		connect();
		assertTrue(AppRun.waitFor(VpnRun::connected, 30000));
		return Robolectric.buildService(FCMListenerService.class).create();
	}

	/** Pushes a queued command's id as FCM does and waits for the device's report; the reported status. */
	private int push(ServiceController<FCMListenerService> fcm, int type) {
		// The command is queued for the device id the app saved at registration, so pushes only
		// work after connected.
		String id = server.queue(AppSettings.getMDMDeviceId(), type);
		// Only the command's id travels in the message data, under comm_uuid; the start id reuses
		// the type number and means nothing more here.
		fcm.withIntent(FcmDelivery.message(app, Collections.singletonMap("comm_uuid", id), null, null)).startCommand(0, type);
		MdmServer.Command c = server.commands.get(id);
		// The status stays null until the device reports to the server, up to 20 s.
		assertTrue(AppRun.waitFor(() -> c.status != null, 20000));
		return c.status;
	}

	@Test
	public void managedAccountConnectActivatesTheAdminRegistersAndConnects() throws Exception {
		connect();
		ShadowActivity home = shadowOf(run.activity());
		// Without an active admin, the connect first asks the system to add MDMAdminReceiver as a
		// device admin, started for a result.
		assertTrue(AppRun.waitFor(() -> home.peekNextStartedActivityForResult() != null, 30000));
		ShadowActivity.IntentForResult adminScreen = home.getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminScreen.intent.getAction());
		assertEquals(admin, adminScreen.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// the user's consent on the system's screen: the admin is on
		shadowOf(dpm).setActiveAdmin(admin);
		// Returning RESULT_OK resumes the connect, which then registers the device and reaches the
		// VPN.
		home.receiveResult(adminScreen.intent, Activity.RESULT_OK, null);

		assertTrue(AppRun.waitFor(() -> "Connected to VPN".equals(run.dashboard()), 30000));
		assertEquals("DVC1", AppSettings.getMDMDeviceId());
		String token = server.devices.get("DVC1");
		assertFalse(token.isEmpty());
		assertEquals(token, FCMListenerService.getInstance().getRegistrationId());
	}

	@Test
	public void refusedRegistrationFailsTheConnectWithTheCodesMessage() throws Exception {
		// A nonzero code makes the server refuse registration. The alert must start with the
		// registration-failure text and include that code's message, no device may be stored, and
		// the VPN must stay down.
		server.managed.put(VpnRun.ACCT + "." + VpnRun.USER, 0x24);
		shadowOf(dpm).setActiveAdmin(admin);
		connect();

		String alert = AppRun.alert(run.activity(), 60000);
		assertTrue(alert.startsWith(ConnectionStatus.ErrorCode.MDM_FAILED_TO_REGISTER_TO_SERVER.getErrorMsg()));
		assertTrue(alert.contains(EE55.ReturnCode.MRC_MDV_ALREADY_EXISTS.getMessage()));
		assertFalse(VpnRun.connected());
		assertTrue(server.devices.isEmpty());
	}

	@Test
	public void pushedCommandsAreCarriedOutAndReported() throws Exception {
		ServiceController<FCMListenerService> fcm = connected();
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		long wipes = shadowOf(dpm).getWipeCalledTimes();

		// With the admin removed, the lock command (type 1) is reported as 0xFF and the device
		// stays unlocked; once the admin is restored, the same command returns 0 and locks.
		dpm.removeActiveAdmin(admin);
		assertEquals(0xFF, push(fcm, 1));
		assertFalse(keyguard.isDeviceLocked());
		shadowOf(dpm).setActiveAdmin(admin);
		assertEquals(0, push(fcm, 1));
		assertTrue(keyguard.isDeviceLocked());
		// Type 2 clears the passcode, leaving an empty last password.
		assertEquals(0, push(fcm, 2));
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertEquals(0xFF, push(fcm, 9)); // a type the app does not know
		assertTrue(VpnRun.connected());
		// Type 5 disconnects; its report comes first, so the wait then checks that the gateway has
		// dropped its session.
		assertEquals(0, push(fcm, 5));
		assertTrue(AppRun.waitFor(() -> !VpnRun.connected() && run.gateway.sessions() == 0, 30000));
		assertEquals(0, push(fcm, 3));
		assertEquals(0, push(fcm, 4));
		// Together, types 3 and 4 add two wipe calls to the count read before any push.
		assertTrue(AppRun.waitFor(() -> shadowOf(dpm).getWipeCalledTimes() == wipes + 2, 10000));
		assertEquals(0, push(fcm, 7));
		// Type 7 unregisters the device, after which the service's registration id reads
		// UNREGISTERED.
		assertEquals("UNREGISTERED", fcm.get().getRegistrationId());
	}

	@Test
	public void pushWithANotificationPartShowsIt() {
		// No connect or admin is needed: a message with a title and body, even with empty data,
		// shows as one notification with a content intent.
		ServiceController<FCMListenerService> fcm = Robolectric.buildService(FCMListenerService.class).create();
		fcm.withIntent(FcmDelivery.message(app, Collections.emptyMap(), "Notice", "Your device is managed")).startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppRun.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Notice", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your device is managed", n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(n.contentIntent);
	}
}
