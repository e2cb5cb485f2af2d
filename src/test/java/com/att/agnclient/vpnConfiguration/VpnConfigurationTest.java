/*
 * Checks the per-gateway configuration VpnConfiguration.create builds from one SmxData for
 * tunnel-server index 0 and then index 1. The SmxData holds an IPv4 and an IPv6 server, a DNS of
 * each family, a session token and one tunnel route of each family. The adapter is a reflection
 * proxy, so no native VPN code runs. The assertions cover the gateway type name, the DNS picked by
 * the server's family, the raw token and the merged route list.
 */
package com.att.agnclient.vpnConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.vpnAuthorization.SmxAccessListEntry;
import com.att.agnclient.vpnAuthorization.SmxAuthorize.SmxServerType;
import com.att.agnclient.vpnAuthorization.SmxData;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** The per-gateway configuration NativeVpnService builds for each tunnel server it tries. */
@RunWith(RobolectricTestRunner.class)
public class VpnConfigurationTest {

	/**
	 * Every entry built here has gwType 20; servers pass a null mask, routes a prefix length as
	 * the mask string.
	 */
	private static SmxAccessListEntry entry(String address, String mask, boolean ipv6) {
		SmxAccessListEntry e = new SmxAccessListEntry();
		e.address = address;
		e.mask = mask;
		e.isIpv6 = ipv6;
		e.gwType = 20;
		return e;
	}

	/** DNS of the gateway's address family, the session token, and the tunnel routes (IPv4 then IPv6) for every gateway tried. */
	@Test
	public void eachGatewayGetsItsFamilysDnsTheTokenAndTheSameRoutes() {
		// The proxy answers every adapter call with SSLT_VPN, whatever the method and arguments.
		INativeVpnAdapter adapter = (INativeVpnAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { INativeVpnAdapter.class }, (p, m, a) -> INativeVpnAdapter.VpnProvider.SSLT_VPN);
		SmxData smx = new SmxData();
		// Server 0 is IPv4 and server 1 IPv6, so index 0 expects the IPv4 DNS and index 1 the IPv6
		// DNS.
		smx.mAxl_TunnelServer.add(entry("192.0.2.10", null, false));
		smx.mAxl_TunnelServer.add(entry("2001:db8::10", null, true));
		smx.mAxl_PrimaryDNS = "10.0.0.53";
		smx.mAxl_PrimaryDNS_Ipv6 = "fd00::53";
		smx.mAxl_SessionToken = "TOKEN".getBytes();
		// The length is set separately from the bytes and matches the 5 bytes of "TOKEN".
		smx.mAxl_SessionTokenLength = 5;
		smx.mAxl_TunnelFilter.add(entry("10.1.0.0", "16", false));
		smx.mAxl_TunnelFilter_Ipv6.add(entry("fd00:1::", "48", true));

		VpnConfiguration first = VpnConfiguration.getInstance().create(adapter, smx, 0, SmxServerType.PROD_US_SMX, SmxServiceType.VPN_SSL);
		VpnConfiguration next = VpnConfiguration.getInstance().create(adapter, smx, 1, SmxServerType.PROD_US_SMX, SmxServiceType.VPN_SSL);

		assertEquals("VIG", first.mGatewayTypeName);
		assertEquals("10.0.0.53", first.mDNSServerIPAddress);
		assertEquals("fd00::53", next.mDNSServerIPAddress);
		assertArrayEquals("TOKEN".getBytes(), next.mRawSessionToken);
		// Both configurations hold the same two routes: the IPv4 filter first, then the IPv6 one.
		for (VpnConfiguration c : new VpnConfiguration[] { first, next }) {
			assertEquals(2, c.getmAxl_TunnelFilter().length);
			assertEquals("10.1.0.0", c.getmAxl_TunnelFilter()[0].address);
			assertTrue(c.getmAxl_TunnelFilter()[1].isIpv6);
		}
	}
}
