/*
 * Checks the private static mapping from the tunnel layer's numeric connect return codes to
 * NativeVpnService result codes, and the retry code each result reports. Each row gives an input
 * code, the expected ResultCode and the expected RetryCode. The loop calls the mapper through
 * reflection and compares both values.
 */
package com.att.agnclient.NativeVpn.agnc_sslt_vpn;

import static com.att.agnclient.NativeVpn.NativeVpnService.ResultCode.*;
import static com.att.agnclient.NativeVpn.NativeVpnService.RetryCode.*;
import static org.junit.Assert.assertEquals;

import com.att.agnclient.NativeVpn.NativeVpnService.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The codes the tunnel service and the gateway return, as the adapter maps them for NativeVpnService's loops. */
@RunWith(RobolectricTestRunner.class)
public class AGNC_SSLT_VpnAdapterTest {

	/** Code, result, and what connectVpn does next: stop, try the next adapter/gateway, or the next gateway. */
	@Test
	public void connectCodesMapToResultsAndWhatIsTriedNext() {
		// Two codes can share a result. 6 and 314 both give VPN_INVALID_ACCT_OR_USERID, and 344
		// gives VPN_GENERAL_FAILURE with ADAPTER_RETRY, the same as -1.
		Object[][] table = {
				{ 0, VPN_NO_ERROR, OPERATION_SUCCEEDED }, { -1, VPN_GENERAL_FAILURE, ADAPTER_RETRY },
				{ -2, VPN_ERROR_SSL_SESSION_FAILURE, SERVER_RETRY }, { 1, VPN_CONNECTION_FAILED, ADAPTER_RETRY },
				{ 3, VPN_TUNNEL_NOT_ACTIVE, OPERATION_TERMINATED }, { 4, VPN_ERROR_UNKNOWN_HOST, SERVER_RETRY },
				{ 5, VPN_ERROR_CANT_CONNECT_TO_GW, SERVER_RETRY }, { 6, VPN_INVALID_ACCT_OR_USERID, OPERATION_TERMINATED },
				{ 7, VPN_NO_GATEWAY_SPECIFIED, OPERATION_TERMINATED }, { 301, VPN_SERVER_LOGINS_TEMP_DISABLED, SERVER_RETRY },
				{ 303, VPN_ERROR_MULTIPLE_LOGINS, ADAPTER_RETRY }, { 310, VPN_ERROR_HEARTBEAT_TIMEOUT, OPERATION_TERMINATED },
				{ 311, VPN_INTERNAL_GW_ERROR, SERVER_RETRY }, { 314, VPN_INVALID_ACCT_OR_USERID, OPERATION_TERMINATED },
				{ 315, VPN_ERROR_WRONG_PASSWORD, OPERATION_TERMINATED }, { 316, VPN_USERID_NOT_AUTH_FOR_GW, SERVER_RETRY },
				{ 326, VPN_ERROR_ACCESS_DENIED, ADAPTER_RETRY }, { 339, VPN_ERROR_ADMIN_LOGOFF, OPERATION_TERMINATED },
				{ 343, VPN_ERROR_SESSION_TOKEN_EXP, OPERATION_TERMINATED }, { 345, VPN_ERROR_BAD_SESSION_TOKEN, OPERATION_TERMINATED },
				{ 344, VPN_GENERAL_FAILURE, ADAPTER_RETRY } };
		for (Object[] row : table) {
			// ReflectionHelpers reaches the private method. ClassParameter.from(int.class, ...)
			// selects the int parameter type, because row[0] is held as a boxed Integer.
			ResultCode result = ReflectionHelpers.callStaticMethod(AGNC_SSLT_VpnAdapter.class, "mapConnectRCToInternalResultCode",
					ClassParameter.from(int.class, row[0]));
			// All rows run in one test, which stops at the first mismatch, so the code in the
			// message names the failing row. The retry check uses the returned result, so a wrong
			// result fails before its retry code is looked at.
			assertEquals("code " + row[0], row[1], result);
			assertEquals("code " + row[0], row[2], result.retryCode());
		}
	}
}
