package com.att.agnclient.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: icon, title and a line of details. The "Do Not Sell My Data"
 * row carries a badge until the user has opened it once.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	// position of the "Do Not Sell My Data" row, as in NDHomeActivity.displayView
	private static final int DO_NOT_SELL_POSITION = 4;

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public static class NavDrawerItem {
		private String title;
		private int icon;
		private String details;

		public NavDrawerItem(String title, int icon, String details) {
			this.title = title;
			this.icon = icon;
			this.details = details;
		}

		public String getTitle() {
			return title;
		}

		public int getIcon() {
			return icon;
		}

		public String getDetails() {
			return details;
		}
	}

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, parent, false);
		}

		NavDrawerItem item = navDrawerItems.get(position);
		((ImageView) convertView.findViewById(R.id.nav_icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.nav_title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.nav_details)).setText(item.getDetails());

		boolean showBadge = AGNCApp.sUseCPPA && position == DO_NOT_SELL_POSITION && !AppSettings.getDoNotSellShowState();
		convertView.findViewById(R.id.nav_badge).setVisibility(showBadge ? View.VISIBLE : View.GONE);

		return convertView;
	}
}
