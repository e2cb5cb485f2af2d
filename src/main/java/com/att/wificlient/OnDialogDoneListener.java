package com.att.wificlient;

import com.att.agnclient.userAuthentication.CredentialsObject;

/**
 * Implement this listener in your activity to
 * get the response for the alert dialog fragment
 * and others. null in the message means cancelled.
 * 
 *
 */
public interface OnDialogDoneListener {
	
	/**
	 * Per the comment above, a null message means the dialog was cancelled.
	 */
	public void onDialogDone( String tag, boolean cancelled, CredentialsObject message);
}
