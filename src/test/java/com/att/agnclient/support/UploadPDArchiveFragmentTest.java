/*
 * Fills the problem report form on the support tools screen, taps Upload and checks the request
 * the upload server receives and the result dialog the app shows. setUp starts the server on a
 * free port, opens the tools screen through PDToolsTest.tools and points pref_upload_url at the
 * server; tearDown stops it. upload resets the recorded dialogs first, so waiting for an alert
 * dialog succeeds only on the dialog this upload produced.
 */
package com.att.agnclient.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.att.wificlient.HttpClientRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.UploadServer;

/** Support tools -> Upload: the problem report form, the zip the app builds, the post to the upload stand-in. */
@RunWith(HttpClientRunner.class)
public class UploadPDArchiveFragmentTest {
	private UploadServer server;
	private PDToolsActivity tools;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; the File is the directory handed to the
		// server.
		server = new UploadServer(0, new File("target/uploads"));
		tools = PDToolsTest.tools();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_upload_url", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Fills the form (first name, last name, ticket), taps Upload and returns the message the app shows. */
	private String upload() {
		ShadowAlertDialog.reset();
		String[] form = { "Ann", "Lee", "T-1001", "ann@example.com", "ref-7", "no tunnel" };
		int[] ids = { R.id.txtFirstName, R.id.txtLastName, R.id.txtTicketNumber, R.id.txtUserEmail, R.id.txtReferenceCode, R.id.txtProblemDesc };
		for (int i = 0; i < ids.length; i++) ((EditText) tools.findViewById(ids[i])).setText(form[i]);
		tools.findViewById(R.id.btnUpload).performClick();
		// Allows up to 20 seconds for the background post and the dialog that reports its result.
		assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload PD Archive", shadowOf(done).getTitle().toString());
		return shadowOf(done).getMessage().toString();
	}

	@Test
	public void reportIsZippedAndPostedWithTheToolsDiagnostics() throws Exception {
		PDToolsTest.run(tools, "localhost", R.id.btnDNS, "Lookup Result");
		// Both tests press Upload once and idle before upload() fills the fields and presses
		// Upload again.
		tools.findViewById(R.id.btnUpload).performClick();
		AppRun.idle();
		assertEquals("The log was uploaded successfully.", upload());
		// A successful upload clears the form, so the first name field is empty afterwards.
		assertEquals("", ((EditText) tools.findViewById(R.id.txtFirstName)).getText().toString());
		assertEquals("AGNCU", server.fields.get("type"));
		assertEquals("T-1001", server.fields.get("ticketnum"));
		assertEquals("ann@example.com", server.fields.get("useremail"));
		assertEquals("no tunnel", server.fields.get("probdesc"));
		// No account is set in this run, so acct is none, and none also fills both name parts of
		// the archive name.
		assertEquals("none", server.fields.get("acct"));
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(server.zip)) {
			for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
			String diag = new String(zip.getInputStream(zip.getEntry("AGNC_diagnostics.log")).readAllBytes());
			// The DNS lookup run at the start is written to the diagnostics log with a CRLF line
			// end.
			assertTrue(diag, diag.contains(">>> DNS Lookup: localhost\r\n"));
		}
		// The entries come in a fixed order: diagnostics, netinfo, sysinfo, event log, then
		// logcat.
		assertEquals("[AGNC_diagnostics.log, AGNC_netinfo.log, AGNC_sysinfo.log, AGNC_event.log, logcat.log]", names.toString());
		assertTrue(server.zip.getName().matches("pd_a_none_none_\\d{8}_\\d{6}\\.zip"));
	}

	@Test
	public void successNeedsStatus200AndAZeroReturnCodeInTheFirst50Lines() {
		tools.findViewById(R.id.btnUpload).performClick();
		AppRun.idle();
		String failed = "Uploading archive failed: An error occurred when attempting to upload the log, please try again. Contact the helpdesk if the problem persists.";
		String[][] cases = { { "$$RETURNCODE=00000001\nok $$RETURNCODE=00000000\n", "The log was uploaded successfully." },
				{ "$$RETURNCODE=00000003\n", failed }, { "$$RETURNCODE=0000\n", failed }, { "no code\n", failed },
				{ "x\n".repeat(50) + "$$RETURNCODE=00000000\n", failed } };
		for (String[] c : cases) {
			server.answer = c[0];
			assertEquals(c[0], c[1], upload());
		}
		// A 500 status fails even when the body holds a zero return code.
		server.status = 500;
		server.answer = "$$RETURNCODE=00000000\n";
		assertEquals(failed, upload());
		// With the server stopped the post cannot connect, which gives the separate connectivity
		// message.
		server.stop();
		assertEquals("Uploading archive failed: Unable to contact the log server, please verify Internet connectivity using your web browser.", upload());
	}
}
