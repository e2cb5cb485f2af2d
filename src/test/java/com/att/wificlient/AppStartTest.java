package com.att.wificlient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.support.PLAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app from its launcher intent, as a user does: splash, licence, home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Launcher intent -> SplashScreen -> (database installed, 3 s) -> the intent it starts. */
	static Intent startFromLauncher() throws InterruptedException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.att.wificlient");
		assertNotNull(launch);
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		show("splash", splash);
		for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The home screen opened from the splash, with the licence screen it asks for answered by pressing a button. */
	static ActivityController<NDHomeActivity> homeThroughLicence(boolean accept) throws InterruptedException {
		Intent home = startFromLauncher();
		assertEquals(NDHomeActivity.class.getName(), home.getComponent().getClassName());
		ActivityController<NDHomeActivity> hc = Robolectric.buildActivity(NDHomeActivity.class, home).setup();
		ShadowActivity.IntentForResult pla;
		do {
			pla = shadowOf(hc.get()).getNextStartedActivityForResult();
		} while (pla.intent.getComponent() == null || !pla.intent.getComponent().getClassName().equals(PLAActivity.class.getName()));
		assertEquals(100, pla.requestCode);
		PLAActivity licence = Robolectric.buildActivity(PLAActivity.class, pla.intent).setup().get();
		show("licence", licence);
		licence.findViewById(accept ? R.id.pla_accept_button : R.id.pla_decline_button).performClick();
		assertTrue(licence.isFinishing());
		shadowOf(hc.get()).receiveResult(pla.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return hc;
	}

	/** Prints the texts a screen shows. */
	static void show(String name, Activity a) {
		StringBuilder sb = new StringBuilder("== " + name + " (" + a.getClass().getSimpleName() + ")");
		if (a.getActionBar() != null && a.getActionBar().getTitle() != null) sb.append(" [").append(a.getActionBar().getTitle()).append("]");
		texts(a.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	@Test
	public void launcherOpensHomeScreenOnceTheLicenceIsAccepted() throws Exception {
		NDHomeActivity home = homeThroughLicence(true).get();
		show("home", home);
		assertFalse(home.isFinishing());
		assertTrue(AGNCApp.hasPlaBeenAccepted());
		assertNotNull(home.getFragmentManager().findFragmentById(R.id.conn_fragment));
		assertTrue(home.findViewById(R.id.conn_btn).isShown());
		assertTrue(((android.widget.ListView) home.findViewById(R.id.nav_drawer)).getAdapter().getCount() >= 5);
	}

	@Test
	public void decliningTheLicenceClosesTheHomeScreen() throws Exception {
		NDHomeActivity home = homeThroughLicence(false).get();
		assertTrue(home.isFinishing());
		assertFalse(AGNCApp.hasPlaBeenAccepted());
	}
}
