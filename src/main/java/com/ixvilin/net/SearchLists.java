/*
 * Fetches lists from the server: a text search over all lists, and a lookup of one list by id. The
 * lookup answers from the local database, the network or both, depending on the Update mode.
 * Results reach the caller only through the callback interfaces.
 */
package com.ixvilin.net;

import android.text.TextUtils;

import com.ixvilin.net.data.List;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_GetList;
import com.ixvilin.net.internet.Api_GetLists;
import com.ixvilin.net.utils.Mylog;

import java.util.ArrayList;

public class SearchLists {	
	/**
	 * NOT_FOUND fetches only when the database has no row, CACHE_EXPIRED also refetches stale
	 * rows, and ALLWAYS always refetches.
	 */
	public static enum Update {NOT_FOUND, CACHE_EXPIRED, ALLWAYS};
	private static final String LOG = "SearchLists";
	
	public static interface OnSearchLists {
		void onSearched(ArrayList<ListFromAPI> lLists);
	}
	
	
	public static void doSearchLists(final OnSearchLists onSearchLists, String searchText) {
		new Api_GetLists(new ApiResponse.OnExecuted() {
			@Override
			public void onExecuted(ApiResponse r, Boolean bResult) {
				// The response is cast to Api_GetLists whatever bResult is; with a null callback
				// the result is dropped.
				if (onSearchLists!=null) {
					final Api_GetLists apiGetLists = (Api_GetLists) r;
					onSearchLists.onSearched(apiGetLists.getList());
				}
			}
		}, searchText, null);
	}
	
	public static interface OnSearchList {
		void onSearched(List list);
	}
	/**
	 * The callback can run twice: first with the cached list, then when the refetch finishes. A
	 * failed fetch falls back to the cached list or an empty List.
	 */
	public static void doSearchListByID(final OnSearchList onSearchList, final String idlist, Update forceUpdate) {
		if (idlist == null || TextUtils.isEmpty(idlist.trim())) {
			onSearchList.onSearched(new List());
		} else if (idlist.equals(List.IDLIST_NOLIST)) {
			List dbList = Globals.getInstance().getIxvilinDB().getList(idlist);
			if (dbList==null) {
				dbList = new List();
				dbList.setIdlist(List.IDLIST_NOLIST);
				dbList.setOriginalAlias(Globals.getInstance().getApplicationContext().getString(R.string.list_nolist_listalias));
			}
			onSearchList.onSearched(dbList);				
		} else {
			final List lastList = Globals.getInstance().getIxvilinDB().getList(idlist);
			List dbList = lastList;
			if (forceUpdate == Update.ALLWAYS) {
				if (lastList!=null) onSearchList.onSearched(lastList);
				dbList = null;	
			} else if (dbList!=null && forceUpdate == Update.CACHE_EXPIRED && dbList.getInternal_savedtime()!=null) {				
				long diff = System.currentTimeMillis() - dbList.getInternal_savedtime().getTime();
				// Two hours is 7,200,000 ms, so a row saved three hours ago gives a diff of
				// 10,800,000 and is refetched; a saved time more than a second in the future also
				// counts as stale.
				if (diff < -1000 || diff > (60*60*1000*2)) { // older than 2 hours
					Mylog.i(LOG,"Cache time need to resync list "+dbList.getAlias()+" by diff "+diff);
					onSearchList.onSearched(dbList);
					dbList = null;
				}				
			} 
			if (dbList==null) {
				new Api_GetList(new ApiResponse.OnExecuted() {
							@Override
							public void onExecuted(ApiResponse r, Boolean bresult) {
								Api_GetList apiGetList = (Api_GetList) r;
								if (bresult) {
									List list = new List(apiGetList.getList());
									onSearchList.onSearched(list);
								} else if (lastList!=null) {
									onSearchList.onSearched(lastList);									
								} else {
									onSearchList.onSearched(new List());									
								}
							}
						}, idlist, true, null);
			} else {
				onSearchList.onSearched(dbList);
			}
		}
	}
}
