/*
 * Shows an alert with a title, a message and a checkbox, built from the arguments set in
 * newInstance, and records whether the user asked not to be prompted again. The checkbox only
 * updates the dontBugMe flag. Either button saves the flag through AppSettings when it is set.
 * Only Cancel also notifies the hosting activity, and only when that activity implements
 * SMAuthDlgNotifyInterface.
 */
package com.att.agnclient.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.R;

public class SMAuthDialogFrag extends DialogFragment {

    /*
    * DialogFragments require a default empty constructor; use static creation methods to instantiate instead
    * */

    private boolean dontBugMe = false;

    public static final String TAG = "SMAuthDialogFrag";


    /**
     * Callback a host activity may implement; it is invoked on every Cancel press, whether or not
     * the checkbox is ticked.
     */
    public interface SMAuthDlgNotifyInterface
    {
        public void userCheckedDoNotBugMeCheckbox();
    }

    private SMAuthDlgNotifyInterface mListener = null;

    /**
     * Title and body travel in the arguments bundle so they are still available when the framework
     * recreates the fragment.
     */
    public static SMAuthDialogFrag newInstance(String title, String msg)
    {
        SMAuthDialogFrag dfrag = new SMAuthDialogFrag();
        Bundle arguments = new Bundle();
        arguments.putString("dlg-title", title);
        arguments.putString("dlg-body", msg);

        dfrag.setArguments(arguments);

        return dfrag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface is tolerated; mListener stays null and
        // Cancel skips the callback.
        try {
            mListener = (SMAuthDlgNotifyInterface) activity;
        }
        catch (ClassCastException e)
        {
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dlgv = inflater.inflate(R.layout.sm_auth_dlg, null);


        CheckBox cb = (CheckBox)dlgv.findViewById(R.id.cb_sm_auth);

        // The box starts unticked each time the dialog is built, and only its change listener ever
        // sets dontBugMe.
        cb.setChecked(false);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                dontBugMe = newState;
            }
        });

        builder.setView(dlgv);

        builder.setTitle(getArguments().getString("dlg-title"));

        builder.setMessage(getArguments().getString("dlg-body"));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(dontBugMe)
                    AppSettings.setStopAskingForInitialSMAuth(true);

                if(mListener != null)
                    mListener.userCheckedDoNotBugMeCheckbox();

                dialog.dismiss();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // OK saves the choice but, unlike Cancel, does not notify the listener.
                if(dontBugMe)
                    AppSettings.setStopAskingForInitialSMAuth(true);

                dialogInterface.dismiss();

            }
        });
        return builder.create();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // Defers entirely to the superclass; the dialog content comes from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
