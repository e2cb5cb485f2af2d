/*
 * Turns publish-date strings for the access-point database into Date values so they can be
 * compared. getLocalDBDate reads the stored version string through the app's DBManager. The two
 * server methods download the remote version file, keep its first 19 characters and parse them,
 * falling back to the local date when the download or parse fails. compareDate then orders two
 * such dates. The downloaded text lands in webpubstr, overwritten by each server call, and all
 * methods share the two SimpleDateFormat fields, which are not thread-safe.
 */
package com.att.agnclient.database;

import android.util.Log;

import com.att.agnclient.databases.DBManager;
import com.att.wificlient.AGNCApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class APPubDateCheck {
	public static final String TAG = "AccessPointPubDateCheck";

	/**
	 * Full timestamp layout used for the stored local version and by getServerDBDate; a matching
	 * string is exactly 19 characters long, the same length the server methods cut to.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	/**
	 * Date-only layout; parse reads just the leading yyyy-MM-dd, so the time part of a full
	 * timestamp is ignored and the result is midnight of that day.
	 */
	SimpleDateFormat dfn = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Remote version file URL: a fixed base followed by the ACCESS database's version file name.
	 */
	String downloadVersionPath =  "http://cdn.example/files/apd/"+DBManager.DBLabel.ACCESS.db_version;
	String localVersionPath = DBManager.db_path+DBManager.DBLabel.ACCESS.db_version;
	private String webpubstr = "";
	int isOK = 0;
	
	/**
	 * Returns Date.compareTo: negative when date1 is earlier, positive when later, and 0 when
	 * equal or when either date is null, so a missing date reads as no difference.
	 */
	int compareDate(Date date1, Date date2) {
		if (date1 != null && date2 != null) {
			int isAvailable = date1.compareTo(date2);
			Log.d(TAG, "isAvailable:" + isAvailable);
			return isAvailable;
		}
		return 0;		
	}	
		
	/**
	 * Returns null when the stored version string is null, empty or not in the df layout; the
	 * parse error is only printed.
	 */
	Date getLocalDBDate () {
		Date d1 = null;
		String pubCurrentDate = AGNCApp.getInstance().getDBManager().getVersionFromLocal(DBManager.DBLabel.ACCESS);
        Log.d(TAG, "pubCurrentDate:" + pubCurrentDate);
        if (pubCurrentDate != null && pubCurrentDate.compareTo("") != 0)
			try {
				d1 = df.parse(pubCurrentDate);
                Log.d(TAG, "d1 :" + d1);
			} catch (ParseException e) {
				e.printStackTrace();
			}	
		Log.d(TAG, "getCurrentDbDate" + pubCurrentDate);
		
		return d1;
	}
	
	
	/**
	 * Parses a date-only string with dfn; null input or a parse failure yields null.
	 */
	Date ConvertDate(String date) {
		Date d1 = null;
		if (date != null) {
			try {
				d1 = dfn.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else
			Log.d(TAG, "webpubdate is empty");
		return d1;
	}
	
	Date getServerDBDateOnly() {
		Date d2 = null;
		URL url = null;
		
		// falls back to the local date if the server file can't be read
		d2 = getLocalDBDate ();

        Log.d(TAG, "downloadVersionPath: " + downloadVersionPath);
		if (downloadVersionPath!= null)
		{
			BufferedReader in=null;
			try {
				url = new URL(downloadVersionPath);
				in = new BufferedReader(new InputStreamReader(url.openStream()));
                Log.d(TAG, "downloadVersionPath:" + url);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Lines are appended without separators, so a multi-line file becomes one string.
				while ((line = in.readLine()) != null){
					sb.append(line);
				} 		
				webpubstr = sb.toString();
                Log.d(TAG, "fetchPubDateInVersionFile content: " + webpubstr);
				// Keeps at most the first 19 characters, the length of a yyyy-MM-dd hh:mm:ss
				// stamp; shorter content is used as is.
				if (webpubstr.length() > 19)
					webpubstr = webpubstr.substring(0, 19);								
				// date part only
				try {
					// If parsing fails, d2 stays the local date set above, so a later comparison
					// of the two sees them as equal.
					d2 = dfn.parse(webpubstr);
                    Log.d(TAG, "d2: " + d2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			catch (MalformedURLException e) {
                Log.d(TAG, "MalformedURLException" + e);
			}
			catch (IOException e) {
                Log.d(TAG, "IOException");
			} finally {
				// in stays null when the URL or the connection failed, so only a reader that was
				// opened gets closed.
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
                    Log.d(TAG, "Closing StringBuilder");
				} else
                    Log.d(TAG, "StringBuilder not open");
			}
		}
		return d2;
	}	

	/**
	 * Same download and fallback as getServerDBDateOnly, but parses with df so the time of day is
	 * kept.
	 */
	Date getServerDBDate() {
		Date d2 = null;
		URL url = null;
		
		// get local date
		d2 = getLocalDBDate ();

        Log.d(TAG, "downloadVersionPath: " + downloadVersionPath);
		if (downloadVersionPath!= null)
		{
			BufferedReader in=null;
			try {
				url = new URL(downloadVersionPath);
				in = new BufferedReader(new InputStreamReader(url.openStream()));
                Log.d(TAG, "downloadVersionPath:" + url);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null){
					sb.append(line);
				} 		
				webpubstr = sb.toString();
                Log.d(TAG, "fetchPubDateInVersionFile content: " + webpubstr);
				if (webpubstr.length() > 19)
					webpubstr = webpubstr.substring(0, 19);								
				try {
					// Content without a time part fails this parse and leaves the local date in
					// d2.
					d2 = df.parse(webpubstr);
                    Log.d(TAG, "d2: " + d2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			catch (MalformedURLException e) {
                Log.d(TAG, "MalformedURLException" + e);
			}
			catch (IOException e) {
                Log.d(TAG, "IOException");
			} finally {
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
                    Log.d(TAG, "Closing StringBuilder");
				} else
                    Log.d(TAG, "StringBuilder not open");
			}
		}
		return d2;
	}	

}
