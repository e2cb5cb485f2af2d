/*
 * Fragment form of the license screen. It inflates the same layout as PLAActivity, loads the
 * bundled license HTML with JavaScript enabled, and passes accept and decline clicks on to the
 * host. Its static flag and log lines only record the choice. Saving the choice and ending the
 * screen are left to PLAActivity.onAccept and onDecline.
 */
package com.att.agnclient.support;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.R;

public class PLA_AcceptFragment extends Fragment {
	
	private final static String PlaUrl = "file:///android_asset/PLA.html";
	final static String TAG = "PLA_AcceptFragment";
	private EventLog eLog = EventLog.getInstance();

	private static boolean sLicenseAccepted = false;
	
	// factory for creating the fragment
	public static PLA_AcceptFragment newInstance() {
		PLA_AcceptFragment fragment = new PLA_AcceptFragment();
	    return fragment;
	}
	
	/**
	 * The bundle is ignored. This returns the same argument-less fragment as newInstance().
	 */
	public static PLA_AcceptFragment newInstance(Bundle args) {
		return newInstance();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With no parent container the fragment has no view, and the license page is never loaded.
		if (container == null)
		    return null;

		View v = inflater.inflate(R.layout.pla_accept, container, false);
		
		eLog = EventLog.getInstance();
		
		eLog.writeLn("FAQViewActivity has been started", true);
		
		showFAQ(v);
	   
		return v;
}	
		   private void showFAQ(View v) {
			   WebView browser = (WebView) v.findViewById(R.id.pla_content);
			   browser.getSettings().setBuiltInZoomControls(true);
			   browser.getSettings().setJavaScriptEnabled(true);
			   browser.loadUrl(PlaUrl);
		   } // end showfaq	

		   /**
		    * The host must be a PLAActivity; any other host makes the cast throw a
		    * ClassCastException after the choice is logged.
		    */
		   public void onAccept(View  view){
	    		sLicenseAccepted = true;
	    		Log.v(TAG, "onAccept = " + String.valueOf(sLicenseAccepted));
				eLog.writeLn("PLA_AcceptFragment" + "onAccept = " + String.valueOf(sLicenseAccepted), true);


				((PLAActivity) (getActivity())).onAccept(view);
		  } // end onAccept
		  
		   /**
		    * Logs the decline and then delegates to the host, which needs the same PLAActivity
		    * cast as onAccept.
		    */
		   public void onDecline(View view){
				sLicenseAccepted = false;
				eLog.writeLn("PLA_AcceptFragment" + "onDecline = " + String.valueOf(sLicenseAccepted), true);
				
				Log.v(TAG, "onDecline = " + String.valueOf(sLicenseAccepted));
				
		  
				((PLAActivity) (getActivity())).onDecline(view);
		  } // end onDecline
		   
		  
} // end PLA_AcceptFragment
