/*
 * Tests the message screen of one list, for a device subscribed to citynews (L1) that has fetched
 * its two messages. subscribedToCityNews() registers the app, subscribes through the API and waits
 * until both messages are saved, and open() starts the screen for a list id. menu() builds the
 * options menu on a MenuBuilder, so its items can be found and performed. The tests cover marking
 * messages read and clearing their notification, pull-to-refresh against changed server data,
 * sharing a clicked message, and unsubscribing, both when the server agrees and when it refuses.
 */
package com.ixvilin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;

import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.database.IxviLinDB;
import com.ixvilin.net.utils.Util;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WarnappsActivityTest extends AppTestBase {

	private IxviLin main;

	/** The app started and subscribed to citynews (L1), whose two messages it has fetched. */
	private IxviLinDB subscribedToCityNews() throws Exception {
		main = registered();
		// The session id ends the path, and an empty list_password is enough for the public list
		// L1.
		call("device/subscribe/L1/" + Globals.getInstance().getAPISession(), "list_password=");
		// The subscription was made outside the app, so the subscribed lists are updated here to
		// make the app fetch L1 and its messages.
		Globals.getInstance().doUpdateSubscribedLists(true);
		IxviLinDB db = Globals.getInstance().getIxvilinDB();
		waitFor("messages fetched", () -> db.getWarnappsTimeline("L1").size() == 2);
		return db;
	}

	private static WarnappsActivity open(String idlist) {
		return Robolectric.buildActivity(WarnappsActivity.class,
				new Intent().putExtra(WarnappsActivity.INTENT_WARNAPPS_IDLIST, idlist)).setup().get();
	}

	private static ListView rows(WarnappsActivity screen) {
		return ((ListViewWarnapps) screen.findViewById(R.id.warnapps_lvwarnapps)).getRefreshableView();
	}

	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	private static Menu menu(WarnappsActivity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void readingAListTellsTheServerAndMarksItsMessagesRead() throws Exception {
		IxviLinDB db = subscribedToCityNews();
		// The fetched messages are saved unread again, and the global info is recounted so the
		// main screen's row 1 shows 2 pending.
		for (Ixvilin w : db.getWarnappsTimeline("L1")) {
			w.setRead(false);
			db.saveIxvilin(w);
		}
		Globals.getInstance().doUpdateGlobalWarnappsInfo();
		ListView mainRows = ((ListViewLists) main.findViewById(R.id.wamain_lvheaderlists)).getRefreshableView();
		assertEquals("2", IxviLinTest.text(row(mainRows, 1), R.id.listitem_list_tv_warnappspending));
		// Id 102 is the Road works message, as the refresh test shows. A notification with that id
		// is posted first, and reading the list must cancel it.
		Util.generateAndroidNewIxvilinNotification(app, 102, "Road works", "m", "");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(nm).getNotification(102) != null);

		ListView lv = rows(open("L1"));
		assertEquals("refresh header, list header, two messages, footer", 5, lv.getAdapter().getCount());
		assertEquals("City news", IxviLinTest.text(row(lv, 1), R.id.listitem_list_header_tv_alias));
		// Road works (102) sits above Market day (101), so the rows are newest first.
		assertEquals("Road works", IxviLinTest.text(row(lv, 2), R.id.listitem_ixvilin_title));
		assertEquals("Market day", IxviLinTest.text(row(lv, 3), R.id.listitem_ixvilin_title));

		// Opening the list marks its messages read in the background. The test waits until nothing
		// is pending, then checks that the server got both ids.
		waitFor("read", () -> db.getPendingReadWarnappsCount() == 0);
		assertTrue(server.device(Globals.getInstance().getIdDevice()).read.contains("101"));
		assertTrue(server.device(Globals.getInstance().getIdDevice()).read.contains("102"));
		assertNull(shadowOf(nm).getNotification(102));
		assertEquals(View.GONE, row(mainRows, 1).findViewById(R.id.listitem_list_tv_warnappspending).getVisibility());
	}

	@Test
	public void pullToRefreshSavesNewAndChangedMessagesAndDropsTheOnesTheServerNoLongerHas() throws Exception {
		IxviLinDB db = subscribedToCityNews();
		WarnappsActivity screen = open("L1");
		// The server data changes after the screen opened. The first message, 101, is removed; the
		// remaining one, 102, is retitled; and a new 103 is added.
		server.data.getJSONArray("warnapps").remove(0);
		server.data.getJSONArray("warnapps").getJSONObject(0).put("title", "Road works ahead");
		server.data.getJSONArray("warnapps").put(new JSONObject().put("idwarnapp", 103).put("idlist", "L1")
				.put("createdts", 1765300000L).put("title", "Parade").put("message", "Sunday at noon"));
		pullToRefresh(screen.findViewById(R.id.warnapps_lvwarnapps));
		// Row 2 is the first message row, after the refresh header and the list header. Parade
		// appearing there means the new message was saved as the newest.
		waitFor("refreshed", () -> IxviLinTest.text(row(rows(screen), 2), R.id.listitem_ixvilin_title).equals("Parade"));
		ArrayList<Ixvilin> timeline = db.getWarnappsTimeline("L1");
		assertEquals(2, timeline.size());
		// 103 comes before 102 because the timeline is newest first. The removed 101 is gone from
		// the local database as well.
		assertEquals(103, timeline.get(0).getIdwarnapp());
		assertEquals(102, timeline.get(1).getIdwarnapp());
		assertEquals("a changed message is saved", "Road works ahead", timeline.get(1).getTitle());
	}

	@Test
	public void clickingAMessageSharesItsTitleAndText() throws Exception {
		subscribedToCityNews();
		// An app that the message can be shared with.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.mail";
		target.activityInfo.name = "org.example.mail.Compose";
		target.activityInfo.applicationInfo = app.getApplicationInfo();
		// The resolve info is keyed on ACTION_SEND with type text/plain, so the share provider can
		// offer it as a target.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		WarnappsActivity screen = open("L1");
		Menu menu = menu(screen);
		MenuItem share = menu.findItem(R.id.menuwarnaps_share);
		// Sharing stays hidden until a message is chosen.
		assertFalse(share.isVisible());

		ListView lv = rows(screen);
		// Row 2 is the first message, Road works, whose title and text become the shared subject
		// and body.
		lv.performItemClick(row(lv, 2), 2, 0);
		assertTrue(share.isVisible());

		// The share provider fills the submenu with its targets, and performing item 0 sends the
		// share intent to the registered target.
		SubMenu targets = menu.addSubMenu("targets");
		((ShareActionProvider) MenuItemCompat.getActionProvider(share)).onPrepareSubMenu(targets);
		targets.performIdentifierAction(0, 0);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("Road works", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Main street is closed until Friday", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void unsubscribingDeletesTheListAndItsMessagesAndCloses() throws Exception {
		IxviLinDB db = subscribedToCityNews();
		WarnappsActivity screen = open("L1");
		// Unsubscribing first asks for confirmation, so the dialog's positive button must be
		// pressed before anything is sent.
		menu(screen).performIdentifierAction(R.id.menuwarnaps_unsubscribe, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("closed", screen::isFinishing);
		assertNull(db.getList("L1"));
		assertEquals(0, db.getWarnappsTimeline("L1").size());
		assertFalse(server.device(Globals.getInstance().getIdDevice()).lists.contains("L1"));
	}

	@Test
	public void aRefusedUnsubscriptionShowsTheApiError() throws Exception {
		IxviLinDB db = subscribedToCityNews();
		// The server forgets the device's subscriptions while the app still stores L1, so the
		// unsubscribe call is refused with 2003.
		server.device(Globals.getInstance().getIdDevice()).lists.clear();
		WarnappsActivity screen = open("L1");
		menu(screen).performIdentifierAction(R.id.menuwarnaps_unsubscribe, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog shows the server's error text with its code. The screen stays open and
		// nothing local is deleted: both messages remain.
		waitFor("error", () -> message(dialog()).equals("(ERR 2003) Not subscribed"));
		assertFalse(screen.isFinishing());
		assertEquals(2, db.getWarnappsTimeline("L1").size());
	}
}
