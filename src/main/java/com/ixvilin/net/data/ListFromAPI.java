/*
 * Describes one list as returned by the API: its id, name, alias, description, subscriber count,
 * photo URLs, warnapp total, the last ixvilin's id, title and time, and a state string. newList
 * builds one from a JSONObject and falls back to an empty instance if anything throws; Valid then
 * rejects that instance because its idlist is empty. getAlias falls back to the list name when no
 * alias was set, while getOriginalAlias returns the raw value.
 */
package com.ixvilin.net.data;

import android.text.TextUtils;

import com.ixvilin.net.utils.JSONUtils;
import com.ixvilin.net.utils.Mylog;

import java.sql.Timestamp;

import org.json.JSONObject;

public class ListFromAPI extends BasicNotify
{
	private static final String TAG = "List";

	private String idlist = "";
	private String listname = "";
	private String original_alias = "";
	private String descriptionBig = "";
	private int subscribers = 0;
	private String urlSmallPhoto = "";
	private String urlBigPhoto = "";
	private int warnapps_total = 0;
	private long warnapps_lastid = 0;
	/**
	 * With no initializer, these two are null on a default-constructed list.
	 */
	private String warnapps_lastIxvilinTitle;
	private Timestamp warnapps_lastIxvilinTime;
	private String list_state = "";

	/**
	 * True only for a non-null list with a non-empty idlist.
	 */
	public static Boolean Valid (ListFromAPI list)
	{
		return list != null && !TextUtils.isEmpty (list.idlist);
	}

	public ListFromAPI (String idlist, String listname, String alias, String descriptionBig, int subscribers, String urlSmallPhoto, String urlBigPhoto, int warnapps_total, long warnapps_lastid,
			String warnapps_lastIxvilinTitle, Timestamp warnapps_lastIxvilinTime, String list_state)
	{
		this.idlist = idlist;
		this.listname = listname;
		this.original_alias = alias;
		this.descriptionBig = descriptionBig;
		this.subscribers = subscribers;
		this.urlSmallPhoto = urlSmallPhoto;
		this.urlBigPhoto = urlBigPhoto;
		this.warnapps_lastid = warnapps_lastid;
		this.warnapps_total = warnapps_total;
		this.warnapps_lastIxvilinTitle = warnapps_lastIxvilinTitle;
		this.warnapps_lastIxvilinTime = warnapps_lastIxvilinTime;
		// Arguments are stored as given, with no null or empty checks; only getAlias and Valid
		// interpret empty values later.
		this.list_state = list_state;
	}
	
	/**
	 * Each JSON key maps to a field: "alias" to the raw alias, "smalliconurl" and "bigiconurl" to
	 * the photo URLs, "warnapps" to the total, "lastwid", "lastwtitle" and "lastwts" to the
	 * last-ixvilin fields.
	 */
	public static ListFromAPI newList (JSONObject json)
	{
		ListFromAPI l;
		try
		{
			l = new ListFromAPI (
					JSONUtils.optString (json, "idlist"),
					JSONUtils.optString (json, "listname"),
					JSONUtils.optString (json, "alias"),
					JSONUtils.optString (json, "description_big"),
					json.optInt ("subscribers"),
					JSONUtils.optString (json, "smalliconurl"),
					JSONUtils.optString (json, "bigiconurl"),
					json.optInt ("warnapps"),
					JSONUtils.getLong (json, "lastwid"),
					JSONUtils.optString (json, "lastwtitle"),
					JSONUtils.getDateFromTimestamp (json, "lastwts"),
					JSONUtils.optString (json, "list_state"));
		} catch (Exception e)
		{
			// Any exception while reading the JSON is logged and replaced with an empty list
			// instead of being passed to the caller.
			Mylog.e (TAG, e.getMessage ());
			e.printStackTrace ();
			l = new ListFromAPI ();
		}
		return l;
	}

	public ListFromAPI ()
	{
	}

	public String getIdlist ()
	{
		return idlist;
	}

	public void setIdlist (String idlist)
	{
		this.idlist = idlist;
	}

	public String getListname ()
	{
		return listname;
	}

	public void setListname (String listname)
	{
		this.listname = listname;
	}
	
	public String getAlias ()
	{
		// For example, alias "" and listname "News" give "News"; a null alias also falls back,
		// because TextUtils.isEmpty treats null as empty.
		return TextUtils.isEmpty (original_alias) ? listname : original_alias;
	}

	public String getOriginalAlias ()
	{
		return original_alias;
	}

	public void setOriginalAlias (String alias)
	{
		this.original_alias = alias;
	}

	public String getDescriptionBig ()
	{
		return descriptionBig;
	}

	public void setDescriptionBig (String descriptionBig)
	{
		this.descriptionBig = descriptionBig;
	}

	public int getSubscribers ()
	{
		return subscribers;
	}

	public void setSubscribers (int subscribers)
	{
		this.subscribers = subscribers;
	}

	public String getUrlSmallPhoto ()
	{
		return urlSmallPhoto;
	}

	public void setUrlSmallPhoto (String urlSmallPhoto)
	{
		this.urlSmallPhoto = urlSmallPhoto;
	}

	public String getUrlBigPhoto ()
	{
		return urlBigPhoto;
	}

	public void setUrlBigPhoto (String urlBigPhoto)
	{
		this.urlBigPhoto = urlBigPhoto;
	}

	public String getWarnapps_lastIxvilinTitle ()
	{
		return warnapps_lastIxvilinTitle;
	}

	public void setWarnapps_lastIxvilinTitle (String warnapps_lastIxvilinTitle)
	{
		this.warnapps_lastIxvilinTitle = warnapps_lastIxvilinTitle;
	}

	public long getWarnapps_lastid ()
	{
		return warnapps_lastid;
	}

	public void setWarnapps_lastid (long warnapps_lastid)
	{
		this.warnapps_lastid = warnapps_lastid;
	}

	public int getWarnapps_total ()
	{
		return warnapps_total;
	}

	public void setWarnapps_total (int warnapps_total)
	{
		this.warnapps_total = warnapps_total;
	}

	public Timestamp getWarnapps_lastIxvilinTime ()
	{
		return warnapps_lastIxvilinTime;
	}

	public void setWarnapps_lastIxvilinTime (Timestamp warnapps_lastIxvilinTime)
	{
		this.warnapps_lastIxvilinTime = warnapps_lastIxvilinTime;
	}

	public String getList_state ()
	{
		return list_state;
	}

	public void setList_state (String list_state)
	{
		this.list_state = list_state;
	}

	public Boolean getIsPrivate ()
	{
		// The match ignores case, so "private" also counts; any other value, including the default
		// "", gives false.
		return list_state.equalsIgnoreCase ("PRIVATE");
	}
	
	public Boolean canShowSubscribers ()
	{
		// Always true, whatever the list's fields hold.
		return true;
	}
}
