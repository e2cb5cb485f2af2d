/*
 * Shows a sign-in form for account, user id and password, and uses the stored session info to
 * decide whether a still-valid session token can stand in for the password. newInstance packs
 * account, user and an auto-switch flag into the arguments and raises the controller's
 * login-active flag. onCreateDialog and afterTextChanged both rebuild the password field and the
 * save-password box for the key "account.user". The positive button validates the input, resets
 * stored service settings when the identity changed, saves or deletes the password, and passes a
 * CredentialsObject to the hosting NDHomeActivity. The login-active flag is cleared on dismiss and
 * by either button.
 */
package com.att.agnclient.userAuthentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * Provides a UI for logging in. Fragment will display account, username and password and will hide the password when a valid session token is present.
 * Fragment will control the storing of the password.
 */

public class LoginDialogFragment extends DialogFragment implements TextWatcher{
	public static final String TAG = "LoginDialogFragment";
	/**
	 * Re-read from AppSettings in onCreateDialog and on every account or user edit, so it reflects
	 * the latest stored token.
	 */
	private SessionInfo si;
	
	private Button negative_btn,positive_btn;
	
	private EditText mUid = null;
	private EditText mAcct = null;
	private EditText mPassword = null;
	private TextView mPasswordHint = null;
	private CheckBox save_password;
	private static final String ACCT = "acct";
	private static final String UID = "uid";
	
	/**
	 * Set from the arguments; when true, onCreateDialog keeps a session that failed the token
	 * test, and the positive button marks the activity as doing auto switch WiFi.
	 */
	private boolean isforASW = false;
	
	/**
	 * Invoke this to create a Login dialog fragment.
	 * 
	 * @param acct is the account id
	 * @param uid is the user id
	 * @param doingASW is the Flag to indicate the Dialog is used for Auto Switch WiFi
	 * @return new LoginDialogFragment instance
	 */
	public static LoginDialogFragment newInstance(String acct, String uid, boolean doingASW){
		LoginDialogFragment ldf = new LoginDialogFragment();
		
		Bundle ldfArguments = new Bundle();
		ldfArguments.putString(ACCT, acct);
		ldfArguments.putString(UID, uid);
		ldfArguments.putBoolean("isforASW", doingASW);
		ldf.setArguments(ldfArguments);
		
		// Marks the login dialog active from creation; cleared when the dialog closes (onDismiss).
		Controller.getInstance().isloginDialogActive = true;
		return ldf;
	}

	/**
	 * Get the acct and uid from the arguments, get user input for account info, and provide credentials to the activity
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		si = AppSettings.getSessionInfo();		
		View lfdv = LayoutInflater.from(getActivity()).inflate(R.layout.login_dialog_layout, null);
		
		String account = getArguments().getString(ACCT, "");
		String user = getArguments().getString(UID,"");

		// Key for the stored password and for matching the session user, built from the untrimmed
		// arguments; for example "acct1" and "user1" give "acct1.user1".
		String acct_uid = account + "." + user;

		mAcct = (EditText)lfdv.findViewById(R.id.login_acct);
		mAcct.setText(getArguments().getString(ACCT, ""));	
		// The listener is attached after setText, so filling the field here does not run
		// afterTextChanged while the password views are still null.
		mAcct.addTextChangedListener(this);
		
		isforASW = getArguments().getBoolean("isforASW");
		
		mUid = (EditText)lfdv.findViewById(R.id.login_uid);
		mUid.setText(getArguments().getString(UID, ""));
		
		// Also attached after this field's setText, for the same ordering reason.
		mUid.addTextChangedListener(this);
		mPassword = (EditText)lfdv.findViewById(R.id.login_pwd);
		mPasswordHint = (TextView)lfdv.findViewById(R.id.prompt_login_password);

		//If a valid session token exists for auto reconnect, hide the password and use the token
		if(si!=null && si.isAuto_reconnect() && si.getSession_token()!=null && si.getAccessType() != null && si.getAccessType().equals(AppSettings.getAccessTypeString()) && acct_uid.compareTo(si.getUser())==0 && (System.currentTimeMillis()-si.getSt_obtain_time())<si.getStLifeInMS()){// auto re-connect path, further check for access type
			// Token path: it needs auto reconnect, a token, a matching access type, a matching
			// user and an unexpired token. For example, a token obtained at time T with a life of
			// 3600000 ms still qualifies when checked at T+1000000. The field is hidden, and its
			// tag carries the token that the positive button sends instead of the text.
			mPasswordHint.setVisibility(View.GONE);
			mPassword.setVisibility(View.GONE);
			mPassword.setText(AppSettings.getPassword(acct_uid));
			mPassword.setTag(si.getSession_token());//Temporary storage
		}else{
			// Clears the stored session when none exists, or when it belongs to this same user but
			// failed the token test; another user's session, or any session during auto switch
			// WiFi, is left in place.
			if((si==null || acct_uid.compareTo(si.getUser())==0) && isforASW == false){
				EventLog.getInstance().writeLn("LoginDialogFrag", "deleting invalid S/T in LDF.onCreateDialog");

				AppSettings.setSessionInfo(null);
			}
				
			// Without a stored password the field starts blank, otherwise it is pre-filled; in
			// both cases a null tag means the typed text is the credential.
			if(AppSettings.getPassword(acct_uid).isEmpty()){
				// else show the password dialog
				mPasswordHint.setVisibility(View.VISIBLE);
				mPassword.setVisibility(View.VISIBLE);
				mPassword.setText("");
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mPassword.setTag(null);
			}else{
				mPasswordHint.setVisibility(View.VISIBLE);
				mPassword.setVisibility(View.VISIBLE);
				mPassword.setText(AppSettings.getPassword(acct_uid));
				mPassword.setTag(null);
			}
		}

		negative_btn= (Button)lfdv.findViewById(R.id.negative);
		positive_btn = (Button)lfdv.findViewById(R.id.positive);
		negative_btn.setOnClickListener(onclick);
		positive_btn.setOnClickListener(onclick);

		save_password = (CheckBox)lfdv.findViewById(R.id.save_password);
		
		// The box is shown only when saving is enabled for this key and the password field is
		// visible. Its checked state mirrors whether a password is stored even while it is hidden
		// on the token path, so the positive button keeps that stored password.
		if(AppSettings.isSavePSWD(acct_uid) && mPassword.getVisibility() != View.GONE) {
			save_password.setVisibility(View.VISIBLE);
			
			if(AppSettings.getPassword(acct_uid).isEmpty())
				save_password.setChecked(false);
			else
				save_password.setChecked(true);
			
		}else if(AppSettings.isSavePSWD(acct_uid) && mPassword.getVisibility() == View.GONE) {
			save_password.setVisibility(View.GONE);
			
			if(AppSettings.getPassword(acct_uid).isEmpty())
				save_password.setChecked(false);
			else
				save_password.setChecked(true);
		}else {
			save_password.setVisibility(View.GONE);
			save_password.setChecked(false);
		}
		
		//no account text, set focus to the account field
		if (mAcct.getText().toString().isEmpty()) {
			mAcct.requestFocus();
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Enter information")
				.setView(lfdv).create();
		
		return alertDialog;
	}
	
	/**
	 * Registers this fragment with the host, which must be an NDHomeActivity, and asks for the
	 * soft keyboard to be shown when the dialog appears.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((NDHomeActivity)getActivity()).setLDFRef(this);
		
		this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
	}

	// The dialog also closes by Back or by the sign-in prompt's Cancel, not only by its own buttons
	@Override
	public void onDismiss(android.content.DialogInterface dialog) {
		super.onDismiss(dialog);
		Controller.getInstance().isloginDialogActive = false;
	}

	View.OnClickListener onclick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.positive:{
					String account = mAcct.getText().toString().trim();
					String user = mUid.getText().toString().trim();

					// Account and user are trimmed before the check, so entries made only of
					// spaces are rejected.
					if(account.equals("") || user.equals("") ) {
						Toast.makeText(getActivity(), "Account, User ID, and Password are required", Toast.LENGTH_SHORT).show();
						return;
					}
					else if ((mPassword.getTag() == null) && mPassword.getText().toString().equals("")) {
						// A typed password is required only when no session token sits in the tag.
						Toast.makeText(getActivity(), "Account, User ID, and Password are required", Toast.LENGTH_SHORT).show();
						return;
					}
	
					// reset the service settings if acct or uid were changed
					String uid = getArguments().getString(UID);
					String acct = getArguments().getString(ACCT);
					
					// Compares the trimmed input with the untrimmed arguments. A change to either
					// resets the service type, access type, selectable indicator and service
					// matrix, and removes the auto reconnect and auto switch WiFi preferences, so
					// none of the previous identity's choices carry over.
					if(!mUid.getText().toString().trim().equals(uid) || !mAcct.getText().toString().trim().equals(acct)){
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();

						editor.putString("pref_default_service_type", SmxProtocolUnit.SmxServiceType.UNDEFINED.toString());//force a service type reset
						editor.putString("pref_access_type", "Default");//force an access type reset
						editor.putInt("pref_svc_selectable_ind", -1);
						editor.putStringSet("pref_auth_svcs_matrix", null);
						editor.remove("pref_autoreconnect_default");
						editor.remove("pref_autoreconnect_user");
						editor.remove("pref_autoswitch_WiFi_override");
						editor.remove("pref_autoswitch_WiFi_default");
						editor.remove("pref_autoswitch_WiFi_enabled");
						editor.remove("pref_autoswitch_WiFi_interval_default");
						editor.remove("pref_autoswitch_WiFi_interval_user");
						editor.remove("pref_autoswitch_WiFi_prompt_default");
						editor.remove("pref_autoswitch_WiFi_prompt_user");
						editor.remove("pref_autoswitch_WiFi_signal_default");
						editor.remove("pref_autoswitch_WiFi_signal_user");						
						// commit writes synchronously, so the reset is stored before the
						// credentials are handed on.
						editor.commit();
					}

					// The credential's password is the typed text when the tag is null, and the
					// session token otherwise.
					CredentialsObject co = new CredentialsObject(mAcct.getText().toString().trim(), mUid.getText().toString().trim(), (mPassword.getTag()==null)?mPassword.getText() + "":(String)mPassword.getTag());
					
					// Saving stores the field text, which on the token path is the stored password
					// put there by onCreateDialog or afterTextChanged; unchecking deletes any
					// stored password for the key.
					if(save_password.isChecked())
						AppSettings.setPassword(mAcct.getText().toString().trim() + "." + mUid.getText().toString().trim(), mPassword.getText().toString());
					else
						AppSettings.deletePassword(mAcct.getText().toString().trim() + "." + mUid.getText().toString().trim());

					// Dismissing also runs onDismiss, which clears the login-active flag before
					// the host is called.
					if (getDialog() != null)
						getDialog().dismiss();

					if (getActivity() != null) {
						// The auto-switch state is set on the activity before onDialogDone, so the
						// host already sees it while handling the credentials.
						if (isforASW)
							((NDHomeActivity) getActivity()).setIsDoingAutoSwitchWiFi(true);

						((NDHomeActivity) getActivity()).onDialogDone(TAG, co);
					}
					
					Controller.getInstance().isloginDialogActive = false;
					break; // done here
				} case R.id.negative:{
	
					// cancel also dismisses the dialog, so onDismiss clears the flag as well.
					if (getDialog() != null)
						getDialog().cancel();
					
					Controller.getInstance().isloginDialogActive = false;
					break;
				}
			}
		}
	};

	@Override
	public void afterTextChanged(Editable editable) {
		// Unlike onCreateDialog, the key here is built from the trimmed current text, so it
		// follows each edit of account or user.
		String acct_uid = mAcct.getText().toString().trim() + "." + mUid.getText().toString().trim();

		si = AppSettings.getSessionInfo();
	    
		//If a valid session token exists for auto reconnect, hide the password and use the token
		if(si!=null && si.isAuto_reconnect() && si.getSession_token()!=null && (System.currentTimeMillis()-si.getSt_obtain_time())<si.getStLifeInMS()){//auto re-connect path
			if(acct_uid.compareTo(si.getUser())!=0){
				mPasswordHint.setVisibility(View.VISIBLE);
				mPassword.setVisibility(View.VISIBLE);
				mPassword.setText("");
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mPassword.setTag(null);
			} else {
				mPasswordHint.setVisibility(View.GONE);
				mPassword.setVisibility(View.GONE);
				mPassword.setText(AppSettings.getPassword(acct_uid));
				mPassword.setTag(si.getSession_token());//Temporary storage
			}
		}else{	
			// Without a valid token, the field is blank or pre-filled from the stored password for
			// the key as typed.
			if(AppSettings.getPassword(acct_uid).isEmpty()){
				mPasswordHint.setVisibility(View.VISIBLE);
				mPassword.setVisibility(View.VISIBLE);
				mPassword.setText("");
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mPassword.setTag(null);
			}else{
				mPasswordHint.setVisibility(View.VISIBLE);
				mPassword.setVisibility(View.VISIBLE);
				mPassword.setText(AppSettings.getPassword(acct_uid));
				mPassword.setTag(null);
			}
		}
				
		// Applies the same checkbox rule as onCreateDialog, using the key built from the current
		// text.
		if(AppSettings.isSavePSWD(acct_uid) && mPassword.getVisibility() != View.GONE) {
			save_password.setVisibility(View.VISIBLE);
			
			if(AppSettings.getPassword(acct_uid).isEmpty())
				save_password.setChecked(false);
			else
				save_password.setChecked(true);
			
		}else if(AppSettings.isSavePSWD(acct_uid) && mPassword.getVisibility() == View.GONE) {
			save_password.setVisibility(View.GONE);
			
			if(AppSettings.getPassword(acct_uid).isEmpty())
				save_password.setChecked(false);
			else
				save_password.setChecked(true);
		}else {
			save_password.setVisibility(View.GONE);
			save_password.setChecked(false);
		}		
	}

	/**
	 * Only afterTextChanged is used; this callback and onTextChanged are required by the
	 * TextWatcher interface and do nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence charSequence, int i,	int i2, int i3) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i2,	int i3) {
	}

}
