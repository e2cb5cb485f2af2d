/*
 * Checks the Contact Support screen in single-pane and two-pane layouts by expanding the first
 * country, tapping its first number and confirming the call prompt. Both tests share
 * callFirstNumber, which needs only the host activity and the fragment. They differ only in where
 * the fragment is found: the detail screen's content frame, or the list screen's detail container.
 */
package com.att.agnclient.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Support -> Contact Support: countries from the help-desk database, a number tapped, the call prompt, the dialer. */
@RunWith(RobolectricTestRunner.class)
public class ContactSupportTest {

	/** Opens the first country, taps its first number, answers "Call"; returns the intent the screen starts. */
	static Intent callFirstNumber(Activity host, ContactSupportFragment f) {
		shadowOf(host.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
		ExpandableListView countries = f.mExpandableList;
		// The group view is built straight from the adapter, so no layout pass is needed; Canada
		// must come first and at least five countries must load.
		assertEquals("Canada", ((TextView) countries.getExpandableListAdapter().getGroupView(0, false, null, countries).findViewById(R.id.country_name)).getText());
		assertTrue(countries.getExpandableListAdapter().getGroupCount() >= 5);
		countries.expandGroup(0);
		View number = countries.getExpandableListAdapter().getChildView(0, 0, true, null, countries);
		// Once group 0 is expanded, its header sits at flat position 0 and its first number at
		// position 1, which is the position clicked.
		countries.performItemClick(number, 1, 0);
		AppRun.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Canada\n+1 800 555 0142"));
		// The positive button starts the dialer; the intent is read from the host activity because
		// a fragment starts activities through its host.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void tappingANumberAsksThenOpensTheDialer() {
		ItemDetailActivity detail = SupportListTest.detail(SupportListTest.supportList(), "Contact Support");
		AppRun.show("contact support", detail);
		Intent dial = callFirstNumber(detail, (ContactSupportFragment) detail.getFragmentManager().findFragmentById(android.R.id.content));
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tel: data keeps the spaces of the number as the prompt shows it.
		assertEquals("tel:+1 800 555 0142", dial.getDataString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoPaneCallOpensTheDialer() {
		ItemListActivity list = SupportListTest.supportList();
		SupportListTest.tap(list, "Contact Support");
		Intent dial = callFirstNumber(list, (ContactSupportFragment) list.getFragmentManager().findFragmentById(R.id.item_detail_container));
		assertEquals("tel:+1 800 555 0142", dial.getDataString());
	}
}
