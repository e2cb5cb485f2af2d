/*
 * Builds a non-cancelable alert with a title and message, and reports an Ok press to the host
 * activity under this class's tag. newInstance puts the text in the arguments bundle. The Ok-only
 * choice goes into a static flag shared by every instance, so the latest newInstance call decides
 * the buttons of any dialog built afterwards. onAttach only checks whether the host implements the
 * listener interface and logs when it does not. onClick casts the host straight to the base
 * activity type.
 */
package com.att.agnclient.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.logging.EventLog;

public class SupportAlertDialog extends DialogFragment implements
		DialogInterface.OnClickListener
{
	public static final String TAG = "SupportAlertDialog";
	private static EventLog eLog = EventLog.getInstance();
	private static boolean mOKOnly = false;
	private String callersTag = "";

	public static SupportAlertDialog newInstance(String msg, String title, boolean okbuttononly)
	{
		SupportAlertDialog fragment = new SupportAlertDialog();
		Bundle args = new Bundle();
		eLog.writeLn(TAG, true);
		args.putString("alert-message", msg);
		args.putString("alert-title", title);

		fragment.setArguments(args);
		// The flag is static, so this also changes the buttons of earlier instances whose dialog
		// has not been built yet.
		mOKOnly = okbuttononly;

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
				getActivity()).setTitle(getArguments().getString("alert-title")).setMessage(getArguments().getString("alert-message"));
		
		// Both branches install this class as the Ok listener. Only the two-button form adds
		// Cancel, whose null listener just closes the dialog.
		if (mOKOnly == false)
		{
			alertDialogBuilder.setPositiveButton("Ok", this);
			alertDialogBuilder.setNegativeButton("Cancel", null);
		}
		else
		{
			alertDialogBuilder.setPositiveButton("Ok", this);
		}
		
		return alertDialogBuilder.create();
	}

	// Logs a warning if the host activity does not implement SupportOnDialogDoneListener.
	@Override
	public void onAttach(Activity activity)
	{
		try
		{
			// The cast result is not used; the assignment is there so that a host lacking the
			// interface throws ClassCastException.
			@SuppressWarnings("unused")
			SupportOnDialogDoneListener listener = (SupportOnDialogDoneListener) activity;
		} catch (ClassCastException e)
		{
			Log.e(TAG, "activity is not listening...");
			eLog.writeLn(TAG + "." + getActivity().getLocalClassName()
					+ " is not implementing SupportOnDialogDoneListener", true);
		}

		super.onAttach(activity);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		((AGNCBaseActivity) getActivity()).onDialogDone(TAG, "alert-dismissed");
	}

    public String getCallersTag() {
        return callersTag;
    }

    public void setCallersTag(String callersTag) {
        this.callersTag = callersTag;
    }
}
