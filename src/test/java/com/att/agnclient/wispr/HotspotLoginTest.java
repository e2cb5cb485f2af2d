/*
 * Each test starts a new HotspotServer gateway and an SmxServer that knows acct.user with the
 * password secret. It points the app's probe URL and service-manager address at them, shows one
 * attwifi hotspot and opens the home screen set to Internet access. The tests press the connect
 * button and type the password into the login dialog. They then check three things: the gateway's
 * online flag, the stored logoff URL and the button's tag, which reads connect or disconnect for
 * the action it takes next. Whether the gateway accepts the login depends on gateway.accounts,
 * filled by each test before connect().
 */
package com.att.agnclient.wispr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.focus.WifiFocusData;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.SMRSData;
import com.att.agnclient.wifinetwork.DeviceNet;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.HotspotServer;
import standin.SmxServer;

/** Internet access through a hotspot, as a user does it from the home screen, with the gateway and service-manager stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginTest {
	private HotspotServer gateway;
	private SmxServer smx;
	private ActivityController<NDHomeActivity> hc;
	private NDHomeActivity home;

	@Before
	public void setUp() throws Exception {
		gateway = new HotspotServer(0);
		smx = new SmxServer(0);
		smx.add("acct.user", "secret");
		// Written with commit(), so the values are stored before the home screen is created below.
		PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance()).edit()
				.putString("pref_probe_url", gateway.base() + "/agnc/probe.html")
				.putString("pref_smx_address", "127.0.0.1:" + smx.port()).commit();
		AppSettings.configureAccessPrefs("acct", "user", null);
		AppSettings.setSessionInfo(null); // a session an earlier test left in the process
		DeviceNet.wifi(true, DeviceNet.scan("attwifi", -50));
		hc = AppRun.home(AGNCApp.AccessType.INTERNET);
		home = hc.get();
	}

	@After
	public void tearDown() {
		gateway.stop();
		smx.stop();
	}

	private Button connButton() {
		return home.findViewById(R.id.conn_btn);
	}

	private boolean connected() {
		TextView status = home.findViewById(R.id.connect_type);
		// The status counts only when its view is shown and reads exactly this text; a hidden view
		// or any other text means not connected.
		return status.isShown() && "Connected to Internet".equals(status.getText().toString());
	}

	/** Connect, then the password in the login dialog. */
	private void connect() {
		// Idles the main looper for up to 10 s until the button is enabled and tagged connect, and
		// only then presses it.
		assertTrue(AppRun.waitFor(() -> connButton().isEnabled() && "connect".equals(connButton().getTag()), 10000));
		connButton().performClick();
		// Runs the queued main-looper work, so the login dialog's fragment is added before it is
		// looked up by tag.
		AppRun.idle();
		DialogFragment login = (DialogFragment) home.getFragmentManager().findFragmentByTag("LoginDialogFragment");
		((EditText) login.getDialog().findViewById(R.id.login_pwd)).setText("secret");
		login.getDialog().findViewById(R.id.positive).performClick();
	}

	@Test
	public void connectLogsInAtTheHotspotAndTheServiceManager() {
		// The number stored for an account is the code the gateway replies with; 50 is the code
		// WisprDataParserTest reads from a successful reply, so this login goes through.
		gateway.accounts.put("acct.user", 50);
		connect();
		assertTrue(AppRun.waitFor(this::connected, 20000));
		AppRun.show("logged in", home);
		assertTrue(gateway.online);
		assertEquals(gateway.base() + "/wispr/logoff", AppSettings.getLogoffUrl());
		assertEquals("disconnect", connButton().getTag());
	}

	@Test
	public void rejectedLoginShowsTheMappedMessage() {
		// No entry for acct.user is put into gateway.accounts here, so the gateway refuses the
		// login.
		connect();
		assertEquals(ConnectionStatus.ErrorCode.WISPR_LOGIN_FAILED.getErrorMsg(), AppRun.alert(home, 20000));
		assertFalse(gateway.online);
		assertFalse(connected());
		// the usage records of the refused login carry the rejection's code
		int rejected = WisprException.ResultCode.LOGIN_REJECTED.getFocusResultCode();
		assertEquals(rejected, new WifiFocusData().getConnectRecords().get(0).ResultCode);
		// The SMRS record keeps the code as text, so the same number is compared through
		// String.valueOf.
		assertEquals(String.valueOf(rejected), new SMRSData().retrieveConnectRecord(AppSettings.getPendingSMRSConId()).getConnect_result());
	}

	@Test
	public void disconnectLogsOffThroughTheLogoffUrl() {
		gateway.accounts.put("acct.user", 50);
		connect();
		assertTrue(AppRun.waitFor(this::connected, 20000));
		// A second press of the same button, now tagged disconnect, logs off.
		connButton().performClick();
		assertTrue(AppRun.waitFor(() -> !gateway.online && "connect".equals(connButton().getTag()) && !connected(), 10000));
		// After logoff the stored logoff URL is emptied, not set to null.
		assertEquals("", AppSettings.getLogoffUrl());
	}

	@Test
	public void internetStatusFollowsTheGateway() {
		gateway.accounts.put("acct.user", 50);
		connect();
		assertTrue(AppRun.waitFor(this::connected, 20000));
		gateway.online = false; // the gateway ends the session
		// The pause and resume is the only trigger the test gives the home screen to see the
		// gateway's change.
		hc.pause().resume();
		assertTrue(AppRun.waitFor(() -> !connected() && "connect".equals(connButton().getTag()), 10000));
		gateway.online = true;
		// With the gateway online again, the status returns to connected and the button to
		// disconnect, with no new login through the dialog.
		hc.pause().resume();
		assertTrue(AppRun.waitFor(() -> connected() && "disconnect".equals(connButton().getTag()), 10000));
	}
}
