package com.att.agnclient.home;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * The "About" pane: application name and version.
 */
public class AboutBoxFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.about_box, container, false);

		((TextView) rootView.findViewById(R.id.about_app_name)).setText(R.string.app_name);
		((TextView) rootView.findViewById(R.id.about_version)).setText(
				getString(R.string.about_version, AGNCApp.getAppVersion()));
		return rootView;
	}
}
