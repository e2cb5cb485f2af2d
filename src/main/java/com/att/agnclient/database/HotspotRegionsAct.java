package com.att.agnclient.database;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.HotspotDirSettingsAct;
import com.att.wificlient.R;

/**
 * Class {@link HotspotRegionsAct}<br>
 * Activity to select Wi-Fi Hotspots regions ..<br>
 *
 */
public class HotspotRegionsAct extends AGNCBaseActivity {

    /**
     * Holds "Home" when opened from the home screen. Any other value, including null, sends Up to
     * the directory settings screen.
     */
    String redirectedFrom = ""; // To know from which activity this activity is called

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_regions);

        // Fetch the intent for name of the previous activity as this is called from different activities
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            redirectedFrom = extras.getString("ACT_NAME");
    }

    /**
     * Method {@link HotspotRegionsAct#onStart}<br>
     * Sets up the Action bar<br>
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Wi-Fi Hotspot Directory Regions");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDialogDone(String status, Object extra) {
    }

    /**
     * Method {@link HotspotRegionsAct#onOptionsItemSelected}<br>
     *
     * @param item
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        switch (item.getItemId()) {
            case android.R.id.home: {

                Intent intent;
                // A missing ACT_NAME extra leaves null here. It is normalised so that equals() can
                // be called safely.
                if (redirectedFrom == null) {
                    redirectedFrom = "";
                }

                if (redirectedFrom.equals("Home")){
                    intent = new Intent(this, NDHomeActivity.class);

                } else {
                    intent = new Intent(this, HotspotDirSettingsAct.class);
                }
                // CLEAR_TOP returns to an existing instance of the target instead of stacking a
                // new one. startup=false is passed as an extra with that Intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("startup", false);
                startActivity(intent);

                break;
            }
            default:
                // Every menu item reports itself as handled, including unknown ones, so none reach
                // super.
                return true;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removes the entry that would reopen this directory screen from its own menu.
        menu.removeItem(R.id.item_hotspot_directory);
        return super.onPrepareOptionsMenu(menu);
    }

}
