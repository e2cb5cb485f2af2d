package com.att.agnclient.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Support -> Customer Support Tools: ping, DNS lookup and traceroute to a host typed by the user (the system's ping). */
@RunWith(RobolectricTestRunner.class)
public class PDToolsTest {

	/** The support tools screen as the Support list opens it. */
	public static PDToolsActivity tools() {
		ItemListActivity list = SupportListTest.supportList();
		SupportListTest.tap(list, "Customer Support Tools");
		// This one intent serves both to bind the service and to build the screen.
		Intent i = shadowOf(list).getNextStartedActivity();
		// the screen binds the app's VPN service: the host hands it the service's own binder
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NativeVpnService.class),
				Robolectric.setupService(NativeVpnService.class).onBind(i));
		// The service binder must be registered before setup(), because the screen binds while it
		// starts.
		return Robolectric.buildActivity(PDToolsActivity.class, i).setup().get();
	}

	/** Types the host, presses the button and waits until the output shows the text; returns the output. */
	static String run(Activity tools, String host, int button, String until) {
		((EditText) tools.findViewById(R.id.txtHostIP)).setText(host);
		tools.findViewById(button).performClick();
		TextView out = tools.findViewById(R.id.txtCmdOutput);
		// The output is the assertion message, so a timeout shows what was printed. The wait is
		// capped at 20 s.
		assertTrue(out.getText().toString(), AppRun.waitFor(() -> out.getText().toString().contains(until), 20000));
		return out.getText().toString();
	}

	@Test
	public void pingDnsAndTracerouteShowTheirOutput() {
		PDToolsActivity tools = tools();
		tools.findViewById(R.id.btnPing).performClick();
		// With an empty host, Ping only shows this toast and starts nothing.
		assertEquals("You must enter an IP address or hostname", ShadowToast.getTextOfLatestToast());

		assertTrue(run(tools, "127.0.0.1", R.id.btnPing, "bytes from 127.0.0.1").startsWith("PING 127.0.0.1"));
		// Ping keeps running until Stop, which ends it before the next command.
		tools.findViewById(R.id.btnStop).performClick();
		AppRun.show("ping", tools);
		run(tools, "localhost", R.id.btnDNS, "Lookup Result: localhost resolves to: 127.0.0.1");
		String trace = run(tools, "127.0.0.1", R.id.btnTraceRoute, "Traceroute is complete.");
		AppRun.show("traceroute", tools);
		assertTrue(trace.contains("Tracing route to 127.0.0.1 [127.0.0.1] over a maximum of 30 hops:"));
	}

	@Test
	public void tracerouteTakesHopsAndTimesFromPingReplies() {
		PDToolsActivity tools = tools();
		String trace = run(tools, "localhost", R.id.btnTraceRoute, "Traceroute is complete.");
		// the first probe's echo reply names the target: one hop, timed by three pings
		assertTrue(trace, trace.matches("(?s).*\n  1 +[0-9.]+ ms +[0-9.]+ ms +[0-9.]+ ms  127\\.0\\.0\\.1\n.*"));
		// A local target takes one hop; a second hop line would mean the first reply was not
		// matched to the target.
		assertFalse(trace, trace.contains("hop number:  2"));
		// A host that cannot be resolved ends the output with this single error line.
		assertTrue(run(tools, "[::1", R.id.btnTraceRoute, "traceroute:").endsWith("traceroute: unknown host [::1\n"));
	}
}
