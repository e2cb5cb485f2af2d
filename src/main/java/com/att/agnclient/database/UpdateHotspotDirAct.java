/*
 * Shows the activity_update_hotspot_dir layout under an action bar titled "Update Wi-Fi Hotspot
 * Directory". The Up button leads back to HotspotDirSettingsAct, and the hotspot directory menu
 * item is hidden on this screen.
 */
package com.att.agnclient.database;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.preferences.HotspotDirSettingsAct;
import com.att.wificlient.R;

/**
 * Update Hotspot Directory
 */
public class UpdateHotspotDirAct extends AGNCBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_hotspot_dir);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Update Wi-Fi Hotspot Directory");
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
			// HotspotDirSettingsAct in the task instead of stacking a new copy on top.
			Intent intent = new Intent(this, HotspotDirSettingsAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startup", false); // flag that this is not called as part of start-up 
			startActivity(intent);
		}
		// Returns true for every item, so the base class's menu handling is never reached from
		// here.
		return true;
	}

	// Hide the hotspot directory menu item
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removed before the superclass call, so the base class prepares the menu without this
		// item.
		menu.removeItem(R.id.item_hotspot_directory);
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onDialogDone(String tag, Object cancelled) {
		// ignore
	}

}
