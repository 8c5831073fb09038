/*
 * Extends ListFromAPI with local-only state: when the list was saved, how many warnapps are
 * unread, and the View showing it. The copy constructor takes every API field from a ListFromAPI
 * and leaves these three at their defaults.
 */
package com.ixvilin.net.data;

import android.view.View;

import java.sql.Timestamp;

public class List extends ListFromAPI
{
	/**
	 * Used by Ixvilin in place of an empty or null list id.
	 */
	public static final String IDLIST_NOLIST = ".";

	private Timestamp internal_savedtime;
	private int warnapps_unread = 0;
	/**
	 * No constructor sets this; only setInternal_listitemview fills it.
	 */
	private View internal_listitemview;

	public List (String idlist, String listname, String alias, String descriptionBig, int subscribers, String urlSmallPhoto, String urlBigPhoto, Timestamp internal_savedtime,
			int warnapps_total, int warnapps_unread, long warnapps_lastid, String warnapps_lastIxvilinTitle, Timestamp warnapps_lastIxvilinTime, String list_state)
	{
		super (idlist, listname, alias, descriptionBig, subscribers, urlSmallPhoto, urlBigPhoto, warnapps_total, warnapps_lastid, warnapps_lastIxvilinTitle, warnapps_lastIxvilinTime, list_state);
		this.internal_savedtime = internal_savedtime;
		this.warnapps_unread = warnapps_unread;
	}

	/**
	 * All inherited fields keep their defaults, including an empty idlist, so ListFromAPI.Valid
	 * returns false for it.
	 */
	public List ()
	{

	}

	public List (ListFromAPI listFromAPI)
	{
		// getOriginalAlias is used rather than getAlias, so an empty alias stays empty instead of
		// being replaced by the list name.
		super (listFromAPI.getIdlist (), listFromAPI.getListname (), listFromAPI.getOriginalAlias (), listFromAPI.getDescriptionBig (), listFromAPI.getSubscribers (), listFromAPI.getUrlSmallPhoto (),
				listFromAPI.getUrlBigPhoto (), listFromAPI.getWarnapps_total (), listFromAPI.getWarnapps_lastid (), listFromAPI.getWarnapps_lastIxvilinTitle (), listFromAPI.getWarnapps_lastIxvilinTime (),
				listFromAPI.getList_state ());
	}

	public Timestamp getInternal_savedtime ()
	{
		return internal_savedtime;
	}

	public void setInternal_savedtime (Timestamp internal_savedtime)
	{
		this.internal_savedtime = internal_savedtime;
	}

	public View getInternal_listitemview ()
	{
		return internal_listitemview;
	}

	public void setInternal_listitemview (View internal_listitemview)
	{
		this.internal_listitemview = internal_listitemview;
	}

	public int getWarnapps_unread ()
	{
		return warnapps_unread;
	}

	public void setWarnapps_unread (int warnapps_unread)
	{
		this.warnapps_unread = warnapps_unread;
	}

}
