package com.att.agnclient.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;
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

import java.util.Arrays;
import java.util.Collections;

import standin.MdmServer;

/** Device management: registration during a managed account's VPN authorization, and pushed commands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
	private MdmServer server;
	private Application app;
	private DevicePolicyManager dpm;
	private ComponentName admin;
	private NDHomeActivity home;

	@Before
	public void setUp() throws Exception {
		// each test is a new app: the messaging service object and session an earlier test's app kept go, as with a new process
		ReflectionHelpers.setStaticField(FCMListenerService.class, "instance", null);
		AppSettings.setSessionInfo(null);
		server = new MdmServer(0);
		server.add("acct.user", "secret");
		server.managed.put("acct.user", 0);
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_smx_address", "127.0.0.1:" + server.port())
				.putString("HOSTNAME", "127.0.0.1").commit();
		dpm = app.getSystemService(DevicePolicyManager.class);
		admin = new ComponentName(app, MDMAdminReceiver.class);
		home = AppRun.home().get();
	}

	@After
	public void tearDown() {
		server.stop();
		ReflectionHelpers.setStaticField(NativeVpnSupport.class, "sBoundVpnService", null);
		ReflectionHelpers.setStaticField(NativeVpnService.class, "INSTANCE", null);
	}

	/** The VPN authorization as NativeVpnService runs it, on its worker thread, until it waits for the device admin. */
	private Thread authorize(SmxAuthorize auth) throws InterruptedException {
		Thread t = new Thread(auth::doGetVpnAuthorization);
		t.start();
		long end = System.currentTimeMillis() + 20000;
		while (Arrays.stream(t.getStackTrace()).noneMatch(e -> e.getMethodName().equals("block"))) {
			assertTrue("authorization waits for the device admin", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return t;
	}

	private static SmxAuthorize vpnAuthorization() {
		return new SmxAuthorize(SmxAuthorize.SmxServerType.PROD_US_SMX, SmxAuthorize.RequestCode.AUTH_REQUEST, null, false,
				"acct", "user", "secret", null, SmxServiceType.VPN_DEFAULT);
	}

	/** A managed account signed in with the admin on; the messaging service the system runs pushes with. */
	private ServiceController<FCMListenerService> signedIn() throws InterruptedException {
		shadowOf(dpm).setActiveAdmin(admin);
		Thread t = authorize(vpnAuthorization());
		assertTrue(AppRun.waitFor(() -> !t.isAlive(), 20000));
		return Robolectric.buildService(FCMListenerService.class).create();
	}

	/** Pushes a queued command's id as FCM does and waits for the device's report; the reported status. */
	private int push(ServiceController<FCMListenerService> fcm, int type) {
		String id = server.queue(AppSettings.getMDMDeviceId(), type);
		fcm.withIntent(FcmDelivery.message(app, Collections.singletonMap("comm_uuid", id), null, null)).startCommand(0, type);
		MdmServer.Command c = server.commands.get(id);
		assertTrue(AppRun.waitFor(() -> c.status != null, 20000));
		return c.status;
	}

	@Test
	public void managedAccountActivatesTheAdminRegistersAndIsAuthorized() throws Exception {
		SmxAuthorize auth = vpnAuthorization();
		Thread t = authorize(auth);
		ShadowActivity.IntentForResult adminScreen;
		do {
			assertTrue(AppRun.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 10000));
			adminScreen = shadowOf(home).getNextStartedActivityForResult();
		} while (!DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(adminScreen.intent.getAction()));
		assertEquals(admin, adminScreen.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// the user's consent: the admin is on, and the system tells the app's admin receiver
		shadowOf(dpm).setActiveAdmin(admin);
		new MDMAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertTrue(AppRun.waitFor(() -> !t.isAlive(), 20000));

		assertEquals(ConnectionStatus.CompletionCode.COMPLETED, auth.getCompletionCode());
		assertEquals(ConnectionStatus.ErrorCode.NO_ERROR, auth.getLastError());
		assertEquals("DVC1", AppSettings.getMDMDeviceId());
		String token = server.devices.get("DVC1");
		assertFalse(token.isEmpty());
		assertEquals(token, FCMListenerService.getInstance().getRegistrationId());
	}

	@Test
	public void refusedRegistrationFailsTheAuthorizationWithTheCodesMessage() throws Exception {
		server.managed.put("acct.user", 0x24);
		shadowOf(dpm).setActiveAdmin(admin);
		SmxAuthorize auth = vpnAuthorization();
		Thread t = authorize(auth);
		assertTrue(AppRun.waitFor(() -> !t.isAlive(), 20000));

		assertEquals(ConnectionStatus.CompletionCode.FAILED, auth.getCompletionCode());
		assertEquals(ConnectionStatus.ErrorCode.MDM_FAILED_TO_REGISTER_TO_SERVER, auth.getLastError());
		assertEquals(com.att.agnclient.mdm.ee54_55.EE55.ReturnCode.MRC_MDV_ALREADY_EXISTS.getMessage(), auth.getReasonCode());
		assertTrue(server.devices.isEmpty());
	}

	@Test
	public void pushedCommandsAreCarriedOutAndReported() throws Exception {
		ServiceController<FCMListenerService> fcm = signedIn();
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		long wipes = shadowOf(dpm).getWipeCalledTimes();

		assertEquals(0, push(fcm, 1));
		assertTrue(keyguard.isDeviceLocked());
		assertEquals(0, push(fcm, 2));
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertEquals(0, push(fcm, 3));
		assertEquals(0, push(fcm, 4));
		assertTrue(AppRun.waitFor(() -> shadowOf(dpm).getWipeCalledTimes() == wipes + 2, 10000));
		assertEquals(0, push(fcm, 7));
		assertEquals("UNREGISTERED", fcm.get().getRegistrationId());
	}

	/** The app's VPN service, counting the disconnects it is asked for. */
	public static class CountingVpnService extends NativeVpnService {
		volatile int disconnects;

		@Override
		public ResultCode disconnectVpn() {
			disconnects++;
			return super.disconnectVpn();
		}
	}

	@Test
	public void pushedDisconnectReachesTheVpnService() throws Exception {
		ServiceController<FCMListenerService> fcm = signedIn();
		// binding the app to its VPN service belongs to the tunnel issue; here the service the system made is bound
		CountingVpnService vpn = Robolectric.buildService(CountingVpnService.class).create().get();
		ReflectionHelpers.setStaticField(NativeVpnSupport.class, "sBoundVpnService", vpn);

		assertEquals(0, push(fcm, 5));
		assertTrue(AppRun.waitFor(() -> vpn.disconnects == 1, 10000));
	}

	@Test
	public void commandsWithTheAdminOffAreReportedAsFailures() throws Exception {
		ServiceController<FCMListenerService> fcm = signedIn();
		dpm.removeActiveAdmin(admin);

		assertEquals(0xFF, push(fcm, 1));
		assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());
	}

	@Test
	public void pushWithANotificationPartShowsIt() throws Exception {
		ServiceController<FCMListenerService> fcm = signedIn();
		fcm.withIntent(FcmDelivery.message(app, Collections.emptyMap(), "Notice", "Your device is managed")).startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppRun.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Notice", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your device is managed", n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(n.contentIntent);
	}
}
