/*
 * Helpers for SMRS settings: one reorders a server address list and stores it in AppSettings, and
 * the other maps a service type code to its numeric text form. Both are static and keep no
 * instance state.
 */
package com.att.agnclient.smrs;

import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class SMRSUtilities {
    private static final String TAG = "SMRS_UTILITIES";
	static EventLog eLog = EventLog.getInstance();
	
	public SMRSUtilities() {

	}

	/**
	 * The input is entries separated by ';', each a sort key followed by values separated by ','.
	 * Keys are sorted as strings and their values joined with commas, e.g. "2,hostB;1,hostA"
	 * becomes "hostA,hostB", and "10" sorts before "2". Values of entries whose key is a single
	 * space go last, sorted among themselves. Null or empty input stores an empty list.
	 */
	public static void SortSMRSAddressList(String unsortedAddList) {
	    Log.d(TAG, "SortSMRSAddressList: UNSORTED SMRS Address List = " + unsortedAddList);
		try {
		    StringBuilder sb = new StringBuilder();
		    HashMap<String, String> map = new HashMap<String, String>();
		    ArrayList<String> list = new ArrayList<String>();
		    ArrayList<String> errlist = new ArrayList<String>();
		    
		    if (unsortedAddList != null && unsortedAddList.length() > 0) {
		    	StringTokenizer addressList = new StringTokenizer(unsortedAddList, ";");
		    	while (addressList.hasMoreElements()) {
			    	StringTokenizer addressTokens = new StringTokenizer((String)addressList.nextElement(), ",");
			    	int ndx = 0;
			        boolean errdFlg = false;
			        String key = "";
				    while (addressTokens.hasMoreElements()) {
				        if (ndx == 0) {
				            key = (String)addressTokens.nextElement();
				            if (key.isEmpty() || key.equals((Object)" ")) {
				                errdFlg = true;
				            } else {
				                list.add(key);
				            }
				        } else {
				            String value = (String)addressTokens.nextElement();
				            if (errdFlg == true) {
				                // don't add to map; we'll add to end of sorted smrs address list 
				                errlist.add(value);
				            } else {
				                // With more than one value after a key, each put overwrites the
				                // previous one, so only the final value is kept; a key repeated
				                // across entries is listed twice, and its last value is written
				                // twice.
				                map.put(key, value);
				            }
				        }
				        ndx++;
		            }
			    }
		    }
		    
		    if (list.size() > 0) {
				Collections.sort(list);
				
				Iterator it = list.iterator();
				while (it.hasNext()) {
				   
				    String key = (String)it.next();
				    if (sb.length() > 0) {
				        sb.append(",");
				    }
				    sb.append(map.get(key));
				}
		    }
		    
		    if (errlist.size() > 0) {
		        Collections.sort(errlist);
		        Iterator it = errlist.iterator();
                while (it.hasNext()) {
                    String value = (String)it.next();
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(value);
                }
		    }
			
		    String sortedAddList = sb.toString();
			AppSettings.setSMRSAddressList(sortedAddList);
			
			eLog.writeLn(TAG, "SortSMRSAddressList: Sorted SMRS Address List = " + sortedAddList, false);
			Log.d(TAG, "SortSMRSAddressList: Sorted SMRS Address List = " + sortedAddList);
		} catch (Exception e) {
			// A failure before the store near the end leaves the saved list as it was.
			eLog.writeLn(TAG, "SortSMRSAddressList: Unable to sort the SMRS Address List.", true);
		}
	}
	
	/**
	 * Uses a case-insensitive exact match on a known service code; null, empty or unknown codes
	 * give "0". Matching is by equality, so "vi" and "vida" do not collide.
	 */
	public static String getServiceTypeInDecimalFormat(String type) {
		String serviceType = "0";
		if ( (type != null) && !type.isEmpty()){
			if (type.equalsIgnoreCase("vida") ) {
				serviceType = "18";
			}
			else if (type.equalsIgnoreCase("vi") ) {
				serviceType = "16";
			}
			else if (type.equalsIgnoreCase("da") ) {
				serviceType = "09";
			}
			else if (type.equalsIgnoreCase("vs") ) {
				serviceType = "20";
			}
			else if (type.equalsIgnoreCase("vsda") ) {
				serviceType = "21";
			}
			else if (type.equalsIgnoreCase("i") ) {
				serviceType = "06";
			}
		}
		return serviceType;
	}
 }
