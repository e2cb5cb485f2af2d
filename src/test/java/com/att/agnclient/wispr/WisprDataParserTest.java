/*
 * Feeds pages built by HotspotServer's static helpers through WisprDataParser.getWisprFromHtml and
 * checks the fields of the WisprData it returns: a portal redirect, a successful and a rejected
 * login reply, and a logoff reply.
 */
package com.att.agnclient.wispr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HotspotServer;

/** The WISPr data read from the gateway's pages. */
@RunWith(RobolectricTestRunner.class)
public class WisprDataParserTest {

	private static WisprData parse(String page) throws Exception {
		return new WisprDataParser(page).getWisprFromHtml();
	}

	@Test
	public void portalPageGivesTheRedirectOfItsFirstBlock() throws Exception {
		WisprData d = parse(HotspotServer.redirectPage("http://127.0.0.1:8088"));
		// The login URL is built on the base URL passed to redirectPage.
		assertEquals("http://127.0.0.1:8088/wispr/login?res=login&lang=en", d.mLoginURL);
		assertEquals("Loopback hotspot", d.mLocationName);
		assertEquals(100, d.mMessageType);
		assertEquals(0, d.mResponseCode);
		assertEquals("", d.mVersionLow);
		// A page with no WISPr block gives null, not an empty WisprData.
		assertNull(parse("<html><body>No WISPr here</body></html>"));
	}

	@Test
	public void replyAndLogoffPagesGiveTheirCodes() throws Exception {
		WisprData ok = parse(HotspotServer.authReply(50, null, "http://127.0.0.1:8088/wispr/logoff"));
		assertEquals(120, ok.mMessageType);
		assertEquals(50, ok.mResponseCode);
		assertEquals("http://127.0.0.1:8088/wispr/logoff", ok.mLogoffURL);
		// The rejected reply carries its reply message and is built without a logoff URL.
		WisprData rejected = parse(HotspotServer.authReply(100, "RIGAM19E", null));
		assertEquals(100, rejected.mResponseCode);
		assertEquals("RIGAM19E", rejected.mReplyMessage);
		WisprData logoff = parse(HotspotServer.LOGOFF_REPLY);
		assertEquals(130, logoff.mMessageType);
		assertEquals(150, logoff.mResponseCode);
	}
}
