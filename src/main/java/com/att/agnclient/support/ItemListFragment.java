package com.att.agnclient.support;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The list of help items. {@link ItemListActivity} shows every item it routes and
 * {@link AboutDetailsActivity} the About entries. A tap hands the item's title to the host
 * through {@link Callbacks}; the hosts route on these exact titles.
 */
public class ItemListFragment extends ListFragment {

	/**
	 * Hosts route on these exact texts, so renaming an entry also means changing the host that
	 * matches on it.
	 */
	private static final String[] SUPPORT_ITEMS = { "FAQ", "Event Log", "Contact Support",
			"Update Wi-Fi Hotspot Directory", "About", "License Agreement", "Privacy Policy",
			"Wi-Fi Hotspot Directory Regions", "Customer Support Tools", "Use of 3rd Party Software" };

	private static final String[] ABOUT_ITEMS = { "About", "License Agreement", "Privacy Policy",
			"Use of 3rd Party Software" };

	/**
	 * Implemented by every activity that hosts this fragment.
	 */
	public interface Callbacks {
		void onItemSelected(String item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the About host gets the shorter list; every other host gets the full list.
		String[] items = (getActivity() instanceof AboutDetailsActivity) ? ABOUT_ITEMS : SUPPORT_ITEMS;
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The host must implement Callbacks, or the cast fails with ClassCastException.
		super.onListItemClick(l, v, position, id);
		((Callbacks) getActivity()).onItemSelected((String) l.getItemAtPosition(position));
	}
}
