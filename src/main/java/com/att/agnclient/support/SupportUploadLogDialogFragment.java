/*
 * Shows a layout-based dialog with a ticket field and its own Ok and Cancel buttons. It reports
 * the outcome to the host activity through the done-listener interface and then closes itself.
 * newInstance stores the title and message in the arguments bundle. The ticket field reference is
 * static and is replaced on each onCreateView.
 */
package com.att.agnclient.support;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.att.wificlient.R;

public class SupportUploadLogDialogFragment extends DialogFragment implements
		View.OnClickListener
{
	public static final String TAG = "SupportUploadLogDialogFragment";
	private static EditText mTicket;


	public static SupportUploadLogDialogFragment newInstance(String message, String title)
	{
		final SupportUploadLogDialogFragment fragment = new SupportUploadLogDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", message);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.upload_log_dialog, container, false);

        mTicket = (EditText) view.findViewById(R.id.upload_ticket);

        // hook up the dialog buttons
        Button butCan = (Button) view.findViewById(R.id.button_cancel);
        butCan.setOnClickListener(this);

        Button butOK = (Button) view.findViewById(R.id.button_ok);
        butOK.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        // The host must implement the done-listener interface, or this cast throws
        // ClassCastException on any button press.
        SupportOnDialogDoneListener a = (SupportOnDialogDoneListener) getActivity();
        if (v.getId() == R.id.button_ok) 
        {
            // Passes cancelled=false with the ticket text, or the empty string when the field is
            // empty.
            a.onDialogDone(TAG, false, !mTicket.getText().toString().equals("") ? mTicket.getText().toString() : "");
            dismiss();
        } 
        else if (v.getId() == R.id.button_cancel) 
        {
            // Cancel passes cancelled=true with a fixed message instead of the field text.
            a.onDialogDone(TAG, true, "User cancelled after password was updated before logging in");
            dismiss();
        }
    }

}
