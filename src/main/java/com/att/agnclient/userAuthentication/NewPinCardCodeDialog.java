/*
 * Collects a token challenge answer (a new PIN or the next card code) in a masked text field and
 * returns it to the hosting activity. The prompt text and the PIN flag arrive as fragment
 * arguments, and onCreate reads them back so they survive recreation. Confirming with an empty
 * field shows a toast and keeps the dialog open. Otherwise the dialog closes and a ChallengeReply
 * goes to the activity's onDialogDone, keyed by TAG. Cancelling sends nothing.
 */
package com.att.agnclient.userAuthentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.wificlient.R;

public class NewPinCardCodeDialog extends DialogFragment {
    public static final String TAG = NewPinCardCodeDialog.class.getSimpleName();
	private EditText mPassword;
	private Button negative_btn;
	private Button positive_btn;
	/**
	 * Set when the prompt contains "PIN Accepted"; for PIN challenges it selects NEW_PIN_LAST
	 * instead of NEW_PIN.
	 */
	private boolean isPinLast = false;

	private String content;
	private boolean isPin = false;

	/**
	 * The values go both into the arguments and into the fields, so they are usable at once and
	 * can still be restored after the system recreates the fragment.
	 */
	public static NewPinCardCodeDialog newInstance(String content, boolean isPin){
		NewPinCardCodeDialog dialog = new NewPinCardCodeDialog();
		Bundle args = new Bundle();
		args.putString("content",content);
		args.putBoolean("isPin", isPin);
		dialog.setArguments(args);
		dialog.content = content;
		dialog.isPin = isPin;
		if(dialog.content != null && dialog.content.contains("PIN Accepted")){
			dialog.isPinLast = true;
		}
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // The root is null because the view is handed to the AlertDialog through setView, not
	    // attached to a parent.
	    View view = LayoutInflater.from(getActivity()).inflate(R.layout.new_pin_card_code_chanllenge, null);

	    ((TextView)view.findViewById(R.id.prompt_login_password)).setText(content);
	    mPassword = (EditText)view.findViewById(R.id.login_pwd);
	    mPassword.setText("");
	    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		negative_btn = (Button)view.findViewById(R.id.negative);
		positive_btn = (Button)view.findViewById(R.id.positive);
		// The dialog is built without builder buttons, so both layout buttons share this one
		// id-dispatching listener and close the dialog themselves.
		negative_btn.setOnClickListener(onclick);
		positive_btn.setOnClickListener(onclick);
	    return new AlertDialog.Builder(getActivity())
	    .setTitle("Token Challenge")
	    .setView(view)
	    .create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Asks for the soft keyboard to be shown when the dialog window appears, so the user can
	    // type at once.
	    getDialog().getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		content = getArguments().getString("content");
		isPin = getArguments().getBoolean("isPin");
		// Same rule as in newInstance, so a recreated fragment keeps the same choice of reply
		// type.
		isPinLast = content != null && content.contains("PIN Accepted");
	}
	
	View.OnClickListener onclick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int id=v.getId();
			switch(id){
			case R.id.positive:
				 if(mPassword.getText().toString().equals(""))
				    {
				        Toast.makeText(getActivity(), "Password are required", Toast.LENGTH_SHORT).show();
				        return;
	
				    }
				 // Example: isPin true with a prompt containing "PIN Accepted" gives NEW_PIN_LAST,
				 // isPin true otherwise gives NEW_PIN, and isPin false always gives
				 // NEXT_CARD_CODE.
				 SmxAuthorize.ChallengeType gotType;
				 if(isPin){
					 if(isPinLast){
						 gotType = SmxAuthorize.ChallengeType.NEW_PIN_LAST;
					 }else{
						 gotType = SmxAuthorize.ChallengeType.NEW_PIN;
					 }
				 }else{
					 gotType = SmxAuthorize.ChallengeType.NEXT_CARD_CODE;
				 }
				 SmxAuthorize.ChallengeReply sendReply = new SmxAuthorize.ChallengeReply(gotType,
				            mPassword.getText().toString());

				    // The null checks cover a fragment that is no longer attached when the click
				    // arrives.
				    if (getDialog() != null) {
				        getDialog().dismiss();
				    }
				    // The host must be an AGNCBaseActivity, or this cast throws
				    // ClassCastException.
				    if (getActivity()!= null) {
				    	((AGNCBaseActivity)getActivity()).onDialogDone(TAG, sendReply);
				    }
				break;
			case R.id.negative:
				if (getDialog() != null) {
					// Cancel only closes the dialog; no reply reaches the activity.
					getDialog().cancel();
				} 
				break;
			}
			
		}
		
	};
	
}
