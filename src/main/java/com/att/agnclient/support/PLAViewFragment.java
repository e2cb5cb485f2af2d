package com.att.agnclient.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the license agreement read-only (Help list, "License Agreement"). Accepting it is done in
 * {@link PLAActivity}.
 */
public class PLAViewFragment extends Fragment {

	private final static String PlaUrl = "file:///android_asset/PLA.html";

	public static PLAViewFragment newInstance() {
		return new PLAViewFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView browser = new WebView(getActivity());
		browser.getSettings().setBuiltInZoomControls(true);
		browser.loadUrl(PlaUrl);
		return browser;
	}
}
