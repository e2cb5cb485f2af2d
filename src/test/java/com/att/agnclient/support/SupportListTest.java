/*
 * Opens the Support and About screens from the home screen's nav drawer and taps each of their
 * rows. It checks which detail screen, fragment, activity or browser intent each row leads to, in
 * phone and two-pane (sw600dp) layouts. ITEMS and PANES are parallel arrays: PANES[i] is the
 * fragment class expected for ITEMS[i]. The helpers are also used by other tests: drawer and
 * supportList reach the screens, tap clicks a row by title, and detail builds the detail activity
 * that a tap started.
 */
package com.att.agnclient.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.att.agnclient.database.HotspotDataFragment;
import com.att.agnclient.database.RegionsSettingFragment;
import com.att.agnclient.home.AboutBoxFragment;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.ViewLogFragment;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The nav drawer's Support and About screens and every item they route, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class SupportListTest {
	/**
	 * The order must match the list exactly, because the phone test compares each position.
	 */
	static final List<String> ITEMS = Arrays.asList("FAQ", "Event Log", "Contact Support", "Update Wi-Fi Hotspot Directory",
			"About", "License Agreement", "Privacy Policy", "Wi-Fi Hotspot Directory Regions", "Customer Support Tools",
			"Use of 3rd Party Software");
	/**
	 * The nulls stand at Privacy Policy and Customer Support Tools, the two rows that start an
	 * activity instead of showing a pane.
	 */
	static final Class<?>[] PANES = { ViewFAQFragment.class, ViewLogFragment.class, ContactSupportFragment.class,
			HotspotDataFragment.class, AboutBoxFragment.class, PLAViewFragment.class, null, RegionsSettingFragment.class, null,
			SoftwareUseAttributionsFragment.class };

	/** Taps a nav drawer row of the home screen and returns the intent it starts. */
	static Intent drawer(NDHomeActivity home, int position) {
		ListView nav = home.findViewById(R.id.nav_drawer);
		// The row's view is built from the adapter and passed to the click, so a handler that
		// reads the clicked view gets a real one. These tests use row 2 for Support, row 3 for
		// About and row 4 for the do-not-sell page.
		nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
		return shadowOf(home).getNextStartedActivity();
	}

	/** The Support screen as the drawer opens it. */
	static ItemListActivity supportList() {
		return Robolectric.buildActivity(ItemListActivity.class, drawer(AppRun.home().get(), 2)).setup().get();
	}

	/** Taps the row with this title in the screen's list. */
	static void tap(Activity a, String title) {
		// The list fragment sits in item_list on the Support screen and in about_list on any other
		// screen, such as the About list.
		ListView lv = ((ListFragment) a.getFragmentManager().findFragmentById(a instanceof ItemListActivity ? R.id.item_list : R.id.about_list)).getListView();
		int i = 0;
		while (!title.equals(lv.getItemAtPosition(i))) i++;
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		AppRun.idle();
	}

	/** Taps the title and opens the detail screen it starts. */
	static ItemDetailActivity detail(Activity list, String title) {
		tap(list, title);
		Intent i = shadowOf(list).getNextStartedActivity();
		// The intent must target ItemDetailActivity and carry the tapped title in its item extra
		// before the activity is built from it.
		assertEquals(ItemDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(title, i.getStringExtra("item"));
		return Robolectric.buildActivity(ItemDetailActivity.class, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void phoneOpensEachItemInTheDetailScreen() {
		ItemListActivity list = supportList();
		AppRun.show("support", list);
		// On a phone-sized screen mDualPane is false, so each tap starts a separate detail
		// activity.
		assertFalse(list.mDualPane);
		ListView lv = ((ListFragment) list.getFragmentManager().findFragmentById(R.id.item_list)).getListView();
		assertEquals(ITEMS.size(), lv.getCount());
		for (int i = 0; i < ITEMS.size(); i++) assertEquals(ITEMS.get(i), lv.getItemAtPosition(i));

		ItemDetailActivity faq = detail(list, "FAQ");
		assertEquals("file:///android_asset/FAQ.html", shadowOf((android.webkit.WebView) faq.findViewById(R.id.faq_content)).getLastLoadedUrl());
		ItemDetailActivity about = detail(list, "About");
		AppRun.show("about", about);
		assertEquals("AT&T Global Network Client", text(about, R.id.about_app_name));
		assertEquals("Version 7.1.2", text(about, R.id.about_version));
		Fragment pla = detail(list, "License Agreement").getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("file:///android_asset/PLA.html", shadowOf((android.webkit.WebView) pla.getView()).getLastLoadedUrl());
		assertTrue(text(detail(list, "Use of 3rd Party Software"), R.id.tv3rd_party_software).contains("httpclient"));
		for (String t : new String[] { "Event Log", "Contact Support", "Update Wi-Fi Hotspot Directory", "Wi-Fi Hotspot Directory Regions" }) {
			// The expected class comes from PANES at the title's index in ITEMS; for Event Log,
			// index 1, that is ViewLogFragment.
			assertEquals(PANES[ITEMS.indexOf(t)], detail(list, t).getFragmentManager().findFragmentById(android.R.id.content).getClass());
		}
		tap(list, "Customer Support Tools");
		// This row starts PDToolsActivity directly, not a detail screen, so it is tapped without
		// detail.
		assertEquals(PDToolsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		tap(list, "Privacy Policy");
		Intent web = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example/privacypolicy", web.getDataString());
		// After the Privacy Policy tap the phone list is finishing; the two-pane test asserts the
		// opposite.
		assertTrue(list.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoPaneShowsEachItemBesideTheList() {
		ItemListActivity list = supportList();
		assertTrue(list.mDualPane);
		for (int i = 0; i < ITEMS.size(); i++) {
			tap(list, ITEMS.get(i));
			// Rows with a null pane start an activity instead. Their intents queue up and are read
			// after the loop in ITEMS order: the tools screen first, then the privacy page.
			if (PANES[i] != null) {
				assertEquals(ITEMS.get(i), PANES[i], list.getFragmentManager().findFragmentById(R.id.item_detail_container).getClass());
			}
		}
		AppRun.show("two-pane", list);
		assertEquals(PDToolsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("http://www.vendor.example/privacypolicy", shadowOf(list).getNextStartedActivity().getDataString());
		assertFalse(list.isFinishing());
	}

	@Test
	public void drawerOpensAboutAndDoNotSell() {
		NDHomeActivity home = AppRun.home().get();
		AboutDetailsActivity about = Robolectric.buildActivity(AboutDetailsActivity.class, drawer(home, 3)).setup().get();
		AppRun.show("about list", about);
		assertEquals(4, ((ListFragment) about.getFragmentManager().findFragmentById(R.id.about_list)).getListView().getCount());
		tap(about, "License Agreement");
		Intent i = shadowOf(about).getNextStartedActivity();
		assertEquals("License Agreement", i.getStringExtra("item"));
		assertEquals("About", i.getStringExtra("ACT_NAME"));

		// Drawer row 4 opens a web page with a VIEW intent instead of an app screen.
		Intent web = drawer(home, 4);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.com/privacy/do-not-sell", web.getDataString());
	}
}
