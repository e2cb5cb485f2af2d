/*
 * Collects an account number and user ID in an alert dialog and hands them to NDHomeActivity as a
 * CredentialsObject through onDialogDone, tagged with this fragment's TAG. newInstance stores the
 * prefilled values and the title in the arguments. onCreateDialog fills both fields and hides any
 * field whose value is already known, so the user types only what is missing. OK sends the trimmed
 * field contents with the default access type. Cancel sends empty credentials with the access type
 * from AppSettings and shows a toast. Both buttons first hide the soft keyboard that onCreateView
 * forces visible.
 */
package com.att.agnclient.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.userAuthentication.CredentialsObject;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public class ServiceDialogFragment extends DialogFragment {

    public static final String TAG = "ServiceDialogFragment";

	private EditText mEtAcct = null; // account number
	private EditText mEtUid = null; // userid

    private Spinner spin = null;

    /*
    * Always show the soft keyboard for this dialog
    * */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Relies on the fragment being shown as a dialog, so that getDialog returns the window
		// created in onCreateDialog.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public static ServiceDialogFragment newInstance(String acct, String uid,
			String title) {
		ServiceDialogFragment dfrag = new ServiceDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("acct", acct);
		arguments.putString("userid", uid);
		arguments.putString("title", title);

		dfrag.setArguments(arguments);

		return dfrag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Callers must pass non-null acct and uid to newInstance, because isEmpty is called on
		// both values below.
		String acct = getArguments().getString("acct");
		String userid = getArguments().getString("userid");
		String dialogTitle = getArguments().getString("title");

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View oView = inflater.inflate(R.layout.service_dialog, null);

		mEtAcct = (EditText) oView.findViewById(R.id.login_acct);
		TextView acctPrompt = (TextView) oView
				.findViewById(R.id.prompt_login_acct);
		mEtAcct.setText(acct);
		mEtUid = (EditText) oView.findViewById(R.id.login_uid);
		TextView uidPrompt = (TextView) oView.findViewById(R.id.prompt_login_uid);
		mEtUid.setText(userid);

		// Hide the credentials input fields that have already been saved in
		// preferences
		if (!acct.isEmpty()) {
			// The field is hidden but keeps the text set above, so OK still sends the saved
			// account number.
			mEtAcct.setVisibility(View.GONE);
			acctPrompt.setVisibility(View.GONE);
		} else {
			mEtAcct.setVisibility(View.VISIBLE);
			acctPrompt.setVisibility(View.VISIBLE);
		}

		if (!userid.isEmpty()) {
			mEtUid.setVisibility(View.GONE);
			uidPrompt.setVisibility(View.GONE);
		} else {
			mEtUid.setVisibility(View.VISIBLE);
			uidPrompt.setVisibility(View.VISIBLE);
		}

		return new AlertDialog.Builder(getActivity())

		.setTitle(dialogTitle).setView(oView)

		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getActivity is null once the fragment is detached, and in that case nothing is
				// reported.
				Activity activity = getActivity();
				if (activity != null) {
					if (null != mEtAcct) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(mEtAcct.getWindowToken(),
									0);
					}

					// Values are trimmed before use; for example " 12345 " is sent as "12345".
					String userid = mEtUid.getText().toString().trim();
					String acct = mEtAcct.getText().toString().trim();

					CredentialsObject cred = new CredentialsObject(acct, userid, AGNCApp.AccessType.DEFAULT);

					// The host must be an NDHomeActivity for this cast to succeed.
					if (null != getActivity()) {
						((NDHomeActivity) getActivity()).onDialogDone(TAG, cred);
					}
				}
			}
		})

		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity activity = getActivity();
				if (activity != null) {
					if (null != mEtAcct) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(mEtAcct.getWindowToken(),
									0);
					}

					// Cancel discards anything typed and reports empty credentials, keeping the
					// access type already stored in AppSettings.
					CredentialsObject cred = new CredentialsObject("", "", AppSettings.getAccessType());

					Toast.makeText(activity, "Access type not set, will use the default access type", Toast.LENGTH_LONG).show();

					if (null != getActivity()) {
						((NDHomeActivity) getActivity()).onDialogDone(TAG, cred);
					}
				}
			}
		}).create();
	}
}
