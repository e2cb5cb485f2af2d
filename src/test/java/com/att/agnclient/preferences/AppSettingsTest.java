/*
 * Checks AppSettings' static mappings between access types, the texts stored for them in
 * preferences, and SMX service types. Each test starts from a fresh Robolectric app whose
 * preferences hold no access type.
 */
package com.att.agnclient.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;
import com.att.wificlient.AGNCApp.AccessType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	/** Each access type is stored as the text the settings list shows and read back; an unset or unknown text is DEFAULT. */
	@Test
	public void accessTypeTexts() {
		// Nothing has been stored in this test's app yet, so the type reads as DEFAULT.
		assertFalse(AppSettings.isAccessTypePrefSet());
		assertEquals(AccessType.DEFAULT, AppSettings.getAccessType());
		String[] texts = {"Internet", "Managed VPN-SSL", "Managed VPN-SSL DualAccess", "Managed VPN-IPSec", "Managed VPN-IPSec DualAccess", "Default"};
		AccessType[] types = {AccessType.INTERNET, AccessType.SSLT, AccessType.SSLT_DA, AccessType.IPSEC, AccessType.IPSEC_DA, AccessType.DEFAULT};
		// Each set overwrites the stored text, so each pair is read back right after it is set.
		for (int i = 0; i < types.length; i++) {
			AppSettings.setAccessType(types[i]);
			assertEquals(texts[i], AppSettings.getAccessTypeString());
			assertEquals(types[i], AppSettings.getAccessType());
		}
		// Writing the text straight into pref_access_type bypasses the setter; an unrecognized
		// string reads back as DEFAULT.
		AppSettings.getSharedPreferences().edit().putString("pref_access_type", "Dial-up").commit();
		assertEquals(AccessType.DEFAULT, AppSettings.getAccessType());
	}

	/** Service types map to access types and back; services without an access type count as Internet, DEFAULT asks for the user's default service. */
	@Test
	public void serviceTypeMapping() {
		SmxServiceType[] services = {SmxServiceType.INTERNET, SmxServiceType.VPN_SSL, SmxServiceType.VPN_SSL_DA, SmxServiceType.VPN_IPSEC, SmxServiceType.VPN_IPSEC_DA};
		AccessType[] types = {AccessType.INTERNET, AccessType.SSLT, AccessType.SSLT_DA, AccessType.IPSEC, AccessType.IPSEC_DA};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], AppSettings.returnAccessType(services[i]));
			assertEquals(services[i], AppSettings.returnSmxServiceType(types[i]));
		}
		// These services have no access type of their own and map one way only, to INTERNET.
		assertEquals(AccessType.INTERNET, AppSettings.returnAccessType(SmxServiceType.MBL_DEFAULT_SVC));
		assertEquals(AccessType.INTERNET, AppSettings.returnAccessType(SmxServiceType.DUAL_ACCESS));
		assertEquals(SmxServiceType.MBL_DEFAULT_SVC, AppSettings.returnSmxServiceType(AccessType.DEFAULT));
		// With no default stored for acme.bob the lookup gives MBL_DEFAULT_SVC; storing the enum
		// name VPN_SSL makes it return VPN_SSL.
		assertEquals(SmxServiceType.MBL_DEFAULT_SVC, AppSettings.getUserDefaultServiceEaV6("acme.bob"));
		AppSettings.setUserDefaultServiceEaV6("acme.bob", "VPN_SSL");
		assertEquals(SmxServiceType.VPN_SSL, AppSettings.getUserDefaultServiceEaV6("acme.bob"));
	}
}
