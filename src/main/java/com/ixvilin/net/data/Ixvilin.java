/*
 * Holds one ixvilin message: its id, owning list id, title, message, creation time and read state,
 * built from a push notification or from a JSON object. setIdlist replaces an empty list id with
 * List.IDLIST_NOLIST, and equalsWithJSONIxvilin checks a stored copy against one parsed from JSON.
 * Extending BasicNotify gives it an optional listener slot.
 */
package com.ixvilin.net.data;

import android.text.TextUtils;

import com.ixvilin.net.Globals;
import com.ixvilin.net.utils.JSONUtils;

import java.sql.Timestamp;

import org.json.JSONObject;

public class Ixvilin extends BasicNotify
{
	private long idwarnapp = 0;
	private String idlist = "";
	private String title = "";
	private String message = "";
	private Timestamp created;
	private Boolean read = false;
	private Timestamp readtime;

	public static Boolean isValid (Ixvilin ixvilin)
	{
		// Only the id is checked; the title, message and list id may be empty.
		return ixvilin.idwarnapp > 0;
	}

	public Ixvilin (long idIxvilin, String idlist, Timestamp created, String title, String message, Timestamp readTime, Boolean read)
	{
		this.idwarnapp = idIxvilin;
		this.created = created;
		this.title = title;
		this.message = message;
		this.readtime = readTime;
		this.read = read;
		// This goes through setIdlist, so a null or empty list id is stored as IDLIST_NOLIST.
		setIdlist (idlist);
	}

	public long getIdwarnapp ()
	{
		return idwarnapp;
	}

	public void setIdwarnapp (long idwarnapp)
	{
		this.idwarnapp = idwarnapp;
	}

	public String getIdlist ()
	{
		return idlist;
	}

	public void setIdlist (String idlist)
	{
		this.idlist = TextUtils.isEmpty (idlist) ? List.IDLIST_NOLIST : idlist;
	}

	public String getTitle ()
	{
		return title;
	}

	public void setTitle (String title)
	{
		this.title = title;
	}

	public String getMessage ()
	{
		return message;
	}

	public void setMessage (String message)
	{
		this.message = message;
	}

	public Timestamp getCreated ()
	{
		return created;
	}

	public String getCreatedString ()
	{
		String s = "";
		if (created != null)
		{
			// Uses the device's date and time format settings from the application context, so the
			// same Timestamp can print differently on different devices.
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat (Globals.getInstance ().getApplicationContext ());
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat (Globals.getInstance ().getApplicationContext ());
			s = dateFormat.format (getCreated ()) + " " + timeFormat.format (getCreated ());
		}
		return s;
	}

	public void setCreated (Timestamp created)
	{
		this.created = created;
	}

	public static Ixvilin ixvilinFromJSON (JSONObject json)
	{
		// Items parsed from JSON always start unread, with no read time.
		return new Ixvilin (
				JSONUtils.getLong (json, "idwarnapp"),
				JSONUtils.optString (json, "idlist"),
				JSONUtils.getDateFromTimestamp (json, "createdts"),
				JSONUtils.optString (json, "title"),
				JSONUtils.optString (json, "message"),
				null,
				false);
	}
	
	public Boolean equalsWithJSONIxvilin (Ixvilin jsonIxvilin)
	{
		// Creation times are compared through their formatted strings, so times that differ below
		// the precision of that format count as equal; read state and read time are not compared.
		return jsonIxvilin.getIdwarnapp () == getIdwarnapp () &&
				jsonIxvilin.getIdlist ().equals (getIdlist ()) &&
				jsonIxvilin.getCreatedString ().compareTo (getCreatedString ()) == 0 &&
				jsonIxvilin.getTitle ().compareTo (getTitle ()) == 0 &&
				jsonIxvilin.getMessage ().compareTo (getMessage ()) == 0;
	}

	public Timestamp getReadtime ()
	{
		return readtime;
	}

	public void setReadtime (Timestamp readtime)
	{
		this.readtime = readtime;
	}

	public Boolean getRead ()
	{
		return read;
	}

	public void setRead (Boolean read)
	{
		this.read = read;
	}

}
