/*
 * Shows a non-cancelable confirmation dialog whose title and message come from its arguments
 * bundle. The positive "delete region" button reports "delete" to the hosting AGNCBaseActivity
 * through onDialogDone, keyed by this fragment's TAG; cancel only dismisses.
 */
package com.att.agnclient.database;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.wificlient.R;

public class RegionsOptionsDeleteDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "RegionsOptionsDeleteDialogFragment";
    /**
     * Static, so it holds the value from the most recent newInstance call and is shared by every
     * instance.
     */
    private static boolean mOKOnly;

    public static RegionsOptionsDeleteDialogFragment newInstance (String alertMsg, String alertTitle, boolean OkOnly){
        RegionsOptionsDeleteDialogFragment dialog = new RegionsOptionsDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert-message", alertMsg);
        args.putString("alert-title", alertTitle);
        // The text is kept in the arguments bundle, which is restored when the system re-creates
        // the fragment; plain fields would be lost.
        dialog.setArguments(args);
        mOKOnly = OkOnly;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back press and outside taps cannot dismiss the dialog, so the user must pick one of the
        // two buttons.
        setCancelable(false);
        int style = DialogFragment.STYLE_NORMAL;
        setStyle(style, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String alertTitle = getArguments().getString("alert-title");
        builder.setTitle(alertTitle);

        builder.setPositiveButton(getString(R.string.menu_delete_region), this);

        builder.setNegativeButton(R.string.sequence_menu_cancel, null);

        String alertMsg = getArguments().getString("alert-message");
        builder.setMessage(alertMsg);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Only the positive button is wired to this listener, so the host receives "delete" only for
     * that choice. The host activity must be an AGNCBaseActivity, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ((AGNCBaseActivity) getActivity()).onDialogDone(TAG, "delete");
    }
}
