/*
 * Keeps two tables in one SQLite file: lists, written whole from API data, and warnapps, one row
 * per message with a read flag. Saving goes through saveIxvilin and saveListFromAPI, and reading
 * goes through queryWarnapps and listFrom, which turn cursor rows back into Ixvilin and List
 * objects. getListsByLastIxvilin does not trust the counts saved with a list; it works them out
 * again from the warnapps table. All calls share the one writable database that the helper opens,
 * and disable and enable wrap a batch of them in a transaction.
 */
package com.ixvilin.net.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ixvilin.net.R;
import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.ListFromAPI;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The local store: the subscribed lists as the API gave them, and the warnapps (messages) with
 * their read state. Times are kept as milliseconds.
 */
public class IxviLinDB extends SQLiteOpenHelper {
	/**
	 * Messages with the same created time fall back to the higher id first; in SQLite a NULL
	 * created sorts last under DESC.
	 */
	private static final String ORDER_NEWEST_FIRST = "created DESC, idwarnapp DESC";
	/**
	 * Needed only to read the localized alias of the "." list.
	 */
	private Context context;

	public IxviLinDB(Context context) {
		// Version 1 of the database file; onCreate runs only when the file does not exist yet.
		super(context, "ixvilin.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE lists (idlist TEXT PRIMARY KEY, listname TEXT, alias TEXT, description_big TEXT,"
				+ " subscribers INTEGER, smalliconurl TEXT, bigiconurl TEXT, warnapps INTEGER, lastwid INTEGER,"
				+ " lastwtitle TEXT, lastwts INTEGER, list_state TEXT, savedtime INTEGER)");
		db.execSQL("CREATE TABLE warnapps (idwarnapp INTEGER PRIMARY KEY, idlist TEXT, created INTEGER,"
				+ " title TEXT, message TEXT, read INTEGER, readtime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		// SQLiteOpenHelper opens the database on the first call and hands the same instance back
		// after that, so repeated calls cost little.
		return getWritableDatabase();
	}

	/**
	 * Starts a batch: the writes up to the matching enable() are made in one transaction. Calls
	 * nest, and each thread has its own batch.
	 */
	public void disable() {
		getDatabase().beginTransaction();
	}

	/**
	 * Ends the innermost batch and always marks it successful; the writes are committed only when
	 * the outermost batch ends, and every enable must follow a disable on the same thread.
	 */
	public void enable() {
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
	}

	/**
	 * The row is keyed by idwarnapp, so saving the same id again replaces the whole row, read
	 * state and readtime included.
	 */
	public void saveIxvilin(Ixvilin w) {
		ContentValues v = new ContentValues();
		v.put("idwarnapp", w.getIdwarnapp());
		v.put("idlist", w.getIdlist());
		v.put("created", millis(w.getCreated()));
		v.put("title", w.getTitle());
		v.put("message", w.getMessage());
		v.put("read", w.getRead() ? 1 : 0);
		v.put("readtime", millis(w.getReadtime()));
		// CONFLICT_REPLACE deletes the old row and inserts this one, so no column of the old row
		// is kept.
		getDatabase().insertWithOnConflict("warnapps", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * idwarnapp is the primary key, so at most one row matches; null when none does.
	 */
	public Ixvilin getIxvilinByIdIxvilin(long idIxvilin) {
		ArrayList<Ixvilin> found = queryWarnapps("idwarnapp=?", new String[] { Long.toString(idIxvilin) }, null);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The warnapps of one list, newest first; a null or empty idlist gives those of all lists.
	 */
	public ArrayList<Ixvilin> getWarnappsTimeline(String idlist) {
		if (TextUtils.isEmpty(idlist))
			return queryWarnapps(null, null, null);
		return queryWarnapps("idlist=?", new String[] { idlist }, null);
	}

	public ArrayList<Ixvilin> getPendingReadWarnapps() {
		return queryWarnapps("read=0", null, null);
	}

	/**
	 * Counts in SQL rather than loading rows, unlike getPendingReadWarnapps.
	 */
	public int getPendingReadWarnappsCount() {
		return (int) DatabaseUtils.queryNumEntries(getDatabase(), "warnapps", "read=0", null);
	}

	/**
	 * Saves or replaces the list. Unless keepSavedTime, it is stamped with the current time, which
	 * SearchLists reads to tell when its cached copy expires.
	 */
	public void saveListFromAPI(ListFromAPI l, Boolean keepSavedTime) {
		// Columns that are not put stay unchanged on update; on insert they become NULL.
		ContentValues v = new ContentValues();
		v.put("idlist", l.getIdlist());
		v.put("listname", l.getListname());
		v.put("alias", l.getOriginalAlias());
		v.put("description_big", l.getDescriptionBig());
		v.put("subscribers", l.getSubscribers());
		v.put("smalliconurl", l.getUrlSmallPhoto());
		v.put("bigiconurl", l.getUrlBigPhoto());
		v.put("warnapps", l.getWarnapps_total());
		v.put("lastwid", l.getWarnapps_lastid());
		v.put("lastwtitle", l.getWarnapps_lastIxvilinTitle());
		v.put("lastwts", millis(l.getWarnapps_lastIxvilinTime()));
		v.put("list_state", l.getList_state());
		// keepSavedTime is unboxed here, so it must not be null; with true, a list that is new to
		// the table gets a NULL savedtime, which getList returns as a null Timestamp.
		if (!keepSavedTime)
			v.put("savedtime", System.currentTimeMillis());
		// An update that matches no row returns 0 and the list is inserted instead, so each idlist
		// has at most one row.
		if (getDatabase().update("lists", v, "idlist=?", new String[] { l.getIdlist() }) == 0)
			getDatabase().insert("lists", null, v);
	}

	/**
	 * The list as it was saved, or null when it is not stored.
	 */
	public List getList(String idlist) {
		Cursor c = getDatabase().query("lists", null, "idlist=?", new String[] { idlist }, null, null, null);
		try {
			// The finally block closes the cursor even when listFrom throws.
			return c.moveToFirst() ? listFrom(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Every stored list, and the "." list when there are warnapps without a list, with their total,
	 * unread count and last warnapp taken from the warnapps stored here; the list with the newest
	 * last warnapp comes first.
	 */
	public ArrayList<List> getListsByLastIxvilin() {
		ArrayList<List> lists = new ArrayList<List>();
		Cursor c = getDatabase().query("lists", null, null, null, null, null, null);
		while (c.moveToNext())
			lists.add(listFrom(c));
		c.close();
		// The "." list has no row in the lists table; it is added in memory only, and only while
		// at least one warnapp carries that idlist.
		if (DatabaseUtils.queryNumEntries(getDatabase(), "warnapps", "idlist=?", new String[] { List.IDLIST_NOLIST }) > 0) {
			List noList = new List();
			noList.setIdlist(List.IDLIST_NOLIST);
			noList.setOriginalAlias(context.getString(R.string.list_nolist_listalias));
			lists.add(noList);
		}
		// Each list costs three queries: total, unread, and the newest warnapp, which is found
		// with limit 1 in queryWarnapps' newest-first order.
		for (List l : lists) {
			String[] args = new String[] { l.getIdlist() };
			l.setWarnapps_total((int) DatabaseUtils.queryNumEntries(getDatabase(), "warnapps", "idlist=?", args));
			l.setWarnapps_unread((int) DatabaseUtils.queryNumEntries(getDatabase(), "warnapps", "idlist=? AND read=0", args));
			ArrayList<Ixvilin> last = queryWarnapps("idlist=?", args, "1");
			l.setWarnapps_lastid(last.isEmpty() ? 0 : last.get(0).getIdwarnapp());
			l.setWarnapps_lastIxvilinTitle(last.isEmpty() ? "" : last.get(0).getTitle());
			// With no warnapps, the time stays null and the list sorts after every list that has
			// one.
			l.setWarnapps_lastIxvilinTime(last.isEmpty() ? null : last.get(0).getCreated());
		}
		// Descending by time: a at 1000 ms and b at 2000 ms gives 1, so b comes first;
		// Collections.sort is stable, so ties keep the order of the table query with "." last.
		Collections.sort(lists, new Comparator<List>() {
			@Override
			public int compare(List a, List b) {
				long ta = millisOrZero(a.getWarnapps_lastIxvilinTime());
				long tb = millisOrZero(b.getWarnapps_lastIxvilinTime());
				return ta < tb ? 1 : (ta > tb ? -1 : 0);
			}
		});
		return lists;
	}

	/**
	 * Deletes the list and, with deleteWarnapps, its warnapps.
	 */
	public void deleteList(String idlist, Boolean deleteWarnapps) {
		// Deleting a list that is not stored does nothing; without deleteWarnapps its messages
		// stay and still show in the all-lists timeline.
		String[] args = new String[] { idlist };
		getDatabase().delete("lists", "idlist=?", args);
		if (deleteWarnapps)
			getDatabase().delete("warnapps", "idlist=?", args);
	}

	/**
	 * Rows come newest first; limit is SQL LIMIT text such as "1", and null means no limit.
	 */
	private ArrayList<Ixvilin> queryWarnapps(String where, String[] args, String limit) {
		ArrayList<Ixvilin> warnapps = new ArrayList<Ixvilin>();
		Cursor c = getDatabase().query("warnapps", null, where, args, null, null, ORDER_NEWEST_FIRST, limit);
		while (c.moveToNext()) {
			warnapps.add(new Ixvilin(c.getLong(c.getColumnIndexOrThrow("idwarnapp")),
					c.getString(c.getColumnIndexOrThrow("idlist")),
					timestamp(c, "created"),
					c.getString(c.getColumnIndexOrThrow("title")),
					c.getString(c.getColumnIndexOrThrow("message")),
					timestamp(c, "readtime"),
					c.getInt(c.getColumnIndexOrThrow("read")) != 0));
		}
		c.close();
		return warnapps;
	}

	/**
	 * Builds the list from the values saved with it; getListsByLastIxvilin overwrites the counts
	 * and the last warnapp afterwards.
	 */
	private static List listFrom(Cursor c) {
		return new List(c.getString(c.getColumnIndexOrThrow("idlist")),
				c.getString(c.getColumnIndexOrThrow("listname")),
				c.getString(c.getColumnIndexOrThrow("alias")),
				c.getString(c.getColumnIndexOrThrow("description_big")),
				c.getInt(c.getColumnIndexOrThrow("subscribers")),
				c.getString(c.getColumnIndexOrThrow("smalliconurl")),
				c.getString(c.getColumnIndexOrThrow("bigiconurl")),
				timestamp(c, "savedtime"),
				c.getInt(c.getColumnIndexOrThrow("warnapps")),
				0,
				c.getLong(c.getColumnIndexOrThrow("lastwid")),
				c.getString(c.getColumnIndexOrThrow("lastwtitle")),
				timestamp(c, "lastwts"),
				c.getString(c.getColumnIndexOrThrow("list_state")));
	}

	/**
	 * A NULL column gives null rather than a Timestamp at 0 ms, because getLong would read NULL as
	 * 0.
	 */
	private static Timestamp timestamp(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		return c.isNull(i) ? null : new Timestamp(c.getLong(i));
	}

	private static Long millis(Timestamp t) {
		return t == null ? null : t.getTime();
	}

	/**
	 * Lets the sort compare lists with no time as the earliest possible one.
	 */
	private static long millisOrZero(Timestamp t) {
		return t == null ? 0 : t.getTime();
	}
}
