package com.att.agnclient.support;

/**
 * Host activities implement this to receive the result of the support dialogs, identified by the
 * dialog tag.
 */
public interface SupportOnDialogDoneListener 
{
	/**
	 * this is called by any dialog when done
	 */
	public void onDialogDone(String tag, String cancelled, String message);
	
    /**
     * this is called by any dialog when done
     */
    public void onDialogDone(String tag, boolean cancelled, String message);
}
