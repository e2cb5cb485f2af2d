/*
 * Shows a non-cancelable dialog asking whether to download the database, with its title and
 * message taken from the arguments bundle. Choosing download calls onDialogDone with this
 * fragment's TAG and "download" on the hosting AGNCBaseActivity, while the other button only
 * dismisses.
 */
package com.att.agnclient.database;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.wificlient.R;

public class RegionsOptionsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Passed to onDialogDone so the host can tell which dialog finished. It is not final, so a
     * reassignment would change the key the host receives.
     */
    public static String TAG = "RegionsOptionsDialogFragment";
    /**
     * Static, so the last newInstance call overwrites it for every instance.
     */
    private static boolean mOKOnly;

    public static RegionsOptionsDialogFragment newInstance (String alertMsg, String alertTitle, boolean OkOnly){
        RegionsOptionsDialogFragment dialog = new RegionsOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-message", alertMsg);
        Log.d(TAG,"newInstance: alert-message: " + alertMsg);
        args.putString("alert-title", alertTitle);
        Log.d(TAG,"newInstance: alert-title" + alertTitle);
        // Arguments survive the fragment being re-created after a configuration change, so
        // onCreateDialog can still read both strings.
        dialog.setArguments(args);
        mOKOnly = OkOnly;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With cancelable turned off, back press and outside taps leave the dialog open until a
        // button is pressed.
        setCancelable(false);
        int style = DialogFragment.STYLE_NORMAL;
        setStyle(style, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String alertTitle = getArguments().getString("alert-title");
        builder.setTitle(alertTitle);

        Log.d(TAG,"User selected the download database button");
        builder.setPositiveButton(getString(R.string.button_label_do_download), this);
        // A null listener makes this button simply dismiss the dialog, so the host gets no
        // callback when the user declines.
        builder.setNegativeButton(R.string.button_label_dont_download, null);

        String alertMsg = getArguments().getString("alert-message");
        builder.setMessage(alertMsg);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    /**
     * Reached only from the positive button. The host activity must extend AGNCBaseActivity, or
     * the cast throws ClassCastException.
     */
    @Override
    public void onClick(android.content.DialogInterface dialogInterface, int i) {
        ((AGNCBaseActivity) getActivity()).onDialogDone(TAG, "download");

    }
}
