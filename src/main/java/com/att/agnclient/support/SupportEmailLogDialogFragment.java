/*
 * Asks for an email address in an alert dialog and passes the typed text to the host activity when
 * send is pressed. The title and the edit field are both static. The title therefore comes from
 * the latest newInstance call, and the field reference is replaced each time a dialog is built.
 * onCreateDialog inflates the layout and wires the buttons, then onCreateView asks for the soft
 * keyboard to be shown.
 */
package com.att.agnclient.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.wificlient.R;

public class SupportEmailLogDialogFragment extends DialogFragment
{
	public static final String TAG = "SupportEmailLogDialogFragment";
	private static EditText mAddress;
	private static String sTitle = "";

	public static SupportEmailLogDialogFragment newInstance( String title)
	{
		final SupportEmailLogDialogFragment fragment = new SupportEmailLogDialogFragment();
		Bundle args = new Bundle();

		sTitle = title;

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.email_log_dialog,
                null);

		mAddress = (EditText) view.findViewById(R.id.email_address);

		// override default weird focus
		mAddress.requestFocus();

		return new AlertDialog.Builder(getActivity())
				.setTitle(sTitle)
				.setView(view)
				.setPositiveButton("send", new DialogInterface.OnClickListener()
                {
					// Reports under this class's tag with the field text, which is the empty
					// string when nothing was typed. Cancel has no listener and only closes the
					// dialog.
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						((AGNCBaseActivity)getActivity()).onDialogDone(TAG, !mAddress.getText().toString().equals("") ? mAddress.getText().toString(): "");
					}
				}).setNegativeButton("Cancel", null).create();
	}

    public static DialogFragment newInstance(boolean b) {
        // dummy method
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Making the keyboard visible here, with the field focused in onCreateDialog, lets the
        // user type the address at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView( inflater, container, savedInstanceState);
    }

}
