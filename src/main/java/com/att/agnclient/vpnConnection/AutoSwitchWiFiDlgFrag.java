package com.att.agnclient.vpnConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.R;

/* A DialogFragment wrapper around an AlertDialog asking whether to switch
 * the connection from mobile to Wi-Fi.*/
public class AutoSwitchWiFiDlgFrag extends DialogFragment {
	/**
	 * The host activity implements this to act on a "Yes" answer.
	 */
	public interface AutoSwitchWiFiDlgNotifyInterface {   
        public void proceedWithAutoSwitchWiFi(boolean expiryNotify);
    }
	
	public static final String TAG = "AutoSwitchWiFiDlgFrag";

	private CheckBox cbRemember = null;
	private Spinner spDelayVal = null;
	
	/* Store their receiving counterparts */
	private boolean mTokenValid;
	private boolean mUserPrompt;
	private AutoSwitchWiFiDlgNotifyInterface mListener = null;
	
	/**
	 * Create a new instance of "this", and initialize with an argument
	 * @param expiryNotify expiration notification
	 * @param userPrompt indicate whether dialog is invoked by user initiated
	 * @return custom auto switch Wifi dialog fragment
	 */
	public static AutoSwitchWiFiDlgFrag newInstance(boolean expiryNotify, boolean userPrompt) {
		AutoSwitchWiFiDlgFrag frag = new AutoSwitchWiFiDlgFrag();
		
		/* Encapsulates the computed argument to transfer the values */
		Bundle args = new Bundle();
		// Arguments go through the Bundle so they survive fragment re-creation.
		args.putBoolean("asw_tokenValid", expiryNotify);
		args.putBoolean("asw_prompt", userPrompt);
		/* Record/associate these fragment arguments with "this" */
		frag.setArguments(args);
		
		return (frag);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
	    try {
	        // A host activity that doesn't implement the interface leaves mListener null. "Yes"
	        // then only saves the remembered response.
	        mListener = (AutoSwitchWiFiDlgNotifyInterface) activity;
	    } 
	    catch (ClassCastException e) {
	    	mListener = null;
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View auto_wifi_dlg = getActivity().getLayoutInflater().inflate(R.layout.autoswitchwifi_dlg, null);
		cbRemember = (CheckBox) auto_wifi_dlg.findViewById(R.id.cb_asw_remember);
		spDelayVal = (Spinner) auto_wifi_dlg.findViewById(R.id.ddlist_delay);
	    
	    // The spinner position, not the text, is saved: 0 for one day, 1 for one week. Reordering
	    // this list changes the stored meaning.
	    String [] arrList = { "one day", "one week" };
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arrList);	        
        
        /* Set up the AdapterView spinner to display the list */
        spDelayVal.setAdapter(adapter);
        
        cbRemember.setChecked(false);
        // The delay can only be chosen after "remember" is checked.
        spDelayVal.setEnabled(false);   
        
        cbRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (null != spDelayVal) {
					spDelayVal.setEnabled(isChecked);
				}
			}
		});
        
		/* Extract both of the fragment's argument */
		mTokenValid = getArguments().getBoolean("asw_tokenValid");
		mUserPrompt = getArguments().getBoolean("asw_prompt");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(auto_wifi_dlg); 
	    
		builder.setTitle("AT&T Global Network Client");

		builder.setMessage("An AT&T Wi-Fi hotspot was detected. Would you like to switch your connection from mobile to Wi-Fi?");

		/* Add action buttons */
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveDelayIfChecked(true);
				
				if (null != mListener) {
					// The value passed back is the inverse of the expiryNotify given to
					// newInstance.
					mListener.proceedWithAutoSwitchWiFi(!mTokenValid);
				}

				dialog.dismiss();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveDelayIfChecked(false);
				// No ends the switch the scheduler waits on (it stayed WAIT_USER_INPUT and asked again on each resume)
				Controller.getInstance().cancelAutoSwitchWiFi(false);
				dialog.dismiss();
			}
		});
	    
	    // Not cancelable, so the dialog closes only through Yes or No and a response is always
	    // recorded when "remember" is checked.
	    builder.setCancelable(false);
	    setCancelable(false);
		return(builder.create());
	}

	/**
	 * Stores the answer only when "remember" is checked and a delay is selected.
	 */
	private void saveDelayIfChecked(boolean usrResponse){
		if (null != cbRemember) {
			if (cbRemember.isChecked()){
				if (null != spDelayVal) {
					int delayargs = spDelayVal.getSelectedItemPosition();
					/* Accommodate guard from empty/null data */
					if (-1 != delayargs) {
						/* Dropdown, right index position; 
						 * store the user response with the selected delay
						 */
					    AppSettings.setAutoSwitchWiFiRememberUserResponse(usrResponse, delayargs);
					}
				}
			}
		}
	}
}
