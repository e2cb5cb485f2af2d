/*
 * Shows a non-cancelable alert with a title, a message, an Ok button and, unless the Ok-only flag
 * is set, a Cancel button. The message and title travel in the arguments bundle and are written to
 * the event log as the dialog is made. The Ok-only flag is static, so it reflects the most recent
 * newInstance call.
 */
package com.att.agnclient.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.att.agnclient.logging.EventLog;

public class SupportGenericAlertDialog extends DialogFragment
{
	public static final String TAG = "SupportGenericAlertDialog";
	private static EventLog eLog = EventLog.getInstance();
	private static boolean mOkOnly = false;

	public static SupportGenericAlertDialog newInstance(String msg, String title, boolean okonly)
	{
		SupportGenericAlertDialog fragment = new SupportGenericAlertDialog();

		mOkOnly = okonly;

		Bundle args = new Bundle();
		eLog.writeLn(TAG, true);
		args.putString("alert-message", msg);
		eLog.writeLn("alert-message: " + msg);
		args.putString("alert-title", title);
		eLog.writeLn("alert-title" + title, true);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setStyle(0, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity())
				.setTitle(getArguments().getString("alert-title"))
				.setPositiveButton("Ok", null);

		// Both buttons use null listeners, so either press simply closes the dialog and nothing is
		// reported to the host.
		if (mOkOnly == false)
		{
			alertDialogBuilder.setNegativeButton("Cancel", null);
		}
		
		alertDialogBuilder.setMessage(getArguments().getString("alert-message"));

		return alertDialogBuilder.create();
	}

}
