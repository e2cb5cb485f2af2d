/*
 * Builds one record of each type, Wi-Fi connect and disconnect and VPN connect and disconnect, all
 * sharing one id. It checks the CSV line each record writes by splitting it with
 * CollectorServer.csv and reading columns by index.
 */
package com.att.agnclient.focus;

import static org.junit.Assert.assertEquals;

import com.att.agnclient.focus.WifiFocusRecord.RecordType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class FocusCsvTest {

	/** One line per record, its type first, then the fields at fixed columns; a quoted field keeps its commas (the OS). */
	@Test
	public void eachRecordIsOneLineOfItsTypeAndFieldsAtFixedColumns() {
		WifiFocusRecord wcon = new WifiFocusRecord(RecordType.WIFICON);
		// Initialising with an empty string returns the id that the other records are given, and
		// that id appears in each of their lines.
		String id = wcon.initialize("");
		wcon.Account = "acct";
		wcon.UserId = "user";
		wcon.SSID = "AT&T Wi-Fi";
		wcon.StartDate = "2026-01-02";
		WifiFocusRecord wdis = new WifiFocusRecord(RecordType.WIFIDIS);
		wdis.initialize(id);
		wdis.EndDate = "2026-01-03";
		wdis.Duration = 300;
		VpnFocusRecord vcon = new VpnFocusRecord(RecordType.VPNCON);
		vcon.initialize(id);
		vcon.Account = "acct";
		vcon.TunnelServer = "192.0.2.9";
		vcon.ReasonCode = "0";
		VpnFocusRecord vdis = new VpnFocusRecord(RecordType.VPNDIS);
		vdis.initialize(id);
		vdis.EndDate = "2026-01-03";

		List<String> c = CollectorServer.csv(wcon.toCsv());
		// A WIFICON line splits into 42 fields and a VPNCON line into 53; a quoted field with
		// commas must count as one field for these sizes to hold.
		assertEquals(42, c.size());
		// The SSID is written at column 26 in a short lowercase form, not as it was assigned.
		assertEquals(List.of("WIFICON", "2026-01-02", id, "acct", "user", "attwifi"), List.of(c.get(0), c.get(4), c.get(9), c.get(16), c.get(17), c.get(26)));
		// Fields left unset on a disconnect record come out as empty strings, -1 or 0 at fixed
		// positions, and Duration 300 comes out as the text 300.
		assertEquals(List.of("WIFIDIS", "1", id, "2026-01-03", "", "-1", "300", "0", "0", "0", ""), CollectorServer.csv(wdis.toCsv()));
		c = CollectorServer.csv(vcon.toCsv());
		assertEquals(53, c.size());
		assertEquals(List.of("VPNCON", id, "acct", "0", "192.0.2.9"), List.of(c.get(0), c.get(1), c.get(5), c.get(13), c.get(15)));
		assertEquals(List.of("VPNDIS", id, "2026-01-03", "", "0", "", "7", "0", "0", "0", "0"), CollectorServer.csv(vdis.toCsv()));
	}
}
