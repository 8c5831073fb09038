/*
 * Checks the local database directly. Before each test two lists, A and B, are saved, along with
 * four messages: 1, 3 and 4 in A and 2 in B, with different creation times and read states. The
 * tests cover the timeline's order and filter, the pending-read queries, the per-list summaries
 * used for list rows, deleting a list with or without its messages, and the saved-time stamp.
 */
package com.ixvilin.net.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.ListFromAPI;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxviLinDBTest {
	private IxviLinDB db;

	private void message(long id, String idlist, long created, boolean read) {
		// The title is "t" plus the id, so a summary's last title shows which message was newest.
		db.saveIxvilin(new Ixvilin(id, idlist, new Timestamp(created), "t" + id, "m", null, read));
	}

	private static ListFromAPI list(String idlist) {
		return new ListFromAPI(idlist, "name" + idlist, "", "", 0, "", "", 9, 0, "", null, "");
	}

	@Before
	public void storeTwoListsAndTheirMessages() {
		db = new IxviLinDB(RuntimeEnvironment.getApplication());
		db.saveListFromAPI(list("A"), false);
		db.saveListFromAPI(list("B"), false);
		// Creation times give the newest-first order 2 (3000), 3 (2000), 1 (1000), 4 (500), and
		// only message 1 is read.
		message(1, "A", 1000, true);
		message(2, "B", 3000, false);
		message(3, "A", 2000, false);
		message(4, "A", 500, false);
	}

	private static String ids(ArrayList<Ixvilin> warnapps) {
		String s = "";
		for (Ixvilin w : warnapps)
			s += w.getIdwarnapp() + " ";
		return s.trim();
	}

	@Test
	public void timelineIsNewestFirstAndFilteredByList() {
		assertEquals("3 1 4", ids(db.getWarnappsTimeline("A")));
		// A null or empty list id means no filter: all four messages come back, in newest-first
		// order.
		assertEquals("2 3 1 4", ids(db.getWarnappsTimeline(null)));
		assertEquals("2 3 1 4", ids(db.getWarnappsTimeline("")));
		// Pending-read messages are the unread ones, 2, 3 and 4, kept in the same newest-first
		// order.
		assertEquals("2 3 4", ids(db.getPendingReadWarnapps()));
		assertEquals(3, db.getPendingReadWarnappsCount());

		Ixvilin read = db.getIxvilinByIdIxvilin(3);
		read.setRead(true);
		db.saveIxvilin(read);
		assertEquals(2, db.getPendingReadWarnappsCount());
		assertNull(db.getIxvilinByIdIxvilin(99));
	}

	@Test
	public void listsAreCountedFromTheirMessagesNewestFirstWithTheNoListRowWhenNeeded() {
		// B comes first because its last message, 2 at 3000, is newer than A's last, 3 at 2000. A
		// has 3 messages, of which 3 and 4 are unread.
		ArrayList<List> lists = db.getListsByLastIxvilin();
		assertEquals(2, lists.size());
		assertEquals("B", lists.get(0).getIdlist());
		assertEquals(3, lists.get(1).getWarnapps_total());
		assertEquals(2, lists.get(1).getWarnapps_unread());
		assertEquals("t3", lists.get(1).getWarnapps_lastIxvilinTitle());

		// A message with an empty list id at 4000 adds a no-list row, which sorts first as the
		// newest.
		message(5, "", 4000, false);
		lists = db.getListsByLastIxvilin();
		assertEquals(List.IDLIST_NOLIST, lists.get(0).getIdlist());
		assertEquals(1, lists.get(0).getWarnapps_unread());
	}

	@Test
	public void deletingAListTakesItsMessagesOnlyWhenAsked() {
		db.deleteList("B", false);
		assertNull(db.getList("B"));
		assertNotNull(db.getIxvilinByIdIxvilin(2));
		db.deleteList("A", true);
		assertNull(db.getList("A"));
		assertEquals("2", ids(db.getWarnappsTimeline(null)));
	}

	@Test
	public void savingAListStampsItsTimeUnlessKept() {
		// Every saved time is zeroed, so a fresh stamp is easy to tell apart.
		db.getDatabase().execSQL("UPDATE lists SET savedtime=0");
		ListFromAPI changed = list("A");
		changed.setDescriptionBig("new");
		// With true the saved time is kept at 0 while the description still changes. With false
		// the current time is stamped.
		db.saveListFromAPI(changed, true);
		assertEquals(0, db.getList("A").getInternal_savedtime().getTime());
		assertEquals("new", db.getList("A").getDescriptionBig());
		db.saveListFromAPI(changed, false);
		assertTrue(System.currentTimeMillis() - db.getList("A").getInternal_savedtime().getTime() < 60000);
		// Saving A again updates its row rather than adding one, so there are still two lists.
		assertEquals(2, db.getListsByLastIxvilin().size());
	}
}
