/*
 * Shows a dialog with an email address field and OK and Cancel buttons, and reports the choice to
 * the host activity, which must implement SupportOnDialogDoneListener. OK sends the typed address
 * with false as the second argument, and Cancel sends true with a fixed string.
 * setCancelable(false) stops back presses and outside taps from closing the dialog, so the buttons
 * are the way out.
 */
package com.att.agnclient.support;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.att.wificlient.R;

public class EmailLogFileDialogFragment extends DialogFragment implements View.OnClickListener 
{
    /**
     * Passed to onDialogDone so the host activity can tell which dialog finished.
     */
    public static final String TAG = "UploadLogFileDialogFragment";
    private EditText mEtAcct = null;
    private EditText mEtUid = null;
	
	public static EmailLogFileDialogFragment newInstance (String acctExt, String uidExt, String intentTxt) 
	{
		EmailLogFileDialogFragment frag = new EmailLogFileDialogFragment();
		return frag;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate (R.layout.email_log_dialog, container, false);
		
		EditText et = (EditText) v.findViewById(R.id.email_address);
		// The address field always starts empty.
		et.setText(null);

		getDialog().setTitle (R.string.dialog_title_send_log);
		
		// Watch for button clicks.
		Button bOK = (Button) v.findViewById (R.id.button_ok);
		bOK.setOnClickListener (this);
		Button bCancel = (Button) v.findViewById (R.id.button_cancel);
		bCancel.setOnClickListener (this);

		return v;
	}
	
	@Override
	public void onAttach (Activity activity) 
	{
		super.onAttach (activity);
		
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate (savedInstanceState);
		setCancelable (false);		
		setStyle(STYLE_NORMAL, 0);
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) 
	{
		if (mEtAcct != null)
			outState.putCharSequence ("acct", mEtAcct.getText());
		if (mEtUid != null)
			outState.putCharSequence ("userid", mEtUid.getText());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		Log.v(TAG, "in onCancel() of LDF");
		Toast.makeText(getActivity(), "in onCancel() dude", Toast.LENGTH_SHORT).show();
		super.onCancel(dialog);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		Log.v(TAG, "in onDismiss() of LDF");
		
		
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) 
	{
		// The cast throws ClassCastException if the host activity does not implement
		// SupportOnDialogDoneListener.
		SupportOnDialogDoneListener doll = (SupportOnDialogDoneListener)getActivity();
		if (v.getId() == R.id.button_ok)
		{
			EditText txt = (EditText) getView().findViewById(R.id.email_address);
			// The address is passed on as typed, without trimming or checks, so an empty field
			// sends an empty string.
			String emailAddress = !txt.getText().toString().equals("") ?
					txt.getText().toString() : "";
			doll.onDialogDone(TAG, false, emailAddress);
			dismiss();
		}
		else if (v.getId() == R.id.button_cancel)
		{
			doll.onDialogDone(TAG, true, "email log");
			dismiss();
		}
	}
}
