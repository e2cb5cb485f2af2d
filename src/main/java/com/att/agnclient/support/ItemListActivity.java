/*
 * Shows the help list and opens the chosen entry either in a side detail pane or on a separate
 * screen. onCreate decides the mode once: if the inflated layout has the detail container,
 * mDualPane is set, and showDetails swaps fragments into that container. Otherwise showDetails
 * starts ItemDetailActivity with the title as the "item" extra. A few entries skip both paths and
 * start another activity directly. Dialog results reach onDialogDone and go to the fragment in the
 * detail container.
 */
package com.att.agnclient.support;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.att.agnclient.database.HotspotDataFragment;
import com.att.agnclient.database.RegionsOptionsDialogFragment;
import com.att.agnclient.database.RegionsSettingFragment;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.AboutBoxFragment;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.ViewLogFragment;
import com.att.wificlient.R;

/**
 * An activity representing a list of Items. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ItemDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * This activity also implements the required {@link ItemListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class ItemListActivity extends AGNCBaseActivity 
	implements ItemListFragment.Callbacks {

	/**
	 * True only when the layout contains the detail container. The default false means
	 * single-pane.
	 */
	public boolean mDualPane;
	int mCurCheckPosition = 0;
	private static final String TAG="ItemListActivity";

	@Override
	protected void onStart() {
		super.onStart();
		// Set in onStart instead of onCreate, so the title and Up button are applied again each
		// time the activity becomes visible.
		ActionBar ab = getActionBar();
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle("Help");
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);
		Log.d(TAG, "run service");
	
		// The layout resource picked for the device decides the mode. The presence of the detail
		// container is the only signal checked.
		if (findViewById(R.id.item_detail_container) != null) {
			mDualPane = true;
		}
		Log.d("Ltest", "mDualPane: " + mDualPane);
		
		// On a fresh start no detail fragment is added here, even in dual-pane mode, so nothing
		// fills the pane until an item is picked.
		if (savedInstanceState == null) {
			if (mDualPane) { 
				Log.d("Ltest", "mDualPane: " + mDualPane);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.item_hotspot_directory);
		return super.onPrepareOptionsMenu(menu);
	}    
	/**
	 * Callback method from {@link ItemListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String item) {

		// Titles are compared exactly. In single-pane mode a title shows a fragment only if
		// ItemDetailActivity.onCreate lists the same string.
		showDetails(item);
		Log.d("select_item", item);

	}

	void showDetails(String item) {
		if (mDualPane) {		
			// Dual-pane fragments are created without arguments, while ItemDetailActivity passes
			// its intent extras to most of them.
			if (item.compareTo("FAQ") == 0) {
				Log.d("FAQ", "faq3");
				ViewFAQFragment newFragment = new ViewFAQFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
			
			} else if (item.compareTo("Event Log") == 0) {
				// The event log is shown in the detail pane.
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, ViewLogFragment.newInstance())
				.commit();
			} else if (item.compareTo("Contact Support") == 0) {
				ContactSupportFragment newFragment = new ContactSupportFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
			} else if (item.compareTo("Update Wi-Fi Hotspot Directory") == 0) {
				HotspotDataFragment newFragment = new HotspotDataFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
			} else if (item.compareTo("About") == 0) {
				AboutBoxFragment newFragment = new AboutBoxFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
			} else if (item.compareTo("License Agreement") == 0) {
				PLAViewFragment newFragment = PLAViewFragment.newInstance();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
			} else if (item.compareTo("Privacy Policy") == 0) {
				final String uri="http://www.vendor.example/privacypolicy";
				// Unlike single-pane mode, the list stays open after the policy page is launched.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } else if (item.compareTo("Wi-Fi Hotspot Directory Regions") == 0) {
            	RegionsSettingFragment newFragment = new RegionsSettingFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
            } else if (item.compareTo("Customer Support Tools") == 0) {
				// Customer Support Tools opens its own activity in either mode.
				startActivity(new Intent(this, PDToolsActivity.class));
	        } else if (item.compareTo("Use of 3rd Party Software") == 0) {
				SoftwareUseAttributionsFragment newFragment = new SoftwareUseAttributionsFragment();
				getFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, newFragment)
				.commit();
			}
		} else {

			if (item.compareTo("Privacy Policy") == 0) {
				final String uri="http://www.vendor.example/privacypolicy";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				// Finishing here keeps the list off the back stack behind the policy viewer.
				finish();
			} else if (item.compareTo("Customer Support Tools") == 0) {
				startActivity(new Intent(this, PDToolsActivity.class));
			} else {
				// Every other title goes to the detail screen, even one ItemDetailActivity does
				// not match, which then shows only its plain layout. Only "item" is set, so
				// ACT_NAME is absent there and its Up button comes back here.
				Intent detailIntent = new Intent(this, ItemDetailActivity.class);
				detailIntent.putExtra("item", item);
				startActivity(detailIntent);
			}
		}

	}

	// Shows the About box in the detail pane
	void showDefault() {
		// Needs the detail container in the layout, so it only fits dual-pane mode.
		AboutBoxFragment newFragment = new AboutBoxFragment();
		getFragmentManager().beginTransaction()
		.replace(R.id.item_detail_container, newFragment)
		.commit();
	}

    @Override
    public void onDialogDone(String tag, Object cookie) 
    {
        String response = null;
        // Non-String cookies, including null, end the method before any tag is checked.
        if (cookie instanceof String)
            response = (String) cookie;
        else
            return;
    	if (tag.compareTo("HotspotDataDialogFragment") == 0) {
            // In single-pane mode no fragment is placed in this container, so the lookup finds
            // none and the branch does nothing.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.item_detail_container);
            if (fragment != null) {
                try {
                    // If a fragment of another type is in the pane, the ClassCastException is
                    // caught and only logged.
                    HotspotDataFragment imp = (HotspotDataFragment) fragment;
                    imp.downloadDB();
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo("SupportEmailLogDialogFragment") == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.item_detail_container);
            if (fragment != null) {
                try {
                    ViewLogFragment imp = (ViewLogFragment) fragment;
                    imp.emailLogfile(response);
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo("SupportAlertDialog") == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.item_detail_container);
            if (fragment != null) {
                try {
                    // clear the log, refresh the activity so the new (erased) log is displayed
                    EventLog eLog = EventLog.getInstance();
                    // Clears the shared EventLog, then puts a new log fragment in the pane so it
                    // shows the emptied log.
                    eLog.clear();

                    ViewLogFragment newFragment = new ViewLogFragment();
                	getFragmentManager().beginTransaction().replace(R.id.item_detail_container, newFragment).commit();
                	
                    // display an alert to inform the user
                    String message = String.format(getString(R.string.dialog_prompt_log_was_cleared),eLog.getName());
                    String title = getString(R.string.dialog_title_event_log);
                    Log.d(TAG, message);
                    // The alert names the cleared log. Any exception in this block, including one
                    // from clear, is logged as a casting failure.
                    showAlertDialog(title, message);
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
        } else if (tag.compareTo("AlertDialogFragment") == 0) {
            // The fragment is in the detail pane.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.item_detail_container);
            if (fragment != null) {
                try {
                    ContactSupportFragment imp = (ContactSupportFragment) fragment;
                    imp.doDialNumber(response);
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo(RegionsOptionsDialogFragment.TAG) == 0) {
            getFragmentManager().findFragmentById(R.id.item_detail_container);
    	} else if (tag.compareTo("RegionsOptionsDeleteDialogFragment") == 0) {
            getFragmentManager().findFragmentById(R.id.item_detail_container);
        } else {
            Log.d(TAG, "no such call back method");
        }
    }
}
