/*
 * Tests the main list screen: the rows and counts built from what is stored locally, a
 * pull-to-refresh that takes the server's subscriptions and drops lists the server no longer has,
 * and the screens that the menu and the rows open. Each test either stores data before the
 * activity starts or logs in through the base class's registered helper.
 */
package com.ixvilin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.database.IxviLinDB;

import java.sql.Timestamp;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IxviLinTest extends AppTestBase {

	private static ListFromAPI list(String idlist, String listname, String alias) {
		// A public list with the given id, name and alias, and every other field empty or zero.
		return new ListFromAPI(idlist, listname, alias, "", 0, "", "", 0, 0, "", null, "PUBLIC");
	}

	@Test
	public void startShowsStoredListsWithTheirUnreadCounts() throws Exception {
		Globals.getInstance().initApplicationContext(app);
		// With a device id already stored, the app starts without opening the registration screen.
		Globals.getInstance().setDeviceAPIValues("D1", "");
		IxviLinDB db = Globals.getInstance().getIxvilinDB();
		db.saveListFromAPI(list("L1", "citynews", "City news"), false);
		db.saveListFromAPI(list("L2", "weather", "Weather alerts"), false);
		// L1: one unread and one read message; L2: two unread, with the newest of all at 4,000,000
		// ms.
		db.saveIxvilin(new Ixvilin(1, "L1", new Timestamp(1000000), "Market", "m", null, false));
		db.saveIxvilin(new Ixvilin(2, "L1", new Timestamp(2000000), "Roads", "m", null, true));
		db.saveIxvilin(new Ixvilin(3, "L2", new Timestamp(3000000), "Storm", "m", null, false));
		db.saveIxvilin(new Ixvilin(4, "L2", new Timestamp(4000000), "Snow", "m", null, false));

		// The launcher intent from the manifest, so the test also checks that IxviLin is the
		// activity that launches.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		IxviLin main = (IxviLin) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(IxviLin.class), launch).setup().get();

		ListView lv = ((ListViewLists) main.findViewById(R.id.wamain_lvheaderlists)).getRefreshableView();
		ListAdapter rows = lv.getAdapter();
		assertEquals("refresh header and footer, two lists, subscribe row", 5, rows.getCount());
		// L2's last message is newer than L1's, so it sorts first; an alias row reads "alias
		// (listname)", then last title, total and unread.
		assertRow(rows.getView(1, null, lv), "Weather alerts (weather)", "Snow", "2", "2");
		assertRow(rows.getView(2, null, lv), "City news (citynews)", "Roads", "2", "1");
		assertEquals(View.VISIBLE, rows.getView(3, null, lv).findViewById(R.id.listitem_subscribe_bb).getVisibility());
		// A registered device does not open the registration screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	private static void assertRow(View row, String alias, String last, String total, String unread) {
		assertEquals(alias, text(row, R.id.listitem_list_tv_alias));
		assertEquals(last, text(row, R.id.listitem_list_tv_lastwarnapptitle));
		assertEquals(total, text(row, R.id.listitem_list_tv_warnappscount));
		assertEquals(unread, text(row, R.id.listitem_list_tv_warnappspending));
	}

	static String text(View parent, int id) {
		// Package-level, so GcmTest reads row texts with it too.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void pullToRefreshTakesTheServersListsAndDropsTheOthers() throws Exception {
		IxviLin main = registered();
		// Subscribes to L1 on the server only; the app learns of it at the refresh.
		call("device/subscribe/L1/" + Globals.getInstance().getAPISession(), "list_password=");
		IxviLinDB db = Globals.getInstance().getIxvilinDB();
		// L9 is stored locally but is not subscribed on the server, so the refresh removes it.
		db.saveListFromAPI(list("L9", "gone", "Gone"), false);
		db.saveIxvilin(new Ixvilin(9, "", new Timestamp(System.currentTimeMillis()), "Welcome", "m", null, false));

		ListViewLists lists = (ListViewLists) main.findViewById(R.id.wamain_lvheaderlists);
		pullToRefresh(lists);
		ListView lv = lists.getRefreshableView();
		// Five rows: header, footer, the no-list row for the Welcome message, City news and the
		// subscribe row.
		waitFor("refreshed", () -> lv.getAdapter().getCount() == 5);
		assertEquals(app.getString(R.string.list_nolist_listalias), text(lv.getAdapter().getView(1, null, lv), R.id.listitem_list_tv_alias));
		assertEquals("City news (citynews)", text(lv.getAdapter().getView(2, null, lv), R.id.listitem_list_tv_alias));
		assertNull(db.getList("L9"));
	}

	@Test
	public void menuAndRowsOpenTheirScreens() {
		Globals.getInstance().initApplicationContext(app);
		Globals.getInstance().setDeviceAPIValues("D1", "");
		Globals.getInstance().getIxvilinDB().saveListFromAPI(list("L1", "citynews", "City news"), false);
		IxviLin main = Robolectric.buildActivity(IxviLin.class).setup().get();
		// A bare menu for onCreateOptionsMenu to fill, so its items can be run without a toolbar.
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		ListView lv = ((ListViewLists) main.findViewById(R.id.wamain_lvheaderlists)).getRefreshableView();

		// Each action starts one activity, which started takes off the queue in the same order.
		menu.performIdentifierAction(R.id.menu_subscribe, 0);
		assertEquals(SubscribeActivity.class.getName(), started().getComponent().getClassName());
		menu.performIdentifierAction(R.id.menu_preferences, 0);
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
		menu.performIdentifierAction(R.id.menu_deviceinfo, 0);
		assertEquals(RegisterDeviceActivity.class.getName(), started().getComponent().getClassName());
		// Row 1 is L1, since row 0 is the refresh header; clicking it opens L1's timeline.
		lv.performItemClick(null, 1, 0);
		assertEquals("L1", started().getStringExtra(WarnappsActivity.INTENT_WARNAPPS_IDLIST));
		// Row 2 is the subscribe row; its view-all button opens the timeline with an empty idlist,
		// meaning every list.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.listitem_subscribe_bb_viewallwarnapps).performClick();
		assertEquals("", started().getStringExtra(WarnappsActivity.INTENT_WARNAPPS_IDLIST));
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}
}
