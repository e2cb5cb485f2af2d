/*
 * Drives the app from the package's launcher intent. The splash screen is built and waited on
 * until it finishes, and the intent it started is checked to target NDHomeActivity.
 * AppRun.throughLicence then creates the home screen and answers the licence with Accept or
 * Decline. One test checks that accepting leaves a working home screen and records the acceptance;
 * the other checks that declining finishes it.
 */
package com.att.wificlient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.att.agnclient.home.NDHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher intent, as a user does: splash, licence, home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Launcher intent -> SplashScreen -> (database installed, 3 s) -> the home screen it opens. */
	public static NDHomeActivity startFromLauncher(boolean acceptLicence) {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.att.wificlient");
		assertNotNull(launch);
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		AppRun.show("splash", splash);
		// Idles the main looper for up to 10 s, since the splash finishes only after its own
		// delay.
		assertTrue(AppRun.waitFor(splash::isFinishing, 10000));
		// The home intent comes from the splash itself, so it carries what the splash put into it
		// rather than anything the test builds.
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(NDHomeActivity.class.getName(), home.getComponent().getClassName());
		return AppRun.throughLicence(home, acceptLicence).get();
	}

	@Test
	public void launcherOpensHomeScreenOnceTheLicenceIsAccepted() {
		NDHomeActivity home = startFromLauncher(true);
		AppRun.show("home", home);
		assertFalse(home.isFinishing());
		assertTrue(AGNCApp.hasPlaBeenAccepted());
		assertNotNull(home.getFragmentManager().findFragmentById(R.id.conn_fragment));
		assertTrue(home.findViewById(R.id.conn_btn).isShown());
		// At least five drawer entries, not an exact count.
		assertTrue(((ListView) home.findViewById(R.id.nav_drawer)).getAdapter().getCount() >= 5);
	}

	@Test
	public void decliningTheLicenceClosesTheHomeScreen() {
		NDHomeActivity home = startFromLauncher(false);
		assertTrue(home.isFinishing());
		assertFalse(AGNCApp.hasPlaBeenAccepted());
	}
}
