/*
 * Shows an alert whose title and message come from the arguments set in newInstance; OK opens the
 * hotspot regions screen and Later just dismisses.
 */
package com.att.agnclient.database;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.att.wificlient.R;

public class AskInstallRegionAlertDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static String TAG = "AskInstallRegionAlertDialog";
    /**
     * Static, so each newInstance call overwrites it for every instance of the dialog.
     */
    private static boolean mOKOnly = false;
	
	/**
	 * Title and message travel in the arguments bundle, which Android restores when it recreates
	 * the fragment.
	 */
	public static AskInstallRegionAlertDialog  newInstance(String alertMessage, String alertTitle, boolean type) {
		AskInstallRegionAlertDialog  f = new AskInstallRegionAlertDialog ();
		Bundle args = new Bundle();
		args.putString("alert-message", alertMessage);
		args.putString("alert-title", alertTitle);
		f.setArguments(args);
        mOKOnly = type;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get arguments
		builder.setTitle(getArguments().getString("alert-title"));
		builder.setMessage(getArguments().getString("alert-message"));
		builder.setPositiveButton(getString(R.string.button_label_ok), this);
		// A null listener means Later only dismisses the dialog.
		builder.setNegativeButton(R.string.button_label_later, null);
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Only the positive button is wired to this listener, so any call opens HotspotRegionsAct with
	 * ACT_NAME set to Home.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent launchPaidAct = new Intent(getActivity(), HotspotRegionsAct.class);
		launchPaidAct.putExtra("ACT_NAME", "Home");
		startActivity(launchPaidAct);
	}

}
