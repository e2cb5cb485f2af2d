package com.att.wificlient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.att.agnclient.logging.EventLog;

/**
 * Creates an AlertDialog Fragment with an "ok" button. Attached activities
 * are expected to implement OnDialogDoneListener.
 *
 */
public class AlertDialogFragment extends DialogFragment 
		implements DialogInterface.OnClickListener {
	
	public static final String TAG = "AlertDialogFragment";
	
	private static final String ALERT_MESSAGE = "alert_message";
	private static final String ALERT_TITLE = "alert_title";
	private static final String OK_ONLY = "ok_only";
	private static EventLog eLog = EventLog.getInstance();

    /*
     * NOTES ON FRAGMENTS:
     * -Do not use constructors with parameters, since
     * 	fragments may be recycled by the framework.
     * 	Instead use a method that creates a new instance
     * 	with the needed parameters such as this example 
     * 	method:
     */
    
    /**
     * This is the way you will create the Notice fragment.
     * Don't overload the constructor with parameters!
     * 
     * @param text
     * @param title
     * @param okOnly	Set true for dialog with only "ok" button
     * @return
     */
	public static AlertDialogFragment newInstance(String text, String title, boolean okOnly) {
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(ALERT_MESSAGE, text);
		args.putString(ALERT_TITLE, title);
		args.putBoolean(OK_ONLY, okOnly);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog alertDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the dialog can only be closed with the OK button.
		builder.setCancelable(false);
		// getString with a default returns "" only when the key is absent; a null stored by
		// newInstance is still returned as null.
		builder.setMessage(getArguments().getString(ALERT_MESSAGE, "").toString());
		builder.setTitle(getArguments().getString(ALERT_TITLE, "").toString());
		builder.setPositiveButton(R.string.button_label_ok, this);
		alertDialog = builder.create();

		return alertDialog;
	}

	/*
	 * If the attached activity
	 * doesn't implement the needed listener interface 
	 * we log an error.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		OnDialogDoneListener dialoglistener;
		try {
			// The cast only checks that the activity implements the listener; the result is not
			// kept.
			dialoglistener = (OnDialogDoneListener) activity;
		}
		catch (ClassCastException e) {
			Log.e(TAG, "activity is not listening...");
			// The failure is only logged, so an activity without the listener can still host the
			// dialog.
			eLog.writeLn("AlertDialogFragment."+getActivity().getLocalClassName()+" is not implementing "+ "OnDialogDoneListener",true);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clicking OK throws ClassCastException if the activity does not implement the listener;
		// no callback is invoked.
		OnDialogDoneListener dialoglistener = (OnDialogDoneListener) getActivity();
	}
}
