/*
 * Shows a non-cancelable upload-log dialog built from a layout with a ticket field and its own Ok
 * and Cancel buttons. It tells the host activity the outcome through the done-listener interface.
 * newInstance takes a title, an account and a user id but passes none of them on; the dialog title
 * comes from a string resource set in onCreateView. On a press, onClick finds the ticket field
 * again through the fragment's view, reports to the host and closes the dialog. The cancel and
 * dismiss callbacks only log before deferring to the base class.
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

public class UploadLogFileDialogFragment extends DialogFragment 
	implements View.OnClickListener
{
    public static final String TAG = "UploadLogFileDialogFragment";
    private EditText mEtAcct;
    private EditText mEtUid;

    
    public static UploadLogFileDialogFragment newInstance(String title, String acct, String uid)
    {
        final UploadLogFileDialogFragment fragment = new UploadLogFileDialogFragment();

        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        // use this dialog view from a layout xml
          View view = inflater.inflate(R.layout.upload_log_dialog, container, false);
          
          EditText mTicket = (EditText) view.findViewById(R.id.upload_ticket);
          // Relies on the dialog already existing when the view is created, which holds when the
          // fragment is shown as a dialog.
          getDialog().setTitle(R.string.dialog_title_upload_log);
          
          // Clears any text the layout supplies, so the field starts empty.
          mTicket.setText( null );
          
          // hook up the dialog buttons
          Button butCan = (Button) view.findViewById(R.id.button_cancel);
          butCan.setOnClickListener(this);
          
          Button butOK = (Button) view.findViewById(R.id.button_ok);
          butOK.setOnClickListener(this);
          
          return view;
    }

    @Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setCancelable(false);	
        setStyle(0,0);
    }
	
    @Override
	public void onSaveInstanceState(Bundle state)
    {
		// Each field is saved only when it is non-null, so a missing field leaves its key out of
		// the bundle.
		if (mEtAcct != null)
			state.putCharSequence("acct", mEtAcct.getText());
		if (mEtUid != null)
			state.putCharSequence("userid", mEtUid.getText());
		super.onSaveInstanceState(state);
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
        // The host must implement the done-listener interface, or this cast throws
        // ClassCastException.
        SupportOnDialogDoneListener a = (SupportOnDialogDoneListener)getActivity();
    	if (v.getId() == R.id.button_ok)
        {
    		EditText mTicket = (EditText) getView().findViewById(R.id.upload_ticket);
    		// Reports cancelled=false with the ticket text, or the empty string when nothing was
    		// typed. Cancel below reports true with a fixed label instead.
    		a.onDialogDone(TAG, false, !mTicket.getText().toString().equals("") ? mTicket.getText().toString() : "");
    		dismiss();
        }
    	else if (v.getId() == R.id.button_cancel)
        {
    		a.onDialogDone(TAG, true, "upload log");
    		dismiss();
        }
    }
}
