package com.att.agnclient.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.wificlient.R;

/**
 * AlertDialog asking whether to call a support number.
 */

public class AlertDialogFragment extends DialogFragment
{
	private static final String ALERT_MESSAGE = "alert_message";
	private static final String ALERT_TITLE = "alert_title";
	private static final String OK_ONLY = "ok_only";
	/**
	 * The number and country are kept in static fields, not in the arguments Bundle. The most
	 * recent newInstance call therefore wins for every instance, and the values do not survive
	 * process recreation.
	 */
	private static String mNumber = "";
	private static String mCountry = "";

	public static final String TAG = "AlertDialogFragment";

	/**
	 *
	 * @param alertMessage message shown in the dialog
	 * @param alertTitle title of the dialog
	 * @param okOnly stored in the arguments
	 * @param country country of the number
	 * @param number number passed back when "call" is clicked
	 * @return the new fragment
	 */
	public static AlertDialogFragment newInstance(String alertMessage, String alertTitle, boolean okOnly, String country, String number)
	{
		AlertDialogFragment frag = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString(ALERT_MESSAGE, alertMessage);
		args.putString(ALERT_TITLE, alertTitle);
		args.putBoolean(OK_ONLY, okOnly);

		frag.setArguments(args);

		// Set after setArguments. Whatever newInstance last stored is what the call button passes
		// back.
		mNumber = number;
		mCountry = country;

		return frag;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


		// Missing arguments fall back to an empty message and title rather than null.
		builder.setMessage(getArguments().getString(ALERT_MESSAGE, "").toString()).setTitle(getArguments().getString(ALERT_TITLE, "").toString())
		.setPositiveButton(R.string.button_label_call, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// User clicked call button
				AGNCBaseActivity doll = (AGNCBaseActivity) getActivity();
				doll.onDialogDone(TAG, mNumber);
			}
		})
		.setNegativeButton(R.string.button_label_dont_call, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// User cancelled the dialog
			}
		});
		

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
