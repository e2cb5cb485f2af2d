/*
 * Checks how WISPr failures reach the user. ResultCode entries and Messages.translateReplyMessage
 * are compared against the app's string resources. Real SmartClient logins run against a
 * HotspotServer, whose probe URL is set before each test. login() turns either outcome into one
 * string, so one assertion compares both the result code's name and the user message.
 */
package com.att.agnclient.wispr;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.wispr.WisprException.ResultCode;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HotspotServer;

/** Result codes and gateway replies in the words the user gets. */
@RunWith(RobolectricTestRunner.class)
public class WisprExceptionTest {
	private HotspotServer gateway;

	@Before
	public void setUp() throws Exception {
		gateway = new HotspotServer(0);
		PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance()).edit()
				.putString("pref_probe_url", gateway.base() + "/agnc/probe.html").commit();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	private static String text(int id) {
		return AGNCApp.getInstance().getString(id);
	}

	@Test
	public void resultCodesAndReplyMessagesHaveTheirTexts() {
		// LOGIN_REJECTED carries both a user text and the numeric code 859 used in usage records;
		// NO_ERROR has an empty message.
		assertEquals(text(R.string.err_hotspot_login_rejected), ResultCode.LOGIN_REJECTED.errorMessage());
		assertEquals(859, ResultCode.LOGIN_REJECTED.getFocusResultCode());
		assertEquals("", ResultCode.NO_ERROR.errorMessage());
		// The code RIGAM19E and the plain word rejected map to the same text, while an unknown
		// reply such as Welcome is returned unchanged.
		assertEquals(text(R.string.msg_RIGAM19E), Messages.translateReplyMessage("RIGAM19E"));
		assertEquals(text(R.string.msg_RIGAM19E), Messages.translateReplyMessage("rejected"));
		assertEquals("Welcome", Messages.translateReplyMessage("Welcome"));
	}

	/** A hotspot login of acct.user at the gateway; the result code and message it fails with. */
	private static String login(String user) {
		AccessPoint ap = new AccessPoint(HotspotProtocol.WISPR, "ATT/%ACCOUNT%.%USERID%");
		ap.setCategory(hotspotCategory.Att);
		ap.setSSID("attwifi");
		try {
			return "logged in: " + new SmartClient(ap, "acct", user, "dummyPassword", "6", "a.net").doWisprLogin();
		} catch (WisprException e) {
			// The result code prints by its enum name, which is what the expected strings begin
			// with.
			return e.getResultCode() + ": " + e.getMessage();
		}
	}

	@Test
	public void gatewayReplyCodesBecomeResultCodes() {
		// Accounts are keyed as account.user. Reply code 102 maps to RADIUS_SERVER_TIMEOUT, and a
		// user with no entry, such as nobody, is rejected with the RIGAM19E text.
		gateway.accounts.put("acct.busy", 102);
		assertEquals("RADIUS_SERVER_TIMEOUT: " + text(R.string.err_radius_server_error), login("busy"));
		assertEquals("LOGIN_REJECTED: " + text(R.string.msg_RIGAM19E), login("nobody"));
	}
}
