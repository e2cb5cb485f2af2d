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
import android.os.AsyncTask;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.WifiConnectionController;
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
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SmxServer;

/**
 * Sign-in from the home screen against the service-manager stand-in. This host has no VPN adapter, so the home
 * screen hands the credentials to the route the app takes then (SmxAuthorize run by the Wi-Fi connection task).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	SmxServer smx;
	SmxServer.Account account;
	NDHomeActivity home;

	@Before
	public void setUp() throws Exception {
		smx = new SmxServer(0);
		account = smx.add("acct.user", "secret");
		AppSettings.setSessionInfo(null); // held in memory only: a new process starts without it
		AppSettings.getSharedPreferences().edit().putString("pref_smx_address", "127.0.0.1:" + smx.port())
				.putString("pref_probe_url", "https://127.0.0.1:" + smx.port() + "/probe.html").commit();
		home = AppRun.home().get();
	}

	@After
	public void tearDown() {
		// the connection task is held in a static: it must finish (on this test's main looper) before the next test
		finished();
		smx.stop();
	}

	static boolean finished() {
		return AppRun.waitFor(() -> WifiConnectionController.getWifiConnection() == null
				|| WifiConnectionController.getWifiConnection().getStatus() == AsyncTask.Status.FINISHED, 15000);
	}

	static DialogFragment dialog(AGNCBaseActivity a, String tag) {
		AppRun.waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null, 10000);
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
	}

	static void type(DialogFragment d, int id, String text) {
		((EditText) d.getDialog().findViewById(id)).setText(text);
	}

	/** Connect on the dashboard, then the login dialog's fields and OK. */
	void login(String password) {
		home.findViewById(R.id.conn_btn).performClick();
		DialogFragment d = dialog(home, LoginDialogFragment.TAG);
		type(d, R.id.login_acct, "acct");
		type(d, R.id.login_uid, "user");
		type(d, R.id.login_pwd, password);
		d.getDialog().findViewById(R.id.positive).performClick();
	}

	String alert() {
		DialogFragment d = dialog(home, SupportGenericAlertDialog.TAG);
		return d == null ? null : ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void loginHandsOnGatewaysAndSessionTokenThatTheNextConnectUses() {
		login("secret");
		assertTrue(finished());
		assertEquals("127.0.0.1", SmxAuthorize.getSmxData().mAxl_TunnelServer.get(0).address);
		assertEquals("acct.user", smx.tokens.get(AppSettings.getSessionInfo().getSession_token()));
		assertTrue(AppSettings.getDoneInitialSMAuth("acct.user"));
		assertTrue(AppSettings.isSavePSWD("acct.user"));
		home.findViewById(R.id.conn_btn).performClick(); // Disconnect
		assertTrue(finished());
		home.findViewById(R.id.conn_btn).performClick(); // Connect: the live token is sent, no dialog
		assertTrue(finished());
		AppRun.show("home", home);
		assertTrue(smx.lastUsedToken);
		assertNull(home.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
	}

	@Test
	public void wrongPasswordShowsTheMappedErrorAndStoresNothing() {
		login("wrong");
		String msg = alert();
		AppRun.show("home", home);
		assertTrue(msg, msg.contains(ErrorCode.AUTH_CREDENTIALS_PWD_INVALID.getErrorMsg()));
		assertNull(AppSettings.getSessionInfo());
		assertFalse(AppSettings.getDoneInitialSMAuth("acct.user"));
		assertEquals("", AppSettings.getPassword("acct.user"));
	}

	@Test
	public void expiredPasswordIsChangedByTheNextSignIn() {
		account.expired = true;
		login("secret");
		DialogFragment d = dialog(home, "ChangePasswordDialog_CONN");
		assertEquals("Password Expired. Please change your password", ShadowToast.getTextOfLatestToast());
		type(d, R.id.et_password, "secret");
		type(d, R.id.et_new_password, "newpw1");
		type(d, R.id.et_new_password_confirm, "newpw1");
		d.getDialog().findViewById(R.id.positive).performClick();
		assertTrue(AppRun.waitFor(() -> AppSettings.getSessionInfo() != null, 15000));
		assertEquals("newpw1", smx.lastNewPassword);
		assertEquals("newpw1", account.password);
		assertFalse(account.expired);
	}

	/** Settings from the home screen's drawer, its Change Password entry, the dialog's fields; the outcome alert is on the home screen. */
	@Test
	public void changePasswordFromSettingsShowsFailureThenSuccess() {
		((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(null, 1, 1);
		Activity settings = Robolectric.buildActivity(CredentialPreferenceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		for (String old : new String[] { "wrong", "secret" }) {
			ListView list = settings.findViewById(android.R.id.list);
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
			String msg = alert();
			dialog(home, SupportGenericAlertDialog.TAG).dismiss();
			AppRun.idle();
			assertEquals(old.equals("secret") ? "Your password was changed." : "Password change failed: " + ErrorCode.AUTH_CREDENTIALS_PWD_INVALID, msg);
		}
		assertEquals("newpw1", account.password);
	}

	/** The first start opens the login dialog with the sign-in prompt over it; "do not ask again" and Cancel close both for good. */
	@Test
	public void initialSignInPromptStopsAfterDoNotAskAgain() {
		DialogFragment prompt = dialog(home, SMAuthDialogFrag.TAG);
		assertTrue(dialog(home, LoginDialogFragment.TAG).getDialog().isShowing());
		prompt.getDialog().findViewById(R.id.cb_sm_auth).performClick();
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertTrue(AppSettings.getStopAskingForInitialSMAuth());
		assertNull(home.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
		assertFalse(Controller.getInstance().isloginDialogActive);
		NDHomeActivity next = Robolectric.buildActivity(NDHomeActivity.class, home.getIntent()).setup().get();
		AppRun.idle();
		assertNull(next.getFragmentManager().findFragmentByTag(SMAuthDialogFrag.TAG));
		assertNull(next.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
	}

	/** Authorization for a VPN service as NativeVpnService.delegatedSmxAuthorize runs it (the tunnel is another issue). */
	static SmxAuthorize vpnAuthorize(SmxAuthorize.ChallengeReply reply) {
		SmxAuthorize a = reply == null
				? new SmxAuthorize(AppSettings.getSmxServerType(), SmxAuthorize.RequestCode.AUTH_REQUEST, null, false, "acct", "user", "secret", null, SmxServiceType.VPN_SSL)
				: new SmxAuthorize(AppSettings.getSmxServerType(), SmxAuthorize.RequestCode.AUTH_REQUEST, null, false, "acct", "user", reply, SmxServiceType.VPN_SSL);
		a.doGetVpnAuthorization();
		return a;
	}

	/** The challenge reported as NativeVpnService reports it; the home screen opens the token dialog, whose field gets the answer. */
	String answerChallenge(SmxAuthorize a, String answer) {
		assertEquals(ConnectionStatus.CompletionCode.IN_PROGRESS, a.getCompletionCode());
		State state = a.getSmxChallenge() == SmxAuthorize.ChallengeType.NEW_PIN ? State.VPN_NEW_PIN_CHALLENGE : State.VPN_NEXT_CARD_CODE_CHALLENGE;
		Controller.getInstance().updateVpnConnectionStatus(new ConnectionStatus(ConnectionStatus.CompletionCode.IN_PROGRESS, state, ErrorCode.NO_ERROR, a.getChallengePrompt()));
		DialogFragment d = dialog(home, NewPinCardCodeDialog.TAG + "." + state);
		String prompt = ((TextView) d.getDialog().findViewById(R.id.prompt_login_password)).getText().toString();
		type(d, R.id.login_pwd, answer);
		d.getDialog().findViewById(R.id.positive).performClick();
		AppRun.idle();
		assertNull(home.getFragmentManager().findFragmentByTag(NewPinCardCodeDialog.TAG + "." + state));
		return prompt;
	}

	// The dialog hands its ChallengeReply to NDHomeActivity -> Controller.vpnConnect -> NativeVpnService, which needs the
	// VPN service bound (the tunnel issue); the reply is sent here as NativeVpnService sends it, of the type the dialog picks.
	@Test
	public void nextCardCodeChallengeIsAnsweredInTheTokenDialog() {
		account.challenge = "card";
		assertEquals("Enter the next card code", answerChallenge(vpnAuthorize(null), "123456"));
		SmxAuthorize a = vpnAuthorize(new SmxAuthorize.ChallengeReply(SmxAuthorize.ChallengeType.NEXT_CARD_CODE, "123456"));
		assertEquals(ConnectionStatus.CompletionCode.COMPLETED, a.getCompletionCode());
		assertEquals("123456", smx.lastReply);
		assertEquals("127.0.0.1", SmxAuthorize.getSmxData().mAxl_TunnelServer.get(0).address);
	}

	@Test
	public void newPinChallengeTakesThePinThenThePasscode() {
		account.challenge = "pin";
		assertEquals("Enter a new PIN", answerChallenge(vpnAuthorize(null), "4321"));
		SmxAuthorize a = vpnAuthorize(new SmxAuthorize.ChallengeReply(SmxAuthorize.ChallengeType.NEW_PIN, "4321"));
		assertTrue(answerChallenge(a, "4321").startsWith("PIN Accepted"));
		a = vpnAuthorize(new SmxAuthorize.ChallengeReply(SmxAuthorize.ChallengeType.NEW_PIN_LAST, "4321"));
		assertEquals(ConnectionStatus.CompletionCode.COMPLETED, a.getCompletionCode());
		assertEquals("4321", account.password);
	}
}
