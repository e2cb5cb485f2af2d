/*
 * Robolectric tests of the home screen's hotspot list. setUp sets the access preferences, loads
 * the hotspots from WifiNetworkModelTest.hotspotsInRange, opens the home screen and keeps the list
 * and the WifiManager. Tests tap rows by SSID and answer the dialogs. They then read from the
 * WifiManager shadow which network was enabled or which saved networks remain.
 */
package com.att.agnclient.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.wifinetwork.WifiNetworkModelTest;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The list of hotspots in range on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {
	private ListView list;
	private WifiManager wm;

	@Before
	public void setUp() throws Exception {
		AppSettings.configureAccessPrefs("acct", "user", AGNCApp.AccessType.INTERNET);
		WifiNetworkModelTest.hotspotsInRange();
		wm = (WifiManager) AGNCApp.getInstance().getSystemService(Context.WIFI_SERVICE);
		list = AppRun.home().get().findViewById(R.id.wifi_list);
	}

	private AlertDialog tap(String ssid) {
		// Clicks every row whose SSID matches. With duplicates, the dialog returned is the one the
		// last click opened.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((AccessPoint) list.getAdapter().getItem(i)).getSSID().equals(ssid)) {
				// Builds a fresh row view and passes i as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The network the device was last told to join. */
	private WifiConfiguration joined() {
		// Runs the main-looper work the dialog queued, so the join has happened before the shadow
		// is read.
		AppRun.idle();
		// first is the network id of the last enableNetwork call; the saved configuration is
		// looked up by that id.
		return shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
	}

	@Test
	public void listShowsTheHotspotsInRangeWithCategoryAndSignal() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertNotNull(((ImageView) row.findViewById(R.id.level)).getDrawable());
			sb.append(((TextView) row.findViewById(R.id.ssid)).getText()).append('|');
		}
		// Rows are joined by '|'. Some SSID cells add a newline and a category line after the
		// name.
		assertEquals("AT&T Wi-Fi \nAT&T Wi-Fi|attwifi \nAT&T Wi-Fi|CoffeeShop|Office|HomeNet|LoopHotspot \nPartner|", sb.toString());
	}

	@Test
	public void tappingAHotspotSelectsIt() {
		tap("LoopHotspot").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// WifiConfiguration keeps the SSID in double quotes.
		assertEquals("\"LoopHotspot\"", joined().SSID);
	}

	@Test
	public void aPrivateHotspotAsksForItsPasscodeFirst() {
		AlertDialog passcode = tap("Office");
		EditText input = passcode.findViewById(R.id.editTextPasscodeInput);
		input.setText("office key");
		// showing the passcode keeps it a text field
		passcode.findViewById(R.id.show_password).performClick();
		// Only the class bits are compared, so variation flags do not matter.
		assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
		passcode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("\"Office\"", joined().SSID);
		// A WPA passcode is stored quoted, like the SSID.
		assertEquals("\"office key\"", joined().preSharedKey);
	}

	/** The device reports a wrong passcode: the app forgets that hotspot's network, and only that one. */
	@Test
	public void aWrongPasscodeForgetsOnlyThatHotspot() {
		AlertDialog passcode = tap("Office");
		((EditText) passcode.findViewById(R.id.editTextPasscodeInput)).setText("wrong key");
		passcode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// A supplicant disconnect with an authentication error is how the device reports a
		// rejected passcode.
		AGNCApp.getInstance().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		AppRun.idle();
		StringBuilder saved = new StringBuilder();
		for (WifiConfiguration c : wm.getConfiguredNetworks()) saved.append(c.SSID);
		// The Office network was removed, and the one other saved network, HomeNet, stayed.
		assertEquals("\"HomeNet\"", saved.toString());
	}
}
