package com.att.agnclient.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.NativeVpn.AdapterFactory;
import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.userAuthentication.ChangePasswordDialog;
import com.att.agnclient.userAuthentication.LoginDialogFragment;
import com.att.agnclient.wifiConnection.AutoReconnectWifiPrefAct;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CredentialPreferenceActivityTest {
	private Map<INativeVpnAdapter.VpnProtocol, INativeVpnAdapter> mVpnAdapters;
	private HttpServer mProbe;

	@After
	public void dropStandIns() {
		if (mVpnAdapters != null) mVpnAdapters.remove(INativeVpnAdapter.VpnProtocol.SSLT);
		if (mProbe != null) mProbe.stop(0);
	}

	@Test
	public void hubShowsAccountAndAccessTypeAndOpensItsEntries() {
		Activity hub = PrefScreens.settings(AppRun.home().get());
		ListPreference type = (ListPreference) PrefScreens.find(hub, "pref_access_type");
		assertEquals("Default", type.getSummary());
		assertEquals("acme", PrefScreens.type(hub, "pref_account", "acme"));
		assertEquals("bob", PrefScreens.type(hub, "pref_user", "bob"));
		assertArrayEquals(new String[]{"Default", "Internet"}, Arrays.copyOf(type.getEntries(), 2));
		PrefScreens.choose(hub, "pref_access_type", "Internet");
		assertEquals("Internet", type.getSummary());
		assertEquals(AGNCApp.AccessType.INTERNET, AppSettings.getAccessType());
		assertEquals("acme.bob", AppSettings.getAcctDotUserID());

		PrefScreens.tap(hub, "pref_auto_reconnect_settings");
		assertNotNull(PrefScreens.started(hub, AutoReconnectWifiPrefAct.class));
		PrefScreens.tap(hub, "pref_hotspot_dir_settings");
		assertNotNull(PrefScreens.started(hub, HotspotDirSettingsAct.class));
		PrefScreens.tap(hub, "pref_change_password");
		assertTrue(((DialogFragment) hub.getFragmentManager().findFragmentByTag(ChangePasswordDialog.TAG)).getDialog().isShowing());
	}

	/** Connect with the access type the hub sets: VPN asks for the VPN consent, Internet runs the hotspot login. */
	@Test
	public void accessTypeDecidesWhatConnectDoes() throws Exception {
		// The Internet probe page, so the dashboard finds the Internet reachable (the service manager's port is closed)
		mProbe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mProbe.createContext("/", x -> {
			byte[] page = "<html><head><title>Probe Page</title></head></html>".getBytes();
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		mProbe.start();
		AppSettings.getSharedPreferences().edit().putString("pref_smx_address", "127.0.0.1:9")
				.putString("pref_probe_url", "http://127.0.0.1:" + mProbe.getAddress().getPort() + "/").commit();
		ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
		ActivityController<NDHomeActivity> hc = AppRun.home();
		// The start's own login dialog is cancelled
		DialogFragment login = (DialogFragment) hc.get().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
		login.getDialog().findViewById(R.id.negative).performClick();
		// The SSL VPN library can't be loaded on this host: once the start has looked for it, an adapter entry stands in
		CountDownLatch looked = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(looked::countDown);
		assertTrue(looked.await(10, TimeUnit.SECONDS));
		mVpnAdapters = AdapterFactory.getAdapterFactory(RuntimeEnvironment.getApplication()).getAdapter_table();
		if (mVpnAdapters.putIfAbsent(INativeVpnAdapter.VpnProtocol.SSLT, (INativeVpnAdapter) Proxy.newProxyInstance(
				INativeVpnAdapter.class.getClassLoader(), new Class<?>[]{INativeVpnAdapter.class}, (p, m, a) -> null)) != null)
			mVpnAdapters = null;

		View connect = hc.get().findViewById(R.id.conn_btn);
		settings(hc, "Managed VPN-SSL");
		assertEquals("VPN", ((TextView) hc.get().findViewById(R.id.conn_state_server)).getText());
		// Connect is enabled once the VPN service reports its status (whose stand-ins are the VPN tunnel's): its login is opened as Connect does
		hc.get().showDialog(LoginDialogFragment.TAG);
		ShadowActivity.IntentForResult consent = login(hc);
		assertEquals("vpn.consent", consent.intent.getAction());
		assertEquals(303, consent.requestCode);

		settings(hc, "Internet");
		TextView server = hc.get().findViewById(R.id.conn_state_server);
		assertTrue(AppRun.waitFor(() -> connect.isEnabled() && server.getText().equals("Internet"), 10000));
		connect.performClick();
		assertNull(login(hc));
		assertTrue(AppRun.waitFor(() -> WifiConnection.getCachedConnectionStatus().getCompletionCode() == ConnectionStatus.CompletionCode.FAILED, 20000));
		assertEquals(ConnectionStatus.State.WISPR_LOGGED_OFF, WifiConnection.getCachedConnectionStatus().getState());
		assertEquals(ConnectionStatus.ErrorCode.AUTH_HOST_UNREACHABLE, WifiConnection.getCachedConnectionStatus().getLastError());
	}

	/** Sets account, user and access type in the hub and goes back to the home screen. */
	private static void settings(ActivityController<NDHomeActivity> hc, String accessType) {
		hc.pause().stop();
		Activity hub = PrefScreens.settings(hc.get());
		PrefScreens.type(hub, "pref_account", "acme");
		PrefScreens.type(hub, "pref_user", "bob");
		PrefScreens.choose(hub, "pref_access_type", accessType);
		hc.restart().start().resume();
		AppRun.idle();
	}

	/** Enters the password into the login dialog and presses OK; the consent request that followed, or null. */
	private static ShadowActivity.IntentForResult login(ActivityController<NDHomeActivity> hc) {
		AppRun.idle();
		DialogFragment login = (DialogFragment) hc.get().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
		((EditText) login.getDialog().findViewById(R.id.login_pwd)).setText("secret");
		login.getDialog().findViewById(R.id.positive).performClick();
		AppRun.idle();
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(hc.get()).getNextStartedActivityForResult()) != null && r.requestCode != 303) ;
		return r;
	}
}
