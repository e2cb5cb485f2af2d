/*
 * Checks BB54 requests and BB55 replies item by item, using Pu to build and take apart protocol
 * units. build serializes a request and returns the items of its 0x1000 sub-unit. parse wraps the
 * given units in a 0xBB55 unit and reads them back through SmxPuParser. The fetch test first
 * parses a successful EE55 reply, so that a device id is saved for the request to carry.
 */
package com.att.agnclient.mdm.bb54_55;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.att.agnclient.mdm.ee54_55.EE55;
import com.att.agnclient.vpnAuthorization.SmxPuParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import standin.Pu;

/** The command request's items (fetch and report) and the rules by which the command reply is read. */
@RunWith(RobolectricTestRunner.class)
public class BB54BB55Test {

	/**
	 * The unit type sits at byte offset 2. The items are those of the 0x1000 sub-unit, searched
	 * within the len - 4 bytes after the 4-byte header.
	 */
	private static Map<Integer, byte[]> build(BB54 req) {
		ByteBuffer buf = ByteBuffer.allocate(1024);
		int len = req.buildPU(buf);
		assertEquals((short) 0xBB54, buf.getShort(2));
		byte[] pu = new byte[len];
		// The absolute bulk get copies len bytes from offset 0 without moving the buffer's
		// position.
		buf.get(0, pu);
		return Pu.items(Pu.find(Pu.find(pu, 0, len, 0xBB54), 0, len - 4, 0x1000));
	}

	private static BB55 parse(Pu.Out bb55) {
		byte[] reply = new Pu.Out().unit(0xBB55, bb55).bytes();
		BB55 rsp = new BB55();
		new SmxPuParser().ParsePesponsePacket(rsp, ByteBuffer.wrap(reply), reply.length);
		return rsp;
	}

	@Test
	public void fetchNamesCommandAndDeviceAndTheReportAddsTypeAndStatus() {
		// The account and user saved here reappear as item 4 joined as acct.user and as item 5
		// alone.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_account", "acct").putString("pref_user", "user").commit();
		// Parsing this reply saves device id DVC1, which the request sends as item 3.
		byte[] registered = new Pu.Out().unit(0xEE55, new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0).text(0x04, "DVC1"))).bytes();
		new SmxPuParser().ParsePesponsePacket(new EE55(), ByteBuffer.wrap(registered), registered.length);
		BB54 req = new BB54();
		req.BuildReqForCommand("cmd-1", BB54.ActionFlag.FETCH_MDM_COMMAND, null, null);
		Map<Integer, byte[]> items = build(req);
		assertEquals(1, Pu.num(items.get(1)));
		assertEquals("cmd-1", Pu.text(items.get(2)));
		assertEquals("DVC1", Pu.text(items.get(3)));
		assertEquals("acct.user", Pu.text(items.get(4)));
		assertEquals("acct", Pu.text(items.get(5)));
		// A fetch has no command type yet; item 7 appears only in the report.
		assertFalse(items.containsKey(7));

		HashMap<Byte, Object> fetched = new HashMap<>();
		fetched.put(BB55.COMMAND_TYPE_LT, BB55.CommandType.CLEAR_PASSCODE);
		// The report sets the action item to 2. It copies CLEAR_PASSCODE's code 2 from the fetched
		// map into item 7 and writes FAILURE as 0xFF in item 8.
		req.BuildReqForCommand("cmd-1", BB54.ActionFlag.REPORT_CMD_STATUS, fetched, BB54.CommStatusCode.FAILURE);
		items = build(req);
		assertEquals(2, Pu.num(items.get(1)));
		assertEquals(2, Pu.num(items.get(7)));
		assertEquals(0xFF, Pu.num(items.get(8)));
	}

	@Test
	public void replyGivesStatusCommandAndPoliciesAndLeavesUnknownCodesUnset() {
		BB55 rsp = parse(new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0).item(0x03, (byte) 5).text(0x04, "cmd-2"))
				.unit(0x2000, new Pu.Out().item(0x09, (byte) 8).item(0x12, (byte) 1, (byte) 0x2C)));
		assertEquals(BB55.StatusCode.SUCCESSFUL, rsp.getParameter((byte) 1));
		assertEquals(BB55.CommandType.DISCONNECT_VPN, rsp.getParameter((byte) 3));
		assertEquals("cmd-2", rsp.getParameter((byte) 4));
		assertEquals(8, rsp.getParameter((byte) 9));
		// The two bytes 0x01 0x2C, read big-endian, give 300.
		assertEquals(300, rsp.getParameter((byte) 0x12));

		rsp = parse(new Pu.Out().unit(0x1000, new Pu.Out().item(0x01, (byte) 0xFF).item(0x02, (byte) 2).item(0x03, (byte) 9)));
		assertEquals(BB55.StatusCode.FAILED, rsp.getParameter((byte) 1));
		assertEquals(BB55.ReturnCode.DEVICE_ID_MISMATCH, rsp.getParameter((byte) 2));
		// Type code 9 matches no command type, so the parameter is left unset without failing the
		// parse; status and return code still map.
		assertNull(rsp.getParameter((byte) 3));
	}
}
