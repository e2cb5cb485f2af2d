package com.att.agnclient.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.att.agnclient.home.NDHomeActivity;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Works a preference screen as a user does: taps its entries and answers the dialogs they open. */
public final class PrefScreens {
	private PrefScreens() {
	}

	/** The nav drawer's Settings item of the home screen opens the settings hub. */
	public static Activity settings(NDHomeActivity home) {
		((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(null, 1, 1);
		// Drawer position 1 is the Settings row. The hub is built from the intent that click
		// started, and any other activity started before it is skipped.
		return Robolectric.buildActivity(CredentialPreferenceActivity.class, started(home, CredentialPreferenceActivity.class)).setup().get();
	}

	/** Taps the entry with this key and brings up the screen it starts. */
	public static <T extends Activity> T open(Activity a, String key, Class<T> screen) {
		tap(a, key);
		return Robolectric.buildActivity(screen, started(a, screen)).setup().get();
	}

	/** The next activity of this class that the activity started, or null. */
	public static Intent started(Activity a, Class<?> target) {
		Intent i;
		// Each call to getNextStartedActivity takes an intent off the queue. Intents of other
		// classes ahead of the match are dropped for later callers, and null comes back once the
		// queue is empty.
		do {
			i = shadowOf(a).getNextStartedActivity();
		} while (i != null && !i.getComponent().getClassName().equals(target.getName()));
		return i;
	}

	private static int position(ListView list, String key) {
		// Scans from the last row back, so with a duplicate key the last row wins. The result is
		// -1 when no row has the key.
		int i = list.getAdapter().getCount() - 1;
		while (i >= 0 && !key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) i--;
		return i;
	}

	/** The entry with this key that the screen's list shows, or null. */
	public static Preference find(Activity a, String key) {
		ListView list = a.findViewById(android.R.id.list);
		int i = position(list, key);
		return i < 0 ? null : (Preference) list.getAdapter().getItem(i);
	}

	/** Taps the entry with this key in the screen's list; the entry it tapped. */
	public static Preference tap(Activity a, String key) {
		ListView list = a.findViewById(android.R.id.list);
		int i = position(list, key);
		list.performItemClick(null, i, list.getItemIdAtPosition(i));
		// The tap's queued work has to run before a caller reads the dialog or the activity it
		// started.
		AppRun.idle();
		return (Preference) list.getAdapter().getItem(i);
	}

	/** Taps a text entry, types the text into its dialog and presses OK; the entry's summary. */
	public static String type(Activity a, String key, String text) {
		Preference p = tap(a, key);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// String.valueOf turns a null summary into "null" rather than throwing.
		return String.valueOf(p.getSummary());
	}

	/** Taps a list entry and picks the item with this text from its dialog. */
	public static void choose(Activity a, String key, String item) {
		tap(a, key);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Every row whose text matches is clicked. If no row matches, nothing is picked and
			// the dialog stays open.
			if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) items.performItemClick(null, i, i);
		}
		AppRun.idle();
	}
}
