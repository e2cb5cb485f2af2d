/*
 * Prompts for a new password, either because the current one has expired or because a new password
 * was refused, and picks the title and message text from a flag kept in the fragment arguments.
 * onCreateDialog reads that flag, inflates the two password fields and wires the Connect button.
 * Connect checks that both entries are filled and equal, then passes the password to the hosting
 * activity through onDialogDone with this class's TAG. The host must be an AGNCBaseActivity, since
 * the result is delivered through a cast.
 */
package com.att.agnclient.userAuthentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.wificlient.R;

public class ExpiredPasswordDialog extends DialogFragment {
	public static final String TAG = "ExpiredPasswordDialog";
	
	private TextView mTvUid = null;
	private TextView mTvAcct = null;
	private EditText mPassword = null;
	private EditText mPasswordConfirm = null;
	/**
	 * Copied from the arguments in onCreateDialog; true selects the retry wording and false the
	 * expiry wording.
	 */
	private boolean mNewPasswordIsInvalid = false;
	
	/**
	 * The system recreates the fragment through the public no-argument constructor; the flag is
	 * kept in the arguments, so it is restored with them.
	 */
	public ExpiredPasswordDialog() {}

	private ExpiredPasswordDialog(boolean newPasswordIsInvalid){
		Bundle args = new Bundle();
		args.putBoolean("newPasswordIsInvalid", newPasswordIsInvalid);
		setArguments(args);
	}
	
	/*
	 *  Invoke this to start the Password dialog fragment.
	 *  
	 *  @param value of a boolean which indicates it is for expired password or invalid new password
	 *  @return new ExpiredPasswordDialog instance
	 */
	public static ExpiredPasswordDialog newInstance(boolean newPasswordIsInvalid) {
		return new ExpiredPasswordDialog(newPasswordIsInvalid);
	}
	
	/*
	 * Build the dialog and set up the listener for the Connect button
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Needs arguments to exist, which holds when the fragment was built through newInstance;
		// the no-argument constructor alone sets none.
		mNewPasswordIsInvalid = getArguments().getBoolean("newPasswordIsInvalid");
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.password_dialog, null);
		
		mPassword = (EditText)v.findViewById(R.id.password_pwd);
		mPasswordConfirm = (EditText)v.findViewById(R.id.password_confirm);
		
		TextView tvPasswordMessage = (TextView)v.findViewById(R.id.prompt_password_message);
		tvPasswordMessage.setVisibility(View.VISIBLE);
		// For example, a flag of true shows retry_password_expire_msg here and the matching retry
		// title below.
		tvPasswordMessage.setText(mNewPasswordIsInvalid? R.string.retry_password_expire_msg : R.string.password_expire_msg);
		
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
								.setTitle(mNewPasswordIsInvalid? R.string.dialog_title_new_password_invalid_retry : R.string.dialog_title_password_change_expire)
								.setView(v)
								.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String pw = mPassword.getText().toString();
										String pwConfirm = mPasswordConfirm.getText().toString();
										
										// Both fields must be non-empty; whitespace counts as
										// text, so a single space passes this check.
										if (pw.equals("") || pwConfirm.equals("")) {
											Toast.makeText(getActivity(), getString(R.string.all_fields_must_have_text), Toast.LENGTH_SHORT).show();
											return;	// abort
										}
										
										if( !pw.equals(pwConfirm) ) {
											Toast.makeText(getActivity(), getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
											return;	// abort
										}
																			
										// A detached fragment has no activity, so the result is
										// dropped rather than cast on null.
										if (getActivity() != null)
											((AGNCBaseActivity)getActivity()).onDialogDone(TAG, pw);
									}
								})
								.setNegativeButton("Cancel", null)
							.create();
		
		return alertDialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Each field is saved only when its view has been assigned, so a null view is skipped
		// instead of throwing.
		if (mTvAcct != null)
			savedState.putCharSequence("acct", mTvAcct.getText());
		if (mTvUid != null)
			savedState.putCharSequence("userid", mTvUid.getText());
		if (mPassword != null)
			savedState.putCharSequence("pwd", mPassword.getText());
		super.onSaveInstanceState(savedState);
	}
}
