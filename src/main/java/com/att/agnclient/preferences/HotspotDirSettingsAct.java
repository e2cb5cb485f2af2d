/*
 * Shows a hotspot directory settings screen whose entries open the region, update and
 * unpublished-hotspot activities, and hides the unpublished entry until the user draws a matching
 * shape. The activity wraps the inflated layout in a transparent gesture overlay, matches strokes
 * against a raw gesture library and, on a match, sets a flag and asks the nested fragment to
 * re-add the hidden entry. The activity and the fragment both write that flag to their saved state
 * under the same "cracked" key. After recreation the fragment therefore keeps the entry, and the
 * activity stops checking gestures. The up button returns to the credential preference screen.
 */
package com.att.agnclient.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.att.agnclient.database.HotspotRegionsAct;
import com.att.agnclient.database.UpdateHotspotDirAct;
import com.att.agnclient.wifiConnection.UnpublishedHotspotAct;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.ArrayList;

public class HotspotDirSettingsAct extends Activity implements OnGesturePerformedListener
{
	private GestureLibrary mGestureLib;
	/**
	 * A prediction must score above this before its name is looked at.
	 */
	private final float MIN_MATCHING_SCORE = 5.0f;
	/**
	 * Circle predictions must also clear this higher score before they count as a circle.
	 */
	private final float MIN_CIRCLE_SCORE = 9.0f;
	/**
	 * The shape that unlocks the entry; nothing shown reassigns it, so circle matches never unlock
	 * anything.
	 */
	private String mTargetShape = "triangle";
	/**
	 * Becomes true after the first match and is carried across recreation in the saved state.
	 */
	private boolean mCracked = false;
	/**
	 * Either created in onCreate or, after recreation, looked up from the fragment manager that
	 * restored it.
	 */
	private HotspotSettingsPrefFragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GestureOverlayView gestureOverlayView = new GestureOverlayView(this);

		// Transparent colours keep the drawn strokes invisible over the preference list.
		gestureOverlayView.setGestureColor(Color.TRANSPARENT);
		gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
		View inflate = getLayoutInflater().inflate(R.layout.preference_activity, null);
		gestureOverlayView.addView(inflate);
		gestureOverlayView.addOnGesturePerformedListener(this);

		if(savedInstanceState != null)
			mCracked = savedInstanceState.getBoolean("cracked");

		// After recreation the fragment manager has restored the fragment already
		if(savedInstanceState == null)
		{
			mFragment = new HotspotSettingsPrefFragment();
			// The container id belongs to the inflated layout, which is already a child of the
			// overlay.
			getFragmentManager().beginTransaction().add(R.id.edit_preference_content, mFragment).commit();
		}
		else
			mFragment = (HotspotSettingsPrefFragment) getFragmentManager().findFragmentById(R.id.edit_preference_content);
		mGestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);

		// The overlay, and with it gesture handling, becomes the content view only if the gesture
		// library loads.
		if(mGestureLib.load())
		{
			setContentView(gestureOverlayView);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("cracked", mCracked);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		ActionBar actionBar = this.getActionBar();
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setTitle("Wi-Fi Hotspot Directory Settings");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	public static class HotspotSettingsPrefFragment extends PreferenceFragment
	{
		private Preference mUnpublishedWifi = null;
		protected SharedPreferences mPrefs = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, 
								 Bundle savedInstanceState) 
		{
			// Masks the configuration's screenLayout down to its size bucket.
			int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			View root = super.onCreateView(inflater, container, savedInstanceState);

			if(null != root)
			{
				ListView list = (ListView) root.findViewById(android.R.id.list);

				if(layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				{
					float realDensity = Resources.getSystem().getDisplayMetrics().density;
					// Extra-large screens get a negative left padding scaled by the system
					// density, so density 2.0 gives -72 px; other sizes get a fixed 10 px on every
					// side.
					list.setPadding((int)(realDensity * -36), 0, 14, 0); 
				} 
				else
				{
					list.setPadding(10,10,10,10);
				}
			}
			return root;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mPrefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
			addPreferencesFromResource(R.xml.hotspot_dir_settings);

			// Locks the host activity to portrait when the app-wide flag asks for it.
			if(AGNCApp.isLockPortPrefs())
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			

			PreferenceScreen regions = (PreferenceScreen)findPreference("pref_hotspot_region");
			if(null != regions)
			{
				regions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						Intent intent = new Intent(getActivity(), HotspotRegionsAct.class);
						startActivity(intent);
						return true;
					}
				});
			}

			PreferenceScreen update = (PreferenceScreen)findPreference("pref_update_hotspot_directory");
			if(null != update)
			{
				update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						Intent intent = new Intent(getActivity(), UpdateHotspotDirAct.class);
						startActivity(intent);
						return true;
					}
				});
			}

			PreferenceScreen unpublished = (PreferenceScreen)findPreference("pref_unpublished_wifi_hotspots");
			if(null != unpublished)
			{
				unpublished.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						Intent intent = new Intent(getActivity(), UnpublishedHotspotAct.class);
						startActivity(intent);
						return true;
					}
				});
			}

			// Hidden until the gesture easter egg is performed
			mUnpublishedWifi = findPreference("pref_unpublished_wifi_hotspots");
			final PreferenceScreen preferenceScreen = getPreferenceScreen();
			// The preferences are inflated anew on every creation, so the entry is removed unless
			// it had been revealed before the recreation.
			if((null != preferenceScreen) && ((null == savedInstanceState) || !savedInstanceState.getBoolean("cracked")))
				preferenceScreen.removePreference(mUnpublishedWifi);
		}	

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			// Reads the flag from the host activity, so this fragment must be attached to
			// HotspotDirSettingsAct or the cast fails. This saved value is what onCreate checks to
			// decide whether to remove the entry.
			outState.putBoolean("cracked", ((HotspotDirSettingsAct) getActivity()).mCracked);
		}

		/**
		 * Called by the activity after a matching gesture. It does nothing if the entry was never
		 * found or there is no preference screen.
		 */
		public void restoreUnpublishedHotspotPreferences()
		{
			if((null != mUnpublishedWifi) && (null != getPreferenceScreen()))
			{
				getPreferenceScreen().addPreference(mUnpublishedWifi);
				Toast.makeText(getActivity(), "Easter Egg cracked!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing credential screen and clears the
			// activities above it. The startup extra is passed as false.
			Intent intent = new Intent(this, CredentialPreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startup", false);
			startActivity(intent);
		}

		// Returns true for every item, so all menu selections are consumed here, not just home.
		return true;
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		// Recognition runs for every gesture, but its results are only examined while the flag is
		// unset.
		ArrayList<Prediction> predictions = mGestureLib.recognize(gesture);

		if(!mCracked)
		{
			String userGesture = "";
			for (Prediction prediction : predictions)
			{
				// A "triangle" prediction scoring 6 passes this check and, matching the target,
				// unlocks the entry. A "circle" scoring 7 passes here but fails the 9.0 circle
				// check.
				if (prediction.score > MIN_MATCHING_SCORE)
				{
					if(prediction.name.startsWith("circle"))
					{
						if(prediction.score > MIN_CIRCLE_SCORE)
						{
							userGesture = "circle";
						}
					}
					else if(prediction.name.startsWith("triangle"))
					{
						userGesture = "triangle";
					}

					// Compared after each prediction. userGesture keeps any value set by an
					// earlier prediction in this loop.
					if(userGesture.equals(mTargetShape))
					{
						mCracked = true;
						mFragment.restoreUnpublishedHotspotPreferences();
					}
				}
			}
		}
	}
}
