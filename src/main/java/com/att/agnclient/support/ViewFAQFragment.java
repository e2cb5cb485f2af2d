/*
 * Shows the FAQ page bundled in the app's assets inside a WebView with zoom controls and
 * JavaScript turned on. Each time a view is created, that is written to the event log. The
 * activity title is set to "FAQ" on start and again on resume.
 */
package com.att.agnclient.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.R;

public class ViewFAQFragment extends Fragment
{
	private static final String FaqUrl = "file:///android_asset/FAQ.html";
	public static String TAG = "ViewFAQFragment";
    private EventLog eLog = EventLog.getInstance();
	
	public static ViewFAQFragment newInstance()
	{
		ViewFAQFragment fragment = new ViewFAQFragment();
		return fragment;
	}

	public static ViewFAQFragment newInstance(Bundle param)
	{
		ViewFAQFragment fragment = newInstance();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
	    eLog.writeLn(TAG + " onCreateView()", true);
	    
	    super.onCreateView( inflater, container, savedInstanceState);

		// With no container there is nowhere to attach the view, so no view is created and no page
		// is loaded.
		if (container == null)
			return null;

		
    	View v = inflater.inflate(R.layout.view_faq_fragment, container, false);

    	WebView webview = (WebView)v.findViewById(R.id.faq_content);
    	webview.getSettings().setBuiltInZoomControls(true);
    	webview.getSettings().setJavaScriptEnabled(true);
    	webview.loadUrl(FaqUrl);

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SetTitle();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		SetTitle();
	}

	/**
	 * Needs an attached activity with an action bar. Running it from both onStart and onResume
	 * brings the title back after another screen has changed it.
	 */
	private void SetTitle()
	{
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().setTitle("FAQ");
	}

}
