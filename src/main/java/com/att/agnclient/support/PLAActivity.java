/*
 * Shows the license agreement from a bundled HTML asset in a WebView and reports the user's choice
 * back to the caller. Accepting first stores the current app version under
 * "pref_accepted_pla_version" in the default shared preferences; declining stores nothing. Both
 * choices finish with RESULT_OK and carry the decision in a boolean extra. The caller must
 * therefore read that extra, not the result code, to tell accept from decline.
 */
package com.att.agnclient.support;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public class PLAActivity extends Activity {
	
	private final static String PlaUrl = "file:///android_asset/PLA.html";
	private final static String TAG = "PLAActivity";
	private static EventLog sLog = EventLog.getInstance();

	/**
	 * Static, so all instances share it. onCreate resets it to false on every launch.
	 */
	private static boolean sLicenseAccepted = false;
	
	private WebView browser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLog = EventLog.getInstance();
		sLicenseAccepted = false;
		setContentView(R.layout.pla_accept);
		
		sLog.writeLn("PLAActivity has been started", true);
	
		showPLA();
	   
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		sLog.writeLn("Leaving PLAActivity", true);
	}

		   private void showPLA()
		   {
			   browser = (WebView) findViewById(R.id.pla_content);
			   browser.getSettings().setBuiltInZoomControls(true);
			   browser.loadUrl(PlaUrl);
		   } // end showPLA

		   public void onAccept(View  view){
	         	String ver = AGNCApp.getAppVersion();
	         	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	         	SharedPreferences.Editor spe = sp.edit();
	         	spe.putString("pref_accepted_pla_version", ver);
	         	// commit writes synchronously, so the accepted version is saved before the result
	         	// is set and the activity finishes.
	         	spe.commit();
	         	sLog.writeLn("User accepted PLA.  Updated licensed version name to " + ver, true);
	    		sLicenseAccepted = true;
	    		Intent res = new Intent();
	    		res.putExtra("com.att.agnclient.home.pla_accepted", sLicenseAccepted);
	    		setResult(Activity.RESULT_OK, res);
	    		finish();
		  } // end onAccept
		  
		   public void onDecline(View view){
			 	String ver = AGNCApp.getAppVersion();
			 	sLog.writeLn("User declined license agreement for version " + ver, true);
				sLicenseAccepted = false;
				Intent res = new Intent();
	    		res.putExtra("com.att.agnclient.home.pla_accepted", sLicenseAccepted);
	    		// Declining also returns RESULT_OK, with the extra set to false.
	    		setResult(Activity.RESULT_OK, res);
				finish();
		  } // end onDecline

		   @Override
		   public boolean onKeyDown(int keyCode, KeyEvent event) {
		        // Consumes the search key so it does nothing on this screen. Other keys get the
		        // default handling: Back, for example, finishes with no result set, which reaches
		        // the caller as canceled.
		        switch (keyCode) {
		        case KeyEvent.KEYCODE_SEARCH: 
		        	//here return true means stop event propagation
		            return true;
		        }
		        return super.onKeyDown(keyCode, event);
		    }
		  
} // end PLAActivity
