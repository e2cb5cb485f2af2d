package com.att.agnclient.userAuthentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.att.wificlient.AGNCApp;

/**
 * Helper class to store persisted credentials
 */

public class CredentialsObject {

	/**
	 * This is the plain account used for credentialing. It is persisted in the SharedPreferences under the key "pref_account"
	 */
	private String mAcct = null;
	
	/**
	 * This is the plain user id used for credentialing. It is persisted in the SharedPreferences under the key "pref_user"
	 */
	private String mUserId = null;
	
	/**
	 * This is the password used for credentialing
	 */
	private String mPassword = null;
	
	/**
	 * Denotes whether credentials are saved in the SharedPreferences
	 */
	private boolean mPersisted = false;
	
	/**
	 * Set only by the account, user id and access type constructor; null for the other
	 * constructors.
	 */
	private AGNCApp.AccessType mAccessType = null;
	
	/**
	 * True constructor. Requires valid context to retrieve the SharedPreferences.
	 * 
	 * @param acct
	 * @param uid
	 * @param pwd
	 * @param ctx
	 */
	public CredentialsObject(String acct, String uid, String pwd, Context ctx) {
		setAccount(acct);
		setUserId(uid);
		setPassword(pwd);
		
		// Writes account and user id to the preferences when they differ from the stored ones, so
		// building this object can change saved settings and show a toast.
		verifyCredentailPersistance(ctx);
	}
	
	/**
	 * Alt constructor used for login dialog where credentialing is to be 
	 * validated and password is given thru dialog
	 * 
	 * @param acct
	 * @param uid
	 * @param pwd
	 */
	public CredentialsObject(String acct, String uid, String pwd) {
		setAccount(acct);
		setUserId(uid);
		setPassword(pwd);	
		// The password given here is not checked against storage, so the object counts as not
		// persisted.
		mPersisted = false;
	}
	
	/**
	 * Empty constructor
	 */
	public CredentialsObject() {
		
	}
	
	public CredentialsObject(String acct, String uid, AGNCApp.AccessType accessType) {
		this.setAccessType(accessType);
		this.setAccount(acct);
		this.setUserId(uid);
		mPersisted = false;
	}
	
	/**
	 * Retrieve the SharedPreferences and verify that the credentials 
	 * are consistent. If not then write the credentials to the SharedPreferences.
	 * 
	 * @param ctx
	 * @return boolean
	 */
	public boolean verifyCredentailPersistance(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		String userName = sharedPref.getString("pref_user", "");
		String accountName = sharedPref.getString("pref_account", "");
		
		if(userName.equals(getUserId()) && accountName.equals(getAccount())) {
			mPersisted = true;
		} else {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_user", getUserId());
			// Committing twice writes user and account in separate synchronous steps.
			editor.commit();
			editor.putString("pref_account", getAccount());
			editor.commit();
			
			Toast.makeText(ctx, "Credentials saved.", Toast.LENGTH_LONG).show();
			
			mPersisted = true;
		}
		return mPersisted;
	}

	public String getAccount() {
		return mAcct;
	}

	public void setAccount(String acct) {
		mAcct = acct;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String uid) {
		mUserId = uid;
	}
	
	/**
	 * Builds the "account.user" key used elsewhere for stored passwords; for " a1 " and "u2 " it
	 * gives "a1.u2". Returns null if either part is missing.
	 */
	public String getAccountDotUserId() {
		if (null == mAcct || null == mUserId)
			return null;
		else
			return(mAcct.trim() + "." + mUserId.trim());
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String pwd) {
		mPassword = pwd;
	}

	public boolean isPersisted() {
		return mPersisted;
	}

	public AGNCApp.AccessType getAccessType() {
		return mAccessType;
	}

	public void setAccessType(AGNCApp.AccessType accessType) {
		this.mAccessType = accessType;
	}
}
