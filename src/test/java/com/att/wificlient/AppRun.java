package com.att.wificlient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.PLAActivity;
import com.att.agnclient.support.SupportGenericAlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Runs the app as a user does, for the tests: the home screen is reached only through the licence screen. */
public final class AppRun {
	private AppRun() {
	}

	/** The home screen as the splash opens it ("startup"), with the licence answered by its Accept button. */
	public static ActivityController<NDHomeActivity> home() {
		// The "startup" extra is what the splash screen passes to the home screen.
		Intent home = new Intent(RuntimeEnvironment.getApplication(), NDHomeActivity.class).putExtra("startup", true);
		return throughLicence(home, true);
	}

	/**
	 * The home screen, then this access type chosen in Settings (stored under the settings screen's key, as it stores
	 * it: the first start resets it to Default) and back to the home screen.
	 */
	public static ActivityController<NDHomeActivity> home(AGNCApp.AccessType type) {
		ActivityController<NDHomeActivity> hc = home();
		AppSettings.setAccessType(type);
		// A full stop-restart cycle, so the home screen reads the new access type as on a return
		// from Settings.
		hc.pause().stop().restart().start().resume();
		idle();
		return hc;
	}

	/** Creates the home screen from this intent; on a first start it asks for the licence, which is answered by a button. */
	public static ActivityController<NDHomeActivity> throughLicence(Intent home, boolean accept) {
		ActivityController<NDHomeActivity> hc = Robolectric.buildActivity(NDHomeActivity.class, home).setup();
		ShadowActivity.IntentForResult pla;
		// Skips started activities with no component or of another class, until the licence
		// request is found.
		do {
			pla = shadowOf(hc.get()).getNextStartedActivityForResult();
		} while (pla.intent.getComponent() == null || !pla.intent.getComponent().getClassName().equals(PLAActivity.class.getName()));
		// The licence is requested with code 100.
		assertEquals(100, pla.requestCode);
		// The home screen is stopped while the licence screen is in front, as on a device.
		hc.pause().stop();
		PLAActivity licence = Robolectric.buildActivity(PLAActivity.class, pla.intent).setup().get();
		show("licence", licence);
		licence.findViewById(accept ? R.id.pla_accept_button : R.id.pla_decline_button).performClick();
		assertTrue(licence.isFinishing());
		// The licence's result goes back to the home screen as a real activity result.
		shadowOf(hc.get()).receiveResult(pla.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
		// Declining finishes the home screen, and a finishing activity is not restarted.
		if (!hc.get().isFinishing()) hc.restart().start().resume();
		idle();
		return hc;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds or the time is up; tells whether it holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The condition is checked after every idle and before the deadline test, so it is checked
		// at least once even with 0 ms.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// The pause lets background threads move on between idles of the main looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** The message of the alert the screen shows, waited for; null if none comes in time. */
	public static String alert(Activity a, long millis) {
		// The wait's result is not used: the lookup is repeated so that a missing alert gives
		// null.
		waitFor(() -> a.getFragmentManager().findFragmentByTag(SupportGenericAlertDialog.TAG) != null, millis);
		DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(SupportGenericAlertDialog.TAG);
		return d == null ? null : ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Prints the texts a screen shows. */
	public static void show(String name, Activity a) {
		StringBuilder sb = new StringBuilder("== " + name + " (" + a.getClass().getSimpleName() + ")");
		if (a.getActionBar() != null && a.getActionBar().getTitle() != null) sb.append(" [").append(a.getActionBar().getTitle()).append("]");
		texts(a.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		// Hidden views and their whole subtrees contribute no text.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
