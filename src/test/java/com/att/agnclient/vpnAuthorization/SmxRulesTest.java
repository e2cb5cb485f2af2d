/*
 * Robolectric tests against a local SmxServer opened on port 0, with the actual port read back
 * through port(). setUp overrides answer so a test can substitute a fixed reply, and extra so a
 * test can append items to the normal reply. It also clears the session and points
 * pref_smx_address at the server. authorize runs one authorization to completion. Tests then check
 * getLastError, getCompletionCode, what the server recorded, or what SmxAuthorize.getSmxData
 * holds.
 */
package com.att.agnclient.vpnAuthorization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.att.agnclient.home.ConnectionStatus.CompletionCode;
import com.att.agnclient.home.ConnectionStatus.ErrorCode;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;
import com.att.wificlient.AGNCApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Pu;
import standin.SmxServer;

/** Rules the sign-in rests on: how the service manager's status and return codes map to errors, and the EBCDIC text both ends read. */
@RunWith(RobolectricTestRunner.class)
public class SmxRulesTest {
	/**
	 * JUnit builds a new instance for each test, so reply and more start as null every time.
	 */
	SmxServer smx;
	byte[] reply; // a fixed reply, or null for the stand-in's own answer
	Pu.Out more; // items the stand-in adds to its own answer's data

	@Before
	public void setUp() throws Exception {
		smx = new SmxServer(0) {
			@Override
			public synchronized byte[] answer(byte[] req) {
				// super.answer always runs, so the server still processes the request; a set reply
				// only replaces what is returned.
				byte[] own = super.answer(req);
				return reply == null ? own : reply;
			}

			@Override
			protected void extra(String user, Pu.Out data) {
				if (more != null) data.raw(more.bytes());
			}
		};
		// Clears any session left from an earlier test, so every authorization starts without one.
		AppSettings.setSessionInfo(null);
		// commit writes synchronously, so the address is in place before authorize reads it.
		AppSettings.getSharedPreferences().edit().putString("pref_smx_address", "127.0.0.1:" + smx.port()).commit();
	}

	@After
	public void tearDown() {
		smx.stop();
	}

	/** As NativeVpnService authorizes a VPN service. */
	static SmxAuthorize authorize(String password, String newPassword) {
		SmxAuthorize a = new SmxAuthorize(SmxAuthorize.SmxServerType.PROD_US_SMX, SmxAuthorize.RequestCode.AUTH_REQUEST, null, false,
				"acct", "user", password, newPassword, SmxServiceType.VPN_SSL);
		// The result is read from a after this call returns.
		a.doGetVpnAuthorization();
		return a;
	}

	/** Authorization answered with this status and return code. */
	SmxAuthorize answered(int status, int returnCode) {
		// Unit 0x0010 carries item 0x01 for status and 0x02 for return code. answered(0xFF, 0x08)
		// should give AUTH_CREDENTIALS_PWD_INVALID.
		reply = new Pu.Out().unit(0x0010, new Pu.Out().item(0x01, (byte) status).item(0x02, (byte) returnCode)).bytes();
		return authorize("secret", null);
	}

	@Test
	public void statusAndReturnCodesMapToErrors() {
		Object[][] cases = { { 0xFF, 0x04, ErrorCode.AUTH_CREDENTIALS_INVALID }, { 0xFF, 0x28, ErrorCode.AUTH_CREDENTIALS_INVALID },
				{ 0xFF, 0x08, ErrorCode.AUTH_CREDENTIALS_PWD_INVALID }, { 0xFF, 0x18, ErrorCode.AUTH_USER_ID_REVOKED },
				{ 0xFF, 0x1C, ErrorCode.AUTH_USER_ID_REVOKED }, { 0xFF, 0x0C, ErrorCode.AUTH_PASSWORD_EXPIRED },
				{ 0xFF, 0x5D, ErrorCode.AUTH_SESSION_TOKEN_ERROR }, { 0xFF, 0x71, ErrorCode.AUTH_SESSION_TOKEN_ERROR },
				{ 0xFF, 0x0D, ErrorCode.AUTH_CLIENT_INTERNAL_ERROR }, { 0xFF, 0x21, ErrorCode.AUTH_COMMUNICATION_ERROR },
				{ 0xFF, 0x19, ErrorCode.AUTH_USER_NOT_AUTHORIZED_VPN }, { 0xFF, 0x57, ErrorCode.AUTH_SERVICE_MANAGER_INTERNAL_ERROR },
				{ 0xFF, 0xFF, ErrorCode.AUTH_SERVICE_MANAGER_INTERNAL_ERROR }, { 0xFF, 0x33, ErrorCode.AUTH_GENERAL_AUTHORIZATION_FAILURE },
				{ 0x80, 0x00, ErrorCode.AUTH_UNABLE_TO_PARSE_RESPONSE }, { 0x01, 0x00, ErrorCode.AUTH_UNKNOWN_SERVICE_MANAGER_STATUS },
				{ 0x00, 0x00, ErrorCode.AUTH_NO_VALID_TUNNEL_SERVERS } }; // success for a VPN service without a tunnel server
		// Each case is a new authorization against a new fixed reply.
		for (Object[] c : cases) {
			SmxAuthorize a = answered((int) c[0], (int) c[1]);
			// The failure message names the case, for example "FF/08".
			assertEquals(String.format("%02X/%02X", c[0], c[1]), c[2], a.getLastError());
			assertEquals(CompletionCode.FAILED, a.getCompletionCode());
		}
		// 19 names the service refused: the VPN one above (this device runs VPN), the Internet one with that access type
		AppSettings.setAccessType(AGNCApp.AccessType.INTERNET);
		assertEquals(ErrorCode.AUTH_USER_NOT_AUTHORIZED_INT, answered(0xFF, 0x19).getLastError());
	}

	@Test
	public void textTravelsInEbcdicBothWays() {
		StringBuilder ascii = new StringBuilder();
		// The 95 printable ASCII characters, space to tilde.
		for (char ch = ' '; ch <= '~'; ch++) ascii.append(ch);
		// password is taken before reverse() changes ascii in place, so the two strings are
		// opposite orders of the same characters.
		String password = ascii.toString(), newPassword = ascii.reverse().toString();
		byte[] ebc = new byte[password.length()], back = new byte[password.length()];
		SmxUtils.copy_asc2ebc(ebc, password.getBytes(), ebc.length);
		assertArrayEquals(password.getBytes(Pu.EBCDIC), ebc);
		SmxUtils.copy_ebc2asc(back, ebc, ebc.length);
		assertEquals(password, new String(back));

		// The account and user arrive at the server joined as acct.user.
		smx.add("acct.user", password);
		assertEquals(CompletionCode.COMPLETED, authorize(password, newPassword).getCompletionCode());
		assertEquals("acct.user", smx.lastUser);
		assertEquals(password, smx.lastPassword);
		assertEquals(newPassword, smx.lastNewPassword);
		// The tunnel server and domain come from the server's normal reply.
		assertEquals("127.0.0.1", SmxAuthorize.getSmxData().mAxl_TunnelServer.get(0).address);
		assertEquals("CORP.EXAMPLE", SmxAuthorize.getSmxData().mAxl_Domain_Name);
	}

	/** A tunnel filter may come without its subnet mask: the sign-in goes on and keeps the filter. */
	@Test
	public void tunnelFilterWithoutAMaskIsKept() {
		smx.add("acct.user", "secret");
		// Unit 0xFF92 carries the address in item 0x02 and item 0x08, with no mask item.
		more = new Pu.Out().unit(0xFF92, new Pu.Out().text(0x02, "10.1.0.0").text(0x08, "F"));
		assertEquals(CompletionCode.COMPLETED, authorize("secret", null).getCompletionCode());
		assertEquals("10.1.0.0", SmxAuthorize.getSmxData().mAxl_TunnelFilter.get(0).address);
	}
}
