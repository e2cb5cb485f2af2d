/*
 * Shows a non-cancelable alert asking whether to download, with its title and message passed in
 * through the fragment's arguments bundle. Only the positive button reports back, by calling
 * onDialogDone on the hosting activity with this fragment's TAG and "download"; the negative
 * button just closes the dialog.
 */
package com.att.agnclient.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.support.SupportOnDialogDoneListener;
import com.att.wificlient.R;

public class HotspotDataDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
    public static final String TAG = "HotspotDataDialogFragment";
    private static EventLog eLog = EventLog.getInstance();

    /**
     * Title and message are stored under "alert-title" and "alert-message", the keys
     * onCreateDialog reads back.
     */
    public static HotspotDataDialogFragment newInstance(String message, String title) {
        HotspotDataDialogFragment f = new HotspotDataDialogFragment();
        // Supply message and title as arguments.
        Bundle args = new Bundle();
        args.putString("alert-message", message);
        eLog.writeLn(TAG, "newInstance: alert-message: " + message);
        args.putString("alert-title", title);
        eLog.writeLn(TAG, "newInstance: alert-title" + title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancel disabled, back presses and outside taps leave the dialog open, so a button
        // press is the way to close it.
        setCancelable(false);
        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getArguments().getString("alert-title"));

        eLog.writeLn("User selected the download database button", true);
        dialog.setPositiveButton(getString(R.string.button_label_do_download), this);
        // A null listener here means the negative button dismisses without notifying the activity.
        dialog.setNegativeButton(R.string.button_label_dont_download, null);
        dialog.setMessage(getArguments().getString("alert-message"));
        return dialog.create();

    }
    @Override
    public void onAttach(Activity activity) {
        // The cast only tests whether the activity implements the listener; a failed cast is
        // logged and attaching still continues.
        try {
            SupportOnDialogDoneListener test = (SupportOnDialogDoneListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "activity is not listening...");
            eLog.writeLn("HotspotDataDialogFragment." + getActivity().getLocalClassName() + " is not implementing SupportOnDialogDoneListener", true);
        }
        super.onAttach(activity);
    }


    /**
     * Registered only on the positive button, so it runs only when the user chooses to download.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AGNCBaseActivity) getActivity()).onDialogDone( TAG, "download" );
    }
}
