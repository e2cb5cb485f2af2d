/*
 * Builds a confirmation alert with a title and Connect and Cancel buttons, all taken from string
 * resources. newInstance supplies the fragment, and the framework calls onCreateDialog to build
 * the dialog against the host activity.
 */
package com.att.agnclient.userAuthentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.att.wificlient.OnDialogDoneListener;
import com.att.wificlient.R;

public class PasswordUpdatedConnectDialog extends DialogFragment {

    public static final String TAG = "PasswordUpdatedConnectDialog";

    /**
     * Passes no arguments bundle, so the dialog has no per-instance settings to restore after
     * re-creation.
     */
    public static PasswordUpdatedConnectDialog newInstance() {
        return new PasswordUpdatedConnectDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes the host activity as its context, so this only works while the
        // fragment is attached; pressing either button also closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_password_updated)
                .setPositiveButton(R.string.button_label_connect,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            // The cast requires the host activity to implement
                            // OnDialogDoneListener, or a ClassCastException is thrown when the
                            // button is pressed.
                            OnDialogDoneListener act = (OnDialogDoneListener)
                                    getActivity();
                        }
                    }
                )
                .setNegativeButton(R.string.button_label_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            // Same cast and requirement as the Connect handler.
                            OnDialogDoneListener act = (OnDialogDoneListener)
                                    getActivity();
                        }
                    }
                )
                .create();
    }
}
