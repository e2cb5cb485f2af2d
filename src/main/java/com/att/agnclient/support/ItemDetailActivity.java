/*
 * Hosts one help or support screen in full-screen mode. The "item" string extra from the launching
 * intent chooses the screen. onCreate matches that string against fixed titles and puts the
 * matching fragment in the window's root content view, passing the intent extras on to most
 * fragments. The "ACT_NAME" extra is kept in redirectedFrom so the Up button can return to
 * whichever screen opened this one. onDialogDone receives dialog results and forwards them to the
 * fragment now in the content view, cast to the type that dialog expects.
 */
package com.att.agnclient.support;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.att.agnclient.database.HotspotDataFragment;
import com.att.agnclient.database.RegionsOptionsDialogFragment;
import com.att.agnclient.database.RegionsSettingFragment;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.AboutBoxFragment;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.ViewLogFragment;
import com.att.agnclient.preferences.HotspotDirSettingsAct;
import com.att.wificlient.R;

public class ItemDetailActivity extends AGNCBaseActivity {
    private static final String TAG="ItemDetailActivity";
    /**
     * Set from the "ACT_NAME" extra in onCreate. It becomes null when that extra is absent, a case
     * onOptionsItemSelected handles.
     */
    private String redirectedFrom="";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Takes the hotspot directory entry out before the base class prepares the menu, so detail
        // screens never show it.
        menu.removeItem(R.id.item_hotspot_directory);
        return super.onPrepareOptionsMenu(menu);
    }    
    /**
     * Returns true for every item, so no selection reaches the base handler. Only the Up/Home id
     * causes navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        Intent intent;
        if (item.getItemId() == android.R.id.home) {
            // A missing ACT_NAME counts as no referrer, which keeps equals from running on null.
            // For example, when ItemListActivity opens this screen with only "item" set, Up goes
            // back to ItemListActivity.
            if(redirectedFrom==null)redirectedFrom="";
            if(redirectedFrom.equals("About"))
               intent = new Intent(this, AboutDetailsActivity.class);
            else if (redirectedFrom.equals("Update Wi-Fi Hotspot Service"))
               intent = new Intent(this, HotspotDirSettingsAct.class);
            else
               intent = new Intent(this, ItemListActivity.class);
               // There are no braces, so only the constructor belongs to the else. The clear-top
               // flag and the startup=false extra go on whichever of the three intents was chosen.
               // Clear-top closes any activities above an existing instance of the target in the
               // task.
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("startup", false);
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar ab = getActionBar();
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // This layout is set first, but every matched branch replaces android.R.id.content, so the
        // chosen fragment covers the whole window. If no title matches, this layout stays.
        setContentView(R.layout.activity_item_detail);

        // Show the fragment for the selected item in place of the content view.
        Bundle args = getIntent().getExtras();

        if (args != null) {
        	String item = args.getString("item");
        	redirectedFrom= args.getString("ACT_NAME");
        	
        	if (item != null){
        		// The item string is also the action bar title. It must exactly match one of the
        		// literals below, because compareTo == 0 is an exact, case-sensitive match.
        		ab.setTitle(item);
        		if (item.compareTo("FAQ") == 0)  {
        			ViewFAQFragment fragment = new ViewFAQFragment();
        			fragment.setArguments(getIntent().getExtras());
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        			Log.d("detailactivity", "detailfaq");
        		} else if (item.compareTo("Event Log") == 0) {
        			// The event log fills the screen.
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, ViewLogFragment.newInstance())
        			.commit();
        		} else if (item.compareTo("Contact Support") == 0) {
        			ContactSupportFragment fragment = new ContactSupportFragment();
        			fragment.setArguments(getIntent().getExtras());
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        		} else if (item.compareTo("Update Wi-Fi Hotspot Directory") == 0) {
        			HotspotDataFragment fragment = new HotspotDataFragment();
        			fragment.setArguments(getIntent().getExtras());
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        		} else if (item.compareTo("About") == 0) {
        			AboutBoxFragment fragment = new AboutBoxFragment();
        			fragment.setArguments(getIntent().getExtras());
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        		} else if (item.compareTo("License Agreement") == 0) {
        			// Built without the intent extras, unlike the other fragments here.
        			PLAViewFragment fragment = PLAViewFragment.newInstance();
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        		} else if (item.compareTo("Wi-Fi Hotspot Directory Regions") == 0) {
        			RegionsSettingFragment fragment = new RegionsSettingFragment();
        			fragment.setArguments(getIntent().getExtras());
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        		} else if (item.compareTo("Use of 3rd Party Software") == 0) {
        			SoftwareUseAttributionsFragment fragment = new SoftwareUseAttributionsFragment();
        			fragment.setArguments(getIntent().getExtras());
        			getFragmentManager().beginTransaction()
        			.replace(android.R.id.content, fragment)
        			.commit();
        		} else if (item.compareTo("Privacy Policy") == 0) {
        			// Opens the policy page in an external viewer through ACTION_VIEW. finish()
        			// then keeps this empty detail screen off the back stack.
        			final String uri="http://www.vendor.example/privacypolicy";
        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        			this.finish();
        		}
        	}
        }
      
    }
    @Override
    public void onDialogDone(String tag, Object cookie) 
    {
        // Only String cookies are accepted. Any other cookie, including null, returns before any
        // tag is checked, even for tags that never use the response.
        String response = null;
        if (cookie instanceof String)
            response = (String) cookie;
        else
            return;
    	// Each branch finds the fragment now in the root content view and casts it to the dialog's
    	// fragment type. If a different fragment is showing, the ClassCastException is caught and
    	// only logged.
    	if (tag.compareTo("HotspotDataDialogFragment") == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                try {
                    HotspotDataFragment imp = (HotspotDataFragment) fragment;
                    // The response text is not used in this branch; confirming the dialog just
                    // starts the database download.
                    imp.downloadDB();
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo("SupportEmailLogDialogFragment") == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                try {
                    ViewLogFragment imp = (ViewLogFragment) fragment;
                    imp.emailLogfile(response);
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo("SupportAlertDialog") == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                try {
                    // clear the log, refresh the activity so the new (erased) log is displayed
                    EventLog eLog = EventLog.getInstance();
                    // Clears the shared EventLog singleton before the view is rebuilt, so the new
                    // fragment reads an empty log.
                    eLog.clear();

                    ViewLogFragment newFragment = new ViewLogFragment();
                    newFragment.setArguments(getIntent().getExtras());
                	// A new ViewLogFragment replaces the current one, which would still show the
                	// old entries.
                	getFragmentManager().beginTransaction().replace(android.R.id.content, newFragment).commit();
                	
                    // display an alert to inform the user
                    String message = String.format(getString(R.string.dialog_prompt_log_was_cleared),eLog.getName());
                    // The log's name is formatted into the cleared-log prompt. Any exception in
                    // this block, including one from clear, is also logged as a casting failure.
                    String title = getString(R.string.dialog_title_event_log);
                    Log.d(TAG, message);
                    showAlertDialog(title, message);
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
        } else if (tag.compareTo("AlertDialogFragment") == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                try {
                    ContactSupportFragment imp = (ContactSupportFragment) fragment;
                    imp.doDialNumber(response);
                } catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo(RegionsOptionsDialogFragment.TAG) == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                try {
                	Log.d(TAG, "download db");
                	} catch (Exception e) {
                    Log.d(TAG, "casting failed: " + e.toString());
                }
            }
    	} else if (tag.compareTo("RegionsOptionsDeleteDialogFragment") == 0) {
            getFragmentManager().findFragmentById(android.R.id.content);
    	} else {
            Log.d(TAG, "no such call back method");
        }
    }
}
