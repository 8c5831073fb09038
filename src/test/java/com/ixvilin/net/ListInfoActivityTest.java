/*
 * Checks the list info screen against a list already cached in the local database. open() saves
 * list L1, backdates its saved time and starts the screen for that id. A copy saved a minute ago
 * is shown as stored. A copy saved three hours ago is fetched again from the server, so the shown
 * description and counts change to the server's.
 */
package com.ixvilin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;

import com.ixvilin.net.data.ListFromAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ListInfoActivityTest extends AppTestBase {

	/** Opens the info of citynews, with a copy of it in the cache saved that long ago. */
	private ListInfoActivity open(long savedAgo) {
		gcmRegistered();
		ListFromAPI cached = new ListFromAPI("L1", "citynews", "City news", "Cached text", 7, "", "", 0, 0, "", null, "PUBLIC");
		Globals.getInstance().getIxvilinDB().saveListFromAPI(cached, false);
		// Saving stamps the current time, so the row is backdated only after the save, by savedAgo
		// milliseconds. This age is what decides between showing the cached copy and fetching
		// again.
		Globals.getInstance().getIxvilinDB().getDatabase().execSQL("UPDATE lists SET savedtime=? WHERE idlist=?",
				new Object[] { System.currentTimeMillis() - savedAgo, "L1" });
		return Robolectric.buildActivity(ListInfoActivity.class,
				new Intent().putExtra(ListInfoActivity.INTENT_LIST_IDLIST, "L1")).setup().get();
	}

	@Test
	public void aRecentCopyIsShownFromTheCacheAndUpGoesBack() {
		// 60 * 1000 ms is one minute, well under two hours, so no fetch is expected and the cached
		// texts stay.
		ListInfoActivity screen = open(60 * 1000L);
		assertEquals("citynews", IxviLinTest.text(screen.findViewById(android.R.id.content), R.id.listinfo_tv_listname));
		assertEquals("City news", IxviLinTest.text(screen.findViewById(android.R.id.content), R.id.listinfo_tv_title));
		assertEquals("Cached text", IxviLinTest.text(screen.findViewById(android.R.id.content), R.id.listinfo_tv_description));
		assertEquals("7", IxviLinTest.text(screen.findViewById(android.R.id.content), R.id.listinfo_tv_followers));
		assertEquals(View.GONE, screen.findViewById(R.id.listinfo_ll_warnapps).getVisibility());

		// Up is handled here, towards the parent the manifest names; the host does the navigation.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(WarnappsActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
	}

	@Test
	public void aCopyOlderThanTwoHoursIsFetchedAgain() {
		// 3 * 3600 * 1000 ms is three hours, past the two-hour age, so the screen asks the server.
		// The test waits for the server's description to replace "Cached text".
		View content = open(3 * 3600 * 1000L).findViewById(android.R.id.content);
		waitFor("fetched", () -> IxviLinTest.text(content, R.id.listinfo_tv_description).equals("What happens in the city"));
		assertEquals("2", IxviLinTest.text(content, R.id.listinfo_tv_warnapps));
		assertEquals("0", IxviLinTest.text(content, R.id.listinfo_tv_followers));
	}
}
