/*
 * Sends request protocol units over HTTP and decodes the replies into response objects. postEE54
 * builds one EE54 packet and walks an address list picked by the configured server type, or a
 * single override address, stopping at the first parsed reply that yields status tag 1. obtainCmd
 * sends a BB54 packet to the MDM entries stored in the database, in sorted order, and on an empty
 * reply retries as the action flag dictates, which can mean disconnecting the VPN or sleeping for
 * minutes. Both build the request once and reuse the same request and reply buffers for every
 * attempt.
 */
package com.att.agnclient.mdm;

import android.util.Log;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.mdm.bb54_55.BB54;
import com.att.agnclient.mdm.bb54_55.BB55;
import com.att.agnclient.mdm.ee54_55.EE55;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxData;
import com.att.agnclient.vpnAuthorization.SmxHTTP;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnAuthorization.SmxPuBuilder;
import com.att.agnclient.vpnAuthorization.SmxPuParser;
import com.att.wificlient.AGNCApp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class SmxMDMUtils {
	// smx server IP addresses
	final String mSmxProdUS21R="203.0.113.21";
	final String mSmxProdUS22R="203.0.113.22";
	final String mSmxProdUS25R="203.0.113.25";
	final String mSmxProdIPv6US23R="[2001:db8:0:23::18]";
	final String mSmxProdIPv6US24R="[2001:db8:0:24::18]";
	final String mSmxProdEmeaIP="203.0.113.176";
	final String mSmxDevIP="203.0.113.201";
	final String mSmxQa4IP="203.0.113.207";
	final String mSmxQa5IP="203.0.113.224";
	final String mSmxQa6Ip="203.0.113.133";
	final String mSmxQa7Ip="203.0.113.173";
	final String mSmxQA4IPv6="[2001:db8:0:302::207]";

	// indexed by the ordinal of the configured smx server type
	private String[][] SmxAddrArr = new String[][] {
		{ mSmxQa4IP,mSmxQa5IP,mSmxQa6Ip,mSmxQa7Ip,mSmxQA4IPv6 },{mSmxDevIP},
		{ mSmxProdUS21R,mSmxProdUS22R,mSmxProdUS25R,mSmxProdIPv6US23R,mSmxProdIPv6US24R },{mSmxProdEmeaIP}};
	/**
	 * Port for the EE54 posts only; obtainCmd posts BB54 to port 443.
	 */
	private int SmxPort = 80;
	public static final String APPLNAME_FOR_IC = "ANDROIDMDMAGENT";
	MDMRsp response;
	MDMReq request;

	public SmxMDMUtils() {
	}

	public MDMRsp postEE54(MDMReq req) throws Exception {
		EE55 ee55Rsp = new EE55();

		// Request and reply buffers are sized once and reused for every address tried.
		ByteBuffer reqPU = ByteBuffer.wrap(new byte[SmxProtocolUnit.MAX_SVM_PU_LEN]);
		ByteBuffer rspPU = ByteBuffer.wrap(new byte[SmxData.SMX_MAX_RESPOSE_BUFFER_LEN]);
		int postLen = 0;

		SmxPuBuilder smxReq = new SmxPuBuilder(reqPU);
		// len is the packet length written by the builder; only bytes 0 to len-1 of the backing
		// array are posted.
		int len = smxReq.BuildAuthRequestPacket(req /*MDMReq*/);
		byte[] reqArr = reqPU.array();

		// A non-empty override replaces the whole list with itself; otherwise the row matches the
		// server type's ordinal, e.g. ordinal 0 yields five addresses tried in order, and an
		// ordinal above 3 has no row.
		for (String currSmxAddress : AppSettings.getSmxAddressOverride().isEmpty() ? SmxAddrArr[AppSettings.getSmxServerType().ordinal()] : new String[]{AppSettings.getSmxAddressOverride()}) {
			SmxHTTP smxPostPacket;
			smxPostPacket = new SmxHTTP(currSmxAddress + "/EE54", SmxPort);
			ByteBuffer myPostBuff = ByteBuffer.wrap(reqArr, 0, len);
			myPostBuff.position(0);
			postLen = smxPostPacket.post(myPostBuff, len, rspPU);
			// A zero-length reply marks FAILED and HOST_UNREACHABLE and the loop moves to the next
			// address; those tags stay set, so a later reply only changes them if the parser
			// writes tags 1 and 2.
			if (0 == postLen) {
				ee55Rsp.setParameter((byte) 1, EE55.StatusCode.FAILED); //failed
				ee55Rsp.setParameter((byte) 2, EE55.ReturnCode.HOST_UNREACHABLE); //failed
			} else {
				SmxPuParser smxRsp = new SmxPuParser();
				// Parsing must start at offset 0 of the reply buffer.
				rspPU.position(0);
				smxRsp.ParsePesponsePacket(ee55Rsp, rspPU, postLen);
				if (null != ee55Rsp.getParameter((byte) 1))
					break;
			}
		}

		// Since any empty reply already sets tag 1, this fallback applies only when every address
		// replied yet no parsed reply carried tag 1.
		if (null == ee55Rsp.getParameter((byte) 1)) {
			ee55Rsp.setParameter((byte) 1, EE55.StatusCode.FAILED); //failed
			ee55Rsp.setParameter((byte) 2, EE55.ReturnCode.CLIENT_INTERNAL_ERROR); //failed
		}

		return (MDMRsp) ee55Rsp;
	}

	public MDMRsp obtainCmd(MDMReq req, BB54.ActionFlag actionFlag) throws Exception {
		BB55 bb55Rsp = new BB55();

		// Sorting needs MDMListEntry to be comparable; an empty list makes get(0) below throw.
		ArrayList<MDMListEntry> mdmList = AGNCApp.getInstance().getDBManager().getMDMEntries();
		if (mdmList.size() > 1) {
			Collections.sort(mdmList);
		}

		// the first entry after sorting is tried first
		int index = 0;
		String SmxAddress = mdmList.get(index).getIPAddr();

		ByteBuffer reqPU = ByteBuffer.wrap(new byte[SmxProtocolUnit.MAX_SVM_PU_LEN]);
		ByteBuffer rspPU = ByteBuffer.wrap(new byte[SmxData.SMX_MAX_RESPOSE_BUFFER_LEN]);
		int postLen = 0;

		SmxPuBuilder smxReq = new SmxPuBuilder(reqPU);
		int len = smxReq.BuildAuthRequestPacket(req /*MDMReq*/);
		// The view's limit is len, so each post reads only the built packet; each rewind before a
		// retry puts the position back at 0 without touching the limit.
		ByteBuffer myPostBuff = ByteBuffer.wrap(reqPU.array(), 0, len);
		myPostBuff.position(0);

		SmxHTTP smxPostPacket = new SmxHTTP(SmxAddress + "/BB54", 443);

		Log.v("SmxMDMUtils", "posting to " + SmxAddress + "/BB54");

		postLen = smxPostPacket.post(myPostBuff, len, rspPU);
		// Retries run only when the first post returned zero bytes and the flag is one of the two
		// handled here; otherwise the result goes straight to parsing.
		if (postLen == 0 && actionFlag == BB54.ActionFlag.FETCH_MDM_COMMAND) {

			if (mdmList.size() > 1) {
				int retry = 0;
				// Up to two rounds over entries 1 onward, with entry 0 not tried again; with three
				// entries that all fail this gives five posts in all.
				while (retry < 2) {
					for (int i = 1; i < mdmList.size(); i++) {
						if (postLen == 0) {
							SmxAddress = mdmList.get(i).getIPAddr();
							Log.v("SmxMDMUtils", "obtainCmd(): retry to fetch mdm command with different mdm IPaddr");
							smxPostPacket = new SmxHTTP(SmxAddress + "/BB54", 443);
							myPostBuff.rewind();
							rspPU.rewind();
							postLen = smxPostPacket.post(myPostBuff, len, rspPU);
							Log.v("SmxMDMUtils", "posting to " + SmxAddress + "/BB54");
						} else {
							break;
						}
					}

					// After a failed round, a connected VPN is disconnected, if the service
					// instance exists, before the next round.
					if (postLen > 0) {
						break;
					} else {
						ConnectionStatus vpnStatus = Controller.getInstance().vpnGetLastStatus(NativeVpnSupport.getBoundService());
						if (vpnStatus.getState() == ConnectionStatus.State.VPN_CONNECTED) {
							//disconnect vpn
							if (NativeVpnService.getInstance() != null) {
								Controller.getInstance().vpnDisconnect(NativeVpnSupport.getBoundService());
								Log.v("SmxMDMUtils", "obtainCmd() : DISCONNECT_VPN..");
								// Waits up to 5 polls of 3 s (15 s) for the state to read
								// disconnected.
								int waitCount = 0;
								while (waitCount < 5 && vpnStatus.getState() != ConnectionStatus.State.VPN_DISCONNECTED) {
									Log.v("SmxMDMUtils", "obtainCmd():vpnStatus:" + vpnStatus.getState() + ", going to sleep for 3s");
									Thread.sleep(3000);
									vpnStatus = Controller.getInstance().vpnGetLastStatus(NativeVpnSupport.getBoundService());
									waitCount++;
								}
							}
						}
					}
					retry++;
				}

			} else {
				//disconnect vpn
				if (NativeVpnService.getInstance() != null) {
					Controller.getInstance().vpnDisconnect(NativeVpnSupport.getBoundService());
					Log.v("SmxMDMUtils", "obtainCmd() : DISCONNECT_VPN");
				}
				// With a single entry, the status is then polled up to five times three seconds
				// apart whether or not a disconnect was issued, and entry 0 gets one more post.
				ConnectionStatus vpnState = Controller.getInstance().vpnGetLastStatus(NativeVpnSupport.getBoundService());
				int count = 0;
				while (count < 5 && vpnState.getState() != ConnectionStatus.State.VPN_DISCONNECTED) {
					Log.v("SmxMDMUtils", "obtainCmd():vpnStatus:" + vpnState.getState() + ", going to sleep for 3s");
					Thread.sleep(3000);
					vpnState = Controller.getInstance().vpnGetLastStatus(NativeVpnSupport.getBoundService());
					count++;
				}

				Log.v("SmxMDMUtils", "obtainCmd(): Retry BB54 request(action flag1).");
				myPostBuff.rewind();
				rspPU.rewind();
				postLen = smxPostPacket.post(myPostBuff, len, rspPU);
				Log.v("SmxMDMUtils", "posting to " + SmxAddress + "/BB54");
			}

			if (postLen > 0) {
				Log.v("SmxMDMUtils", "obtainCmd(): BB55 response received.(ActionFlag 1)");
			}
		} else if (postLen == 0 && actionFlag == BB54.ActionFlag.REPORT_CMD_STATUS) {

			// Entries 1 onward are tried once each, stopping at the first non-empty reply.
			if (mdmList.size() > 1) {
				for (int i = 1; i < mdmList.size(); i++) {
					if (postLen == 0) {
						SmxAddress = mdmList.get(i).getIPAddr();
						Log.v("SmxMDMUtils", "obtainCmd(): retry report cmd status with different mdm IPaddr");
						smxPostPacket = new SmxHTTP(SmxAddress + "/BB54", 443);
						myPostBuff.rewind();
						rspPU.rewind();
						postLen = smxPostPacket.post(myPostBuff, len, rspPU);
						Log.v("SmxMDMUtils", "posting to " + SmxAddress + "/BB54");
					} else {
						break;
					}
				}
			}

			// These retries reuse smxPostPacket, which points at the last address tried, e.g. the
			// last entry when all failed; five failures block this thread for 15 minutes.
			int count = 0;
			while (count < 5 && postLen == 0) {
				Log.v("SmxMDMUtils", "obtainCmd(): going to sleep for three minutes");
				Thread.sleep(3 * 60 * 1000);//mins, sec, milli sec
				Log.v("SmxMDMUtils", "obtainCmd(): Retry BB54 request(report cmd status).");
				myPostBuff.rewind();
				rspPU.rewind();
				postLen = smxPostPacket.post(myPostBuff, len, rspPU);

				if (postLen > 0) {
					Log.v("SmxMDMUtils", "obtainCmd(): BB55 response received.(ActionFlag 2)");
					break;
				}
				count++;
			}
		}

		// Parsing runs whatever the outcome, so after all retries fail the parser gets a length of
		// 0.
		rspPU.position(0);
		SmxPuParser smxRsp = new SmxPuParser();
		smxRsp.ParsePesponsePacket(bb55Rsp, rspPU, postLen);

		return (MDMRsp) bb55Rsp;
	}

	public MDMRsp reportCmd(MDMReq req) {
		return null;
	}
}
