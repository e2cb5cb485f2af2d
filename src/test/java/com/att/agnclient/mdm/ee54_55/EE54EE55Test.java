/*
 * Checks EE54 registration requests and EE55 replies item by item, using Pu to build and read
 * protocol units. parse also stores the ids a reply carries through AppSettings, and the request
 * test relies on that to feed the device id and account id into the requests it builds afterwards.
 */
package com.att.agnclient.mdm.ee54_55;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxPuParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Map;

import standin.Pu;

/** The registration request's items and the rules by which its reply is read. */
@RunWith(RobolectricTestRunner.class)
public class EE54EE55Test {

	private static Map<Integer, byte[]> build(EE54 req) {
		ByteBuffer buf = ByteBuffer.allocate(1024);
		int len = req.buildPU(buf);
		// The header holds the total length at offset 0 and the type at offset 2; the length at
		// offset 4 covers the rest, len - 4 bytes.
		assertEquals(len, buf.getShort(0));
		assertEquals((short) 0xEE54, buf.getShort(2));
		assertEquals(len - 4, buf.getShort(4));
		byte[] pu = new byte[len];
		buf.get(0, pu);
		return Pu.items(Pu.find(Pu.find(pu, 0, len, 0xEE54), 0, len - 4, 0x1000));
	}

	private static EE55 parse(Pu.Out ee55) {
		byte[] reply = new Pu.Out().unit(0xEE55, ee55).bytes();
		EE55 rsp = new EE55();
		new SmxPuParser().ParsePesponsePacket(rsp, ByteBuffer.wrap(reply), reply.length);
		return rsp;
	}

	@Test
	public void registrationCarriesTheIdsAsEbcdicItemsAndPrefersTheSavedAccountId() {
		// Parsing this successful reply saves device id DVC7, which the request below sends as
		// item 2.
		parse(new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0).text(0x04, "DVC7"))); // an earlier registration
		EE54 req = new EE54();
		req.buildReqToRegister("acct.user", "acct", "user", "token-1");
		Map<Integer, byte[]> items = build(req);
		assertEquals(1, Pu.num(items.get(1)));
		assertEquals("DVC7", Pu.text(items.get(2)));
		assertEquals("acct.user", Pu.text(items.get(3)));
		assertEquals("acct", Pu.text(items.get(4)));
		// Item 5 is a single byte, the device type's code.
		assertEquals(AppSettings.getDeviceType().getByteCode(), items.get(5)[0]);
		assertEquals("token-1", Pu.text(items.get(6)));
		assertEquals("ANDROID", Pu.text(items.get(13)));
		assertEquals("acct", Pu.text(items.get(33)));
		assertEquals("user", Pu.text(items.get(34)));

		// an empty SM auth id is made of account and user; the account id a reply saved wins; no token, no item
		parse(new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0).text(0x04, "DVC7")).unit(0x2000, new Pu.Out().text(0x02, "ACC9")));
		req = new EE54();
		req.buildReqToRegister("", "acct", "user", "");
		items = build(req);
		assertEquals("acct.user", Pu.text(items.get(3)));
		assertEquals("ACC9", Pu.text(items.get(4)));
		assertFalse(items.containsKey(6));
	}

	@Test
	public void replySavesTheDeviceAndAccountIdsAndARefusalKeepsItsReturnCode() {
		EE55 ok = parse(new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0).text(0x04, "DVC3").text(0x07, "SVMMD20E"))
				.unit(0x2000, new Pu.Out().text(0x02, "ACC3")));
		assertEquals(EE55.StatusCode.SUCCESSFUL, ok.getParameter((byte) 1));
		assertEquals(EE55.ReasonCode.SVMMD20E, ok.getParameter((byte) 7));
		// The ids are saved as a side effect of parsing, which is how later requests pick them up.
		assertEquals("DVC3", AppSettings.getMDMDeviceId());
		assertEquals("ACC3", AppSettings.getEE552000Id());

		EE55 refused = parse(new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0xFF).item(0x02, (byte) 0x1c)
				.text(0x07, "NOT A CODE")).unit(0x2000, new Pu.Out().text(0x02, "ACC3")));
		assertEquals(EE55.StatusCode.FAILED, refused.getParameter((byte) 1));
		assertEquals(EE55.ReturnCode.MRC_DVC_MAX_IDS_AUTH, refused.getParameter((byte) 2));
		// Reason text that names no known code leaves parameter 7 unset, while status and return
		// code still map.
		assertNull(refused.getParameter((byte) 7));
	}
}
