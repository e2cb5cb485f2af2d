package com.att.agnclient.smrs.AAA0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.att.agnclient.smrs.SMRSRecord;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnAuthorization.SmxPuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import standin.CollectorServer;
import standin.Pu;

@RunWith(RobolectricTestRunner.class)
public class AAA0ReqTest {

	/**
	 * The packet SMRSUploader posts: a comm-manager PU that routes an AAA0 request to "account.user", then the
	 * service-manager PU with one item per non-empty record field (text as is, record version and auth protocol
	 * one byte each); the length built covers both PUs. Numbers are written in ASCII digits whatever the device's
	 * language (Arabic here).
	 */
	@Test
	public void recordFieldsBecomeItemsOfAnAaa0RequestRoutedToItsAccount() throws Exception {
		SMRSRecord r = new SMRSRecord();
		r.initialize("");
		r.setAccount("acct");
		r.setUserid("user");
		r.setSsid("attwifi");
		r.setStart_datetime("2026-01-02-03:04:05");
		r.setAuth_protocol((byte) 7);
		Locale.setDefault(Locale.forLanguageTag("ar"));
		byte[] buf = new byte[SmxProtocolUnit.MAX_SVM_PU_LEN];
		int len = new SmxPuBuilder(ByteBuffer.wrap(buf)).BuildAuthRequestPacket(new AAA0Req(r));

		int first = Pu.num(Arrays.copyOfRange(buf, 0, 2));
		assertEquals(len, first + Pu.num(Arrays.copyOfRange(buf, first, first + 2)));
		Map<Integer, byte[]> control = Pu.items(Pu.find(buf, 0, first, 0xEE0A));
		assertEquals("acct.user", Pu.text(control.get(5)));
		assertEquals(0xAAA0, Pu.num(control.get(14)));
		Map<Integer, String> items = CollectorServer.aaa0(Arrays.copyOf(buf, len));
		assertEquals("1 -1 acct user 2026-01-02-03:04:05 UNKNOWN attwifi 7 0",
				String.join(" ", items.get(1), items.get(4), items.get(7), items.get(8), items.get(5), items.get(6), items.get(40), items.get(10), items.get(15)));
		assertFalse(items.containsKey(28)); // the phone number is empty: no item
	}
}
