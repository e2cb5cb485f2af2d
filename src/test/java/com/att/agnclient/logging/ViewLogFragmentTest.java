/*
 * Checks the View Logs screen opened from the support tools. A unique line appended to the app's
 * event log file must appear in the log text view. Two quick two-finger taps on the scroll view
 * must then start a share chooser whose stream is a CRLF copy of the log. The touch helper builds
 * raw multi-pointer MotionEvents, so the gesture goes through the view's normal touch dispatch.
 */
package com.att.agnclient.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.att.agnclient.support.PDToolsActivity;
import com.att.agnclient.support.PDToolsTest;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Support tools -> View Logs: the app's event log on screen; a two-finger double tap shares it. */
@RunWith(RobolectricTestRunner.class)
public class ViewLogFragmentTest {

	/**
	 * Builds an event with one pointer per finger, ids counting up from 0, set 40 px apart on one
	 * row (x is 20, 60, and so on). The trailing arguments give meta and button state 0, x and y
	 * precision 1, and device id, edge flags, source and flags 0.
	 */
	static MotionEvent touch(long down, long at, int action, int fingers) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = 20 + 40 * i;
			c[i].y = 20;
		}
		return MotionEvent.obtain(down, at, action, fingers, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void showsTheEventLogAndSharesItOnATwoFingerDoubleTap() throws Exception {
		PDToolsActivity tools = PDToolsTest.tools();
		// a line at the end of the app's log file (each Robolectric sandbox has its own EventLog writer on that file)
		String line = "PDTools/I: event log test " + System.nanoTime();
		Files.write(Paths.get("/data/data/com.att.wificlient/logs/EventLog.txt"), (line + "\n").getBytes(), StandardOpenOption.APPEND);
		tools.findViewById(R.id.btnViewLogs).performClick();
		assertTrue(AppRun.waitFor(() -> tools.findViewById(R.id.text_log_view) != null
				&& ((TextView) tools.findViewById(R.id.text_log_view)).getText().toString().contains(line), 10000));

		View sv = tools.findViewById(R.id.log_scroll_view);
		long t = SystemClock.uptimeMillis();
		// The two taps start 120 ms apart. In each tap, the second finger lands after 10 ms and
		// lifts at 50 ms, and the first finger lifts at 60 ms. Pointer index 1 is placed in the
		// action's index bits by shifting it by ACTION_POINTER_INDEX_SHIFT.
		for (long d : new long[] { t, t + 120 }) {
			sv.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, 1));
			sv.dispatchTouchEvent(touch(d, d + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
			sv.dispatchTouchEvent(touch(d, d + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
			sv.dispatchTouchEvent(touch(d, d + 60, MotionEvent.ACTION_UP, 1));
		}
		Intent chooser = shadowOf(tools).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.att.wificlient.fileprovider", file.getAuthority());
		// the provider's root-path names the shared file, the log with CRLF line ends
		assertTrue(file.getPath().startsWith("/root/"));
		// Removing the first five characters, "/root", leaves the absolute path of the shared
		// file, whose lines must end in CRLF.
		assertTrue(new String(Files.readAllBytes(Paths.get(file.getPath().substring(5)))).contains(line + "\r\n"));
	}
}
