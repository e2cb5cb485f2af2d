/*
 * Shows a fixed notice about third-party software used by the app and sets the activity title
 * whenever the fragment comes into view. The factory methods only construct the fragment.
 * onCreateView fills the layout's text view with the notice. onStart and onResume both reset the
 * action bar title, so the title comes back after another screen has changed it.
 */
package com.att.agnclient.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.att.wificlient.R;

public class SoftwareUseAttributionsFragment extends Fragment
{

	public static SoftwareUseAttributionsFragment newInstance()
	{
		SoftwareUseAttributionsFragment fragment = new SoftwareUseAttributionsFragment();
		return fragment;
	}

	/**
	 * The bundle argument is not stored or attached, so the result is the same as from the
	 * no-argument factory.
	 */
	public static SoftwareUseAttributionsFragment newInstance(Bundle param)
	{
		SoftwareUseAttributionsFragment fragment = newInstance();
		return fragment;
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
	 * Needs the fragment to be attached to an activity that has an action bar.
	 */
	private void SetTitle()
	{
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().setTitle("Use of 3rd Party Software");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.use_of_3rd_party_sw, container, false);

		TextView et = (TextView) v.findViewById(R.id.tv3rd_party_software);
		
		// The leading newline makes the notice start one line below the top of the text view.
		String msgContent  = "\n";
		msgContent += "This program contains software developed by The Apache Software Foundation:\n\n";
		msgContent += "Apache HttpComponents (httpclient-4.3.1.jar, httpcore-4.3.jar, httpmime-4.3.1.jar)\n\n";
		msgContent += "Project Website: http://hc.apache.org/index.html\n\n";
		msgContent += "Copyright 1999-2013 Apache Software Foundation\n\n";
		msgContent += "License: Apache 2.0 - http://hc.apache.org/license.html";
	
		et.setText(msgContent);
		
		return v;
	}
}
