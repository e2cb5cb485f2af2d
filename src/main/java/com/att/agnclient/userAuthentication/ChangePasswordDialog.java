package com.att.agnclient.userAuthentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.preferences.CredentialPreferenceActivity;
import com.att.wificlient.R;

import java.util.HashMap;

/**
 * Dialog for changing the password; it hands the entered account, user id, old and new password to
 * the hosting activity through onDialogDone and does not contact the server itself.
 */
public class ChangePasswordDialog extends DialogFragment {
	public static final String	TAG = "ChangePasswordDialog";
	/**
	 * Tag passed to onDialogDone when the dialog was opened from the connection flow rather than
	 * from the menu, so the activity can tell the two callers apart.
	 */
	public static final String	TAG_CONN = TAG + "_CONN";
	
	private EditText     et_acct = null, et_uid = null, et_password = null, et_new_password = null, et_new_password_confirm = null;
	private Button		 positive_btn, negative_btn;
	
	// fragment elements
	private static boolean mIsFromMenu = false;
	
	/*
	 *  Invoke this to start the Change Password dialog fragment.
	 *  
	 *  @param value of a boolean which indicates it is displayed for Change Password menu
	 *  @return new ChangePasswordDialog instance
	 */
	public static ChangePasswordDialog newInstance(boolean isFromMenu) {
		// The static flag is only a fallback when no arguments are set; the positive button reads
		// the choice from the arguments, which are restored after process recreation.
		mIsFromMenu = isFromMenu;
		ChangePasswordDialog dialog = new ChangePasswordDialog();
		
		Bundle cpdArgument = new Bundle();
		// The bundle carries the menu or connection choice so it is restored with the fragment.
		cpdArgument.putBoolean("isFromMenu", isFromMenu);
		dialog.setArguments(cpdArgument);
		
		return dialog;
	}
	
	public static ChangePasswordDialog newInstance(Bundle args) {
		// The given bundle is ignored and the dialog always opens for the connection flow.
		return newInstance();
	}
	
	/*
	 *  Invoke this to start the Change Password dialog fragment, default is for Connection
	 *  
	 *  @param null
	 *  @return new ChangePasswordDialog instance
	 */
	public static ChangePasswordDialog newInstance() {
		return newInstance(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shows the soft keyboard as soon as the dialog window appears so the user can type at
		// once.
		this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);		
		
        return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Only account and user id are saved; the password fields are never put into the saved
		// state.
		savedState.putCharSequence("acct", et_acct.getText());
		savedState.putCharSequence("userid", et_uid.getText());
		super.onSaveInstanceState(savedState);
	}
	
	/*
	 * Get the user's acct and uid from storage, build the change password dialog, and set up listeners for the 2 buttons
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The layout carries its own positive and negative buttons, so the AlertDialog gets no
		// buttons of its own and closes only when the listener dismisses or cancels it.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.password_change_dialog, null);
		
		/**	Read stored account and user id */
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String acct = sharedPref.getString("pref_account", "");
		String uid = sharedPref.getString("pref_user", "");
		
		et_acct = (EditText) v.findViewById(R.id.et_acct);
		// An empty stored value leaves the field at its layout default instead of setting blank
		// text.
		if (!acct.equals("")) et_acct.setText(acct);
		
		et_uid = (EditText) v.findViewById(R.id.et_uid);
		if (!uid.equals("")) et_uid.setText(uid);
		
		et_password = (EditText) v.findViewById(R.id.et_password);
		// Masks the typed characters in all three password fields.
		et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		et_new_password = (EditText) v.findViewById(R.id.et_new_password);
		et_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		et_new_password_confirm = (EditText) v.findViewById(R.id.et_new_password_confirm);
		et_new_password_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		positive_btn = (Button)v.findViewById(R.id.positive);
		negative_btn = (Button)v.findViewById(R.id.negative);
		positive_btn.setOnClickListener(onclick);
		negative_btn.setOnClickListener(onclick);
		
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle( getResources().getString(R.string.dialog_title_change_password))
				.setView(v)
		.create();
		
		return alertDialog;
		 
	 }
	
	/**
	 * Listener for when user taps one of the buttons
	 */
	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int whichButton = v.getId();
			Log.d(TAG, "whichButton is " + whichButton);
			switch( whichButton ) {
				case R.id.positive : {
					String uid = et_uid.getText().toString();
					String acct = et_acct.getText().toString();
					String pw = et_password.getText().toString();
					String new_pw = et_new_password.getText().toString();
					String new_pw_confirm = et_new_password_confirm.getText().toString();
					
					// The old password and both new fields must be non-empty; account and user id
					// are not checked here.
					if (pw.equals("") || new_pw.equals("") || new_pw_confirm.equals("")) {
						Toast.makeText(ChangePasswordDialog.this.getActivity(), getString(R.string.all_fields_must_have_text), Toast.LENGTH_LONG).show();
						// Returning leaves the dialog open so the user can correct the input.
						return;	// abort
					}
					
					// Comparison is exact, so a trailing space in only one field counts as a
					// mismatch.
					if (!new_pw.equals(new_pw_confirm)) {
						Toast.makeText(ChangePasswordDialog.this.getActivity(), getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
						return;	// abort
					}
					
					// Keys "acct", "uid", "pw" and "new_pw" are what the receiving onDialogDone
					// reads; renaming them changes that contract.
					HashMap<String, String> fieldsMap = new HashMap<String, String>();
					fieldsMap.put("acct", acct);
					fieldsMap.put("uid",  uid);
					fieldsMap.put("pw",   pw);
					fieldsMap.put("new_pw",  new_pw);
					
					// Dismisses before the callback so the activity can show the next dialog over
					// a closed one.
					if (ChangePasswordDialog.this.getDialog() != null)
						ChangePasswordDialog.this.getDialog().dismiss();	// dismiss the current form
					
					if (ChangePasswordDialog.this.getActivity() != null) {
						// The host must be a CredentialPreferenceActivity when opened from the
						// menu and an AGNCBaseActivity otherwise, or the cast throws
						// ClassCastException.
						Bundle args = ChangePasswordDialog.this.getArguments();
						if( args != null ? args.getBoolean("isFromMenu", mIsFromMenu) : mIsFromMenu ) {
							((CredentialPreferenceActivity)ChangePasswordDialog.this.getActivity()).onDialogDone(TAG, fieldsMap);
						}
						else {
							((AGNCBaseActivity)ChangePasswordDialog.this.getActivity()).onDialogDone(TAG_CONN, fieldsMap);
						}
					}
					
					break;	// done here
				}
				case R.id.negative : {
					if (ChangePasswordDialog.this.getDialog() != null)
						ChangePasswordDialog.this.getDialog().cancel();
					break;
				}
			}
			
		}
	};
}
