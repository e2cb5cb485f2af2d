package com.att.agnclient.support;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.wificlient.R;

/**
 * The "About" screen. Selecting an item opens it in an
 * {@link ItemDetailActivity}.
 */
public class AboutDetailsActivity extends AGNCBaseActivity implements
		ItemListFragment.Callbacks
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_details);
	}
	
	/**
	 * The action bar is set up in onStart, so the title and the Up arrow are reapplied each time
	 * the screen becomes visible. This assumes getActionBar returns non-null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActionBar actBar = getActionBar();
		actBar.setIcon(android.R.color.transparent);
		actBar.setDisplayShowTitleEnabled(true);
		actBar.setTitle("About");
		actBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
       
		// Hides the hotspot directory item on this screen only, before the base class prepares the
		// rest of the menu.
		menu.removeItem(R.id.item_hotspot_directory);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Callback method from {@link ItemListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String item) {
		Intent detailIntent = new Intent(this, ItemDetailActivity.class);
		
		detailIntent.putExtra("item", item);
		// Tells ItemDetailActivity which screen launched it.
		detailIntent.putExtra("ACT_NAME", "About");
		
		startActivity(detailIntent);
	}

	/**
	 * Left empty on purpose. This screen has no dialog result to handle.
	 */
	@Override
	public void onDialogDone(String tag, Object object)
	{
	}
	
}
