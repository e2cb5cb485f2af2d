package com.att.agnclient.NativeVpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.SupportGenericAlertDialog;
import com.att.agnclient.userAuthentication.LoginDialogFragment;
import com.att.agnclient.vpnConnection.VpnConnection;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.GatewayServer;
import standin.Pu;
import standin.SmxServer;

/**
 * The VPN jobs as a user runs them: the service-manager and gateway stand-ins, a new account whose default service at
 * the service manager is SSL VPN, with the sign-in prompt at start turned off, the home screen with SSL VPN chosen as
 * access type, Connect, the login dialog and the VPN consent.
 */
public class VpnRun {
	public static final String ACCT = "acme", USER = "alice", PASSWORD = "secret";
	public final SmxServer smx;
	public final SmxServer.Account account;
	public final GatewayServer gateway;
	public ActivityController<NDHomeActivity> home;

	/** Stand-ins with one tunnel server per gateway address (all on port 443), then the home screen. */
	public VpnRun(String... gateways) throws Exception {
		this(new SmxServer(0) {
			@Override
			protected void extra(String user, Pu.Out data) {
				for (int i = 1; i < gateways.length; i++) {
					data.unit(0xFF92, new Pu.Out().text(0x02, gateways[i]).text(0x08, "T").item(0x10, (byte) 1).item(0x12, (byte) 0x14));
				}
			}
		}, gateways, AGNCApp.AccessType.SSLT);
	}

	/** Stand-ins with the gateway at 127.0.0.1, then the first start's home screen: nothing stored, the sign-in prompt up. */
	public static VpnRun firstStart() throws Exception {
		return new VpnRun(new SmxServer(0), new String[] {"127.0.0.1"}, null);
	}

	/** The same with a service-manager stand-in that adds its own lists to the replies; the gateway at 127.0.0.1. */
	public VpnRun(SmxServer smx) throws Exception {
		this(smx, new String[] {"127.0.0.1"}, AGNCApp.AccessType.SSLT);
	}

	private VpnRun(SmxServer smx, String[] gateways, AGNCApp.AccessType type) throws Exception {
		this.smx = smx;
		account = smx.add(ACCT + "." + USER, PASSWORD);
		gateway = new GatewayServer(smx.tokens, gateways);
		AppSettings.setSessionInfo(null); // held in memory only: a new process starts without it
		AppSettings.getSharedPreferences().edit().putString("pref_smx_address", "127.0.0.1:" + smx.port()).commit();
		try {
			if (type == null) {
				home = AppRun.home();
			} else {
				AppSettings.configureAccessPrefs(ACCT, USER, null);
				AppSettings.setStopAskingForInitialSMAuth(true);
				home = AppRun.home(type);
			}
			assertTrue(AppRun.waitFor(() -> activity().getBoundVpnService() != null || alert() != null, 10000));
			if (activity().getBoundVpnService() == null) {
				// The host's main thread loads the first screens for seconds, past the 5 s the app waits for its VPN
				// service; the app says it failed (OK on the alert), and its support check is run again as the app does.
				((AlertDialog) ((DialogFragment) alert()).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				assertTrue(AppRun.waitFor(() -> NativeVpnSupport.getBoundService() != null, 10000));
				Controller.getInstance().initializeVpnSupport();
				assertTrue(AppRun.waitFor(() -> activity().getBoundVpnService() != null, 10000));
			}
		} catch (Throwable t) {
			stop();
			throw t;
		}
	}

	private Fragment alert() {
		return activity().getFragmentManager().findFragmentByTag(SupportGenericAlertDialog.TAG);
	}

	public NDHomeActivity activity() {
		return home.get();
	}

	/** Connect and the password in the login dialog. */
	public void login() {
		login(PASSWORD);
	}

	public void login(String password) {
		activity().findViewById(R.id.conn_btn).performClick();
		AppRun.idle();
		Fragment login = activity().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
		((EditText) ((DialogFragment) login).getDialog().findViewById(R.id.login_pwd)).setText(password);
		((DialogFragment) login).getDialog().findViewById(R.id.positive).performClick();
	}

	public void connect() {
		connect(PASSWORD);
	}

	/** Connect, this password in the login dialog, and Allow on the VPN consent. */
	public void connect(String password) {
		login(password);
		allow();
	}

	/** Allow on the VPN consent (request 303) that the home screen asks for before a connect. */
	public void allow() {
		ShadowActivity.IntentForResult consent = shadowOf(activity()).getNextStartedActivityForResult();
		assertEquals(303, consent.requestCode);
		shadowOf(activity()).receiveResult(consent.intent, Activity.RESULT_OK, null);
	}

	public static boolean connected() {
		return NativeVpnService.getInstance() != null && NativeVpnService.getInstance().isVpnConnectedNow();
	}

	/** What the dashboard says about the connection. */
	public String dashboard() {
		return ((TextView) activity().findViewById(R.id.connect_type)).getText().toString();
	}

	/** Disconnects as the notification's action does, so that no connected state outlives the run in this process. */
	public void stop() throws Exception {
		if (home != null && connected()) {
			Controller.getInstance().vpnDisconnect(NativeVpnService.getInstance());
			AppRun.waitFor(() -> !connected() && VpnConnection.getLastStatus().getState() != ConnectionStatus.State.VPN_CONNECTED, 30000);
		}
		gateway.stop();
		smx.stop();
	}
}
