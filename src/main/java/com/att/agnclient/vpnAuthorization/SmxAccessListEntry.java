package com.att.agnclient.vpnAuthorization;

import android.util.Log;

import java.math.BigInteger;

public class SmxAccessListEntry {
	public String address;
	public boolean isIpv6;
	public String mask;
	/**
	 * Type HOST(H) or Network(N)
	 */
	public char type;
	/**
	 * 0- Regular Host/Network, 1- Rogue CSP in Default Access List, 
	 * 2- Domain access list which contains rogue entries, 3- Domain access list (no rogue entries), 
	 * 4- Rogue DNS server entry in Default Access List.
	 */
	public int grouptype; // group type
	public byte gwType;
	public String group_name;
	public String group_pw;
	/**
	 * true to enable pfs.
	 */
	public String pfsenabled;

	private boolean mConvertedToCIDR = false;
	private String savedMask = "";
	
	public SmxAccessListEntry() {
		address = "";
		isIpv6 = false;
		mask = "";
		type = 0;
		grouptype = 0;
		gwType = 0;
        group_name = "";
        group_pw = "";
        pfsenabled = "";
	}
	
	public void convertToCIDR() {
		if (!mConvertedToCIDR && mask!=null && mask!="") {
			String temp = mask;
			mask = countBits(mask);
			savedMask = temp;
			mConvertedToCIDR = true;
		}
	}
	
	public String getNetMask() {
		if (mConvertedToCIDR) {
			return savedMask;
		}
		return mask;
	}
	
	/**
	 * Returns "" unless there are exactly four parts. A non-numeric part is logged, and the bits
	 * counted before it are returned.
	 */
	private String countBits(String msk) {
		String arr[] = msk.split("\\.");
		if (arr.length != 4)
			return "";
		int bits = 0;
		try {
			for (int i=0; i<arr.length; i++) 
				bits += BigInteger.valueOf(Integer.parseInt(arr[i])).bitCount();
		} catch (Exception ex) {
			Log.d(getClass().getSimpleName(), ex.toString());
		}
		return bits + "";
	}
}
