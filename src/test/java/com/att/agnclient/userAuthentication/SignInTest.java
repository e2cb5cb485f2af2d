/*
 * Drives sign-in through the home screen under Robolectric and checks what AppSettings, the
 * service manager and the gateway recorded afterwards. Each test starts either a VPN run (vpn() or
 * VpnRun.firstStart()) or only the service manager with the home screen (home()), then clicks
 * buttons and fills dialog fields found by fragment tag. The fields run, smx and home are shared
 * by the helpers, so a test must start the side its helpers read. dialog(), connected() and the
 * reconnect checks poll with AppRun.waitFor because sign-in finishes off the test thread.
 */
package com.att.agnclient.userAuthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.DialogFragment;
import android.preference.Preference;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.ConnectionStatus.State;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.home.SMAuthDialogFrag;
import com.att.agnclient.preferences.CredentialPreferenceActivity;
import com.att.agnclient.home.ConnectionStatus.ErrorCode;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.SupportGenericAlertDialog;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SmxServer;

/**
 * Sign-in from the home screen against the service-manager stand-in: for a VPN service as VpnRun runs it (SSL VPN
 * chosen, the consent allowed, the tunnel stand-ins), the password change from Settings, and the prompt at the first
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The "account.user" key under which AppSettings keeps per-user flags and the service manager
	 * records the owner of a session token.
	 */
	static final String ACCT_USER = VpnRun.ACCT + "." + VpnRun.USER;
	VpnRun run;
	SmxServer smx;
	NDHomeActivity home;

	/**
	 * Each test starts only run or only smx, so each stop is guarded against null.
	 */
	@After
	public void tearDown() throws Exception {
		if (run != null) run.stop();
		if (smx != null) smx.stop();
	}

	/** The VPN stand-ins and the home screen with SSL VPN chosen. */
	VpnRun vpn() throws Exception {
		// Home is taken from the run so that button() and connected() look at the activity the run
		// connects from.
		run = new VpnRun("127.0.0.1");
		home = run.activity();
		return run;
	}

	/** The service-manager stand-in and the home screen, for the jobs without a connection. */
	void home() throws Exception {
		// Port 0 lets the server pick a free port; both preferences embed smx.port() and are
		// committed before the home screen is built.
		smx = new SmxServer(0);
		smx.add("acct.user", "secret");
		AppSettings.getSharedPreferences().edit().putString("pref_smx_address", "127.0.0.1:" + smx.port())
				.putString("pref_probe_url", "https://127.0.0.1:" + smx.port() + "/probe.html").commit();
		home = AppRun.home().get();
	}

	/**
	 * Polls up to 10 s for the tag; if it never shows, the lookup yields null and the caller fails
	 * on its first use.
	 */
	static DialogFragment dialog(AGNCBaseActivity a, String tag) {
		AppRun.waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null, 10000);
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Needs the dialog already showing, since getDialog() supplies the view the field is looked up
	 * in.
	 */
	static void type(DialogFragment d, int id, String text) {
		((EditText) d.getDialog().findViewById(id)).setText(text);
	}

	View button() {
		return home.findViewById(R.id.conn_btn);
	}

	/**
	 * Needs both the tunnel up and the dashboard text, waiting up to 30 s for the two together.
	 */
	boolean connected() {
		return AppRun.waitFor(() -> VpnRun.connected() && "Connected to VPN".equals(run.dashboard()), 30000);
	}

	@Test
	public void loginHandsOnGatewaysAndSessionTokenThatTheNextConnectUses() throws Exception {
		vpn().connect();
		assertTrue(connected());
		assertEquals("127.0.0.1", SmxAuthorize.getSmxData().mAxl_TunnelServer.get(0).address);
		// The stored session token maps to ACCT_USER in the server's token table, so the token
		// kept is the one it issued.
		assertEquals(ACCT_USER, run.smx.tokens.get(AppSettings.getSessionInfo().getSession_token()));
		assertEquals("[127.0.0.1 acme.alice 0]", run.gateway.logins.toString()); // the gateway took that token
		assertTrue(AppSettings.getDoneInitialSMAuth(ACCT_USER));
		assertTrue(AppSettings.isSavePSWD(ACCT_USER));
		button().performClick(); // Disconnect
		// The button's tag turning back to "connect" shows the Disconnect finished before Connect
		// is clicked again.
		assertTrue(AppRun.waitFor(() -> !VpnRun.connected() && "connect".equals(button().getTag()), 30000));
		button().performClick(); // Connect: the live token is sent, no dialog
		// The VPN consent is asked again on each connect, so it is allowed again here.
		run.allow();
		assertTrue(connected());
		AppRun.show("home", home);
		// lastUsedToken shows this sign-in sent the stored token rather than a password, which is
		// why no login dialog exists.
		assertTrue(run.smx.lastUsedToken);
		assertNull(home.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
	}

	/** A new account signs in at the prompt of the first start (access type Default): the reply's default service is stored, the tunnel comes up, and again on the next Connect. */
	@Test
	public void newAccountSignsInFromTheFirstStartPrompt() throws Exception {
		run = VpnRun.firstStart();
		home = run.activity();
		((AlertDialog) dialog(home, SMAuthDialogFrag.TAG).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DialogFragment login = dialog(home, LoginDialogFragment.TAG);
		type(login, R.id.login_acct, VpnRun.ACCT);
		type(login, R.id.login_uid, VpnRun.USER);
		type(login, R.id.login_pwd, VpnRun.PASSWORD);
		login.getDialog().findViewById(R.id.positive).performClick();
		run.allow();
		assertTrue(connected());
		assertEquals(ACCT_USER, run.smx.lastUser);
		assertEquals(SmxProtocolUnit.SmxServiceType.VPN_SSL, AppSettings.getUserDefaultServiceEaV6(ACCT_USER));
		button().performClick(); // Disconnect
		assertTrue(AppRun.waitFor(() -> !VpnRun.connected() && "connect".equals(button().getTag()), 30000));
		// Cleared so the check after the next Connect proves a second sign-in reached the server.
		run.smx.lastUser = null;
		button().performClick();
		run.allow();
		assertTrue(connected());
		assertEquals(ACCT_USER, run.smx.lastUser);
		assertEquals(AGNCApp.AccessType.DEFAULT, AppSettings.getAccessType());
	}

	@Test
	public void wrongPasswordShowsTheMappedErrorAndStoresNothing() throws Exception {
		// The password "wrong" makes the server refuse; the alert text is polled for up to 30 s.
		vpn().connect("wrong");
		String msg = AppRun.alert(home, 30000);
		AppRun.show("home", home);
		assertTrue(msg, msg.contains(ErrorCode.AUTH_CREDENTIALS_PWD_INVALID.getErrorMsg()));
		// Nothing is kept after the refusal: no session, the initial-auth flag false and the saved
		// password an empty string.
		assertNull(AppSettings.getSessionInfo());
		assertFalse(AppSettings.getDoneInitialSMAuth(ACCT_USER));
		assertEquals("", AppSettings.getPassword(ACCT_USER));
	}

	@Test
	public void expiredPasswordIsChangedByTheNextSignIn() throws Exception {
		// The expired flag makes the server demand a change, which the home screen shows in the
		// dialog tagged with the _CONN suffix.
		vpn().account.expired = true;
		run.connect();
		DialogFragment d = dialog(home, "ChangePasswordDialog_CONN");
		assertEquals("Password Expired. Please change your password", ShadowToast.getTextOfLatestToast());
		type(d, R.id.et_password, VpnRun.PASSWORD);
		type(d, R.id.et_new_password, "newpw1");
		type(d, R.id.et_new_password_confirm, "newpw1");
		d.getDialog().findViewById(R.id.positive).performClick();
		assertTrue(connected());
		// The server received the new password, stored it on the account and cleared the expired
		// flag.
		assertEquals("newpw1", run.smx.lastNewPassword);
		assertEquals("newpw1", run.account.password);
		assertFalse(run.account.expired);
	}

	/** Settings from the home screen's drawer, its Change Password entry, the dialog's fields; the outcome alert is on the home screen. */
	@Test
	public void changePasswordFromSettingsShowsFailureThenSuccess() throws Exception {
		home();
		((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(null, 1, 1);
		Activity settings = Robolectric.buildActivity(CredentialPreferenceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The first pass uses a wrong old password and must fail; the second uses "secret" and
		// must succeed, reopening the dialog each time.
		for (String old : new String[] { "wrong", "secret" }) {
			ListView list = settings.findViewById(android.R.id.list);
			// The preference is found by key, not by a fixed position in the list.
			for (int i = 0; i < list.getCount(); i++) {
				if ("pref_change_password".equals(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(null, i, i);
			}
			DialogFragment d = dialog((AGNCBaseActivity) settings, ChangePasswordDialog.TAG);
			type(d, R.id.et_acct, "acct");
			type(d, R.id.et_uid, "user");
			type(d, R.id.et_password, old);
			type(d, R.id.et_new_password, "newpw1");
			type(d, R.id.et_new_password_confirm, "newpw1");
			d.getDialog().findViewById(R.id.positive).performClick();
			// The outcome alert appears on the home screen; it is dismissed and the looper idled
			// so the next pass reads a fresh alert.
			String msg = AppRun.alert(home, 10000);
			dialog(home, SupportGenericAlertDialog.TAG).dismiss();
			AppRun.idle();
			assertEquals(old.equals("secret") ? "Your password was changed." : "Password change failed: " + ErrorCode.AUTH_CREDENTIALS_PWD_INVALID, msg);
		}
		assertEquals("newpw1", smx.accounts.get("acct.user").password);
	}

	/** The first start opens the login dialog with the sign-in prompt over it; "do not ask again" and Cancel close both for good. */
	@Test
	public void initialSignInPromptStopsAfterDoNotAskAgain() throws Exception {
		home();
		DialogFragment prompt = dialog(home, SMAuthDialogFrag.TAG);
		assertTrue(dialog(home, LoginDialogFragment.TAG).getDialog().isShowing());
		// Ticking "do not ask again" before Cancel is what sets the stop-asking flag checked
		// below.
		prompt.getDialog().findViewById(R.id.cb_sm_auth).performClick();
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertTrue(AppSettings.getStopAskingForInitialSMAuth());
		assertNull(home.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
		assertFalse(Controller.getInstance().isloginDialogActive);
		// A second home activity from the same intent stands for the next start; neither the
		// prompt nor the login dialog may come back.
		NDHomeActivity next = Robolectric.buildActivity(NDHomeActivity.class, home.getIntent()).setup().get();
		AppRun.idle();
		assertNull(next.getFragmentManager().findFragmentByTag(SMAuthDialogFrag.TAG));
		assertNull(next.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
	}

	/** The token dialog the home screen opens for the challenge: its prompt, then the answer in its field. */
	String answer(ConnectionStatus.State challenge, String answer) {
		// The token dialog's tag is NewPinCardCodeDialog.TAG plus the challenge state, so each
		// challenge has its own tag.
		DialogFragment d = dialog(home, NewPinCardCodeDialog.TAG + "." + challenge);
		String prompt = ((TextView) d.getDialog().findViewById(R.id.prompt_login_password)).getText().toString();
		type(d, R.id.login_pwd, answer);
		d.getDialog().findViewById(R.id.positive).performClick();
		AppRun.idle();
		// The dialog must be gone once the answer is submitted.
		assertNull(home.getFragmentManager().findFragmentByTag(NewPinCardCodeDialog.TAG + "." + challenge));
		return prompt;
	}

	@Test
	public void nextCardCodeChallengeIsAnsweredInTheTokenDialog() throws Exception {
		// The "card" challenge makes the server ask for the next card code after the password.
		vpn().account.challenge = "card";
		run.connect();
		assertEquals("Enter the next card code", answer(State.VPN_NEXT_CARD_CODE_CHALLENGE, "123456"));
		assertTrue(connected());
		// The card code typed into the dialog is what the server received as the reply.
		assertEquals("123456", run.smx.lastReply);
	}

	@Test
	public void newPinChallengeTakesThePinThenThePasscode() throws Exception {
		vpn().account.challenge = "pin";
		run.connect();
		assertEquals("Enter a new PIN", answer(State.VPN_NEW_PIN_CHALLENGE, "4321"));
		// The same dialog opens a second time for the passcode, its prompt now beginning "PIN
		// Accepted"; answering with the new PIN completes the sign-in.
		assertTrue(answer(State.VPN_NEW_PIN_CHALLENGE, "4321").startsWith("PIN Accepted"));
		assertTrue(connected());
		// The account's password becomes the new PIN.
		assertEquals("4321", run.account.password);
	}
}
