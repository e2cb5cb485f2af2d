package com.att.agnclient.support;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.logging.ViewLogFragment;
import com.att.wificlient.R;

import java.io.File;

/**
 * Hosts the support tools fragments and stays bound to NativeVpnService while it is visible, so
 * VPN status can be read.
 */
public class PDToolsActivity extends Activity {
	
	private NativeVpnService mVpnService = null;
	private boolean mBound = false;
	
	/**
	 * mVpnService and mBound are set only on connect, so callers must allow for a null service
	 * before then.
	 */
	private ServiceConnection mSvcConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// Bound to NativeVpnService, cast the IBinder and get the service instance
			NativeVpnService.LocalBinder localBinder = (NativeVpnService.LocalBinder) binder;
			mVpnService = localBinder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mVpnService = null;
			mBound = false;
		}
	
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Bind to NativeVpnService
	    Intent intent = new Intent(this, NativeVpnService.class);
	    // Binding in onStart and unbinding in onStop keeps the two calls matched across visibility
	    // changes.
	    bindService(intent, mSvcConnection, Context.BIND_AUTO_CREATE);
	    
		ActionBar ab = getActionBar();
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle("Customer Support Tools");
	}
    @Override
    protected void onStop() {
      super.onStop();
      // Unbinds only if onServiceConnected ran; mBound is then cleared so a later onStop does not
      // unbind twice.
      if (mBound) {
          unbindService(mSvcConnection);
          mBound=false;
      }
    }


	public void loadUploadFragment() {
		FragmentManager fm = getFragmentManager();
		// Replace whatever is in the fragment container view with this fragment, and
		// add the transaction to the back stack so the user can navigate back
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.pd_tools_fragment_container, UploadPDArchiveFragment.newInstance());
		// Added to the back stack so that Back returns to the previous tools fragment.
		transaction.addToBackStack(null).commit();
	}
	    
	public void loadViewLogFragment() {
		FragmentManager fm = getFragmentManager();
		// Replace whatever is in the fragment container view with this fragment, and
		// add the transaction to the back stack so the user can navigate back
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.pd_tools_fragment_container, ViewLogFragment.newInstance());
		transaction.addToBackStack(null).commit();
	}
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	if (item.getItemId() == android.R.id.home) {
    		Intent intent = new Intent(this, ItemListActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("startup", false);
    		startActivity(intent);
    	}
    	return true;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything shows an empty options menu.
		return true;
	}

	/**
	 * The diagnostics log is deleted on every onCreate, including recreation after rotation.
	 */
	private void manageFiles() {
		// delete file system diagnostic log if it already exists,
		// so each run of PDTools starts with a fresh log.
		File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// When the directory is null, new File(null, name) resolves the name against the working
		// directory.
		if (sdCard != null)
			sdCard.mkdirs();

		File diagLogFile = new File(sdCard,"AGNC_diagnostics.log");
		if(diagLogFile.exists() && diagLogFile.isFile())
			diagLogFile.delete();
	}

	/**
	 * False until the service is connected, and false for any status other than connected.
	 */
	public boolean isVpnConnected() {
		if (mBound && 
			mVpnService != null && 
			mVpnService.getVpnStatus() == NativeVpnService.ResultCode.VPN_STATUS_CONNECTED)
			return true;
		return false;
	}

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pd_tools_activity);

	    manageFiles();

	    // Add the first fragment only on a fresh start; otherwise it is restored
	     if (savedInstanceState == null) {
	        // On recreation the fragment manager restores the fragment, so adding it again would
	        // stack a duplicate.
	        getFragmentManager().beginTransaction().add(R.id.pd_tools_fragment_container, PDToolsFragment.newInstance()).commit();
	     }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
