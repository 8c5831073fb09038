/*
 * Builds a notification from a push-message Bundle, parsing string extras such as "n_id",
 * "n_type", "n_created" and "n_delay" into typed fields, where a failed parse keeps the default.
 * The integer type and the NotificationType enum are kept in step by setType and
 * setNotificationType. convertToIxvilin hands the parsed id, list id, creation time, title and
 * message to a new Ixvilin.
 */
package com.ixvilin.net.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.ixvilin.net.utils.Mylog;

import java.sql.Timestamp;

public class GCMNotification
{
	public static enum NotificationType
	{
		UNKNOWN, IXVILIN, SERVERNOTIFICATION, CHECKSTATE, DO_INIT, NOT_IMPLEMENTED
	}

	/**
	 * The mapping is 0 UNKNOWN, 1 IXVILIN, 2 SERVERNOTIFICATION, 3 CHECKSTATE, 4 DO_INIT. Any
	 * other value gives NOT_IMPLEMENTED.
	 */
	public static NotificationType notificationTypeFromInt (int type)
	{
		return (type == 0
				? NotificationType.UNKNOWN
				: (type == 2 ? NotificationType.SERVERNOTIFICATION
						: (type == 1 ? NotificationType.IXVILIN
								: (type == 3 ? NotificationType.CHECKSTATE
										: (type == 4 ? NotificationType.DO_INIT : NotificationType.NOT_IMPLEMENTED)))));
	}

	public static int notificationTypeToInt (NotificationType notificationType)
	{
		// This is the inverse of notificationTypeFromInt, except that UNKNOWN and NOT_IMPLEMENTED
		// both map to 0; for example, type 7 reads as NOT_IMPLEMENTED but converts back to 0.
		return (notificationType == NotificationType.SERVERNOTIFICATION ? 2
				: (notificationType == NotificationType.IXVILIN ? 1 : (notificationType == NotificationType.CHECKSTATE ? 3
						: (notificationType == NotificationType.DO_INIT ? 4 : 0))));
	}

	private Bundle gcmExtras = null;
	private long idNotification = 0;
	private long delayMiliseconds = 0;
	private int type = 0;
	private NotificationType notificationType = NotificationType.UNKNOWN;
	private String title = "";
	private String message = "";
	private String idlist = "";

	private Timestamp created;

	public GCMNotification (Bundle extras)
	{
		gcmExtras = extras;
		try
		{
			// A missing, non-numeric or out-of-int-range value throws inside parseInt and leaves
			// idNotification at 0.
			idNotification = Integer.parseInt (extras.getString ("n_id"));
		} catch (Exception e)
		{
		}
		// created is null when "n_created" is absent or not in Timestamp.valueOf's "yyyy-mm-dd
		// hh:mm:ss" form.
		created = getDate (extras.getString ("n_created"));
		try
		{
			// setType is used so the enum is derived as well; if parsing fails, both stay at
			// UNKNOWN and 0.
			setType (Integer.parseInt (extras.getString ("n_type")));
		} catch (Exception e)
		{
			e.printStackTrace ();
		}
		// containsKey keeps the "" default when a key is absent, but a key present with a null
		// value still stores null.
		if (extras.containsKey ("n_idlist"))
			idlist = extras.getString ("n_idlist");
		if (extras.containsKey ("n_title"))
			title = extras.getString ("n_title");
		if (extras.containsKey ("n_message"))
			message = extras.getString ("n_message");
		if (extras.containsKey ("n_delay"))
		{
			try
			{
				// If "n_delay" is missing or unparsable, the delay stays 0 milliseconds.
				delayMiliseconds = Integer.parseInt (extras.getString ("n_delay"));
			} catch (Exception e)
			{
			}
		}
	}

	public long getIdNotification ()
	{
		return idNotification;
	}

	public void setIdNotification (long idNotification)
	{
		this.idNotification = idNotification;
	}

	public Timestamp getCreated ()
	{
		return created;
	}

	public void setCreated (Timestamp created)
	{
		this.created = created;
	}

	public int getType ()
	{
		return type;
	}

	public void setType (int type)
	{
		this.type = type;
		notificationType = notificationTypeFromInt (type);
	}

	public NotificationType getNotificationType ()
	{
		return notificationType;
	}

	public void setNotificationType (NotificationType notificationType)
	{
		this.notificationType = notificationType;
		type = notificationTypeToInt (notificationType);
	}

	public static Timestamp getDate (String dateMySQLString)
	{
		Timestamp d = null;
		// Null or empty input returns null without logging; only a non-empty string that valueOf
		// rejects is logged.
		if (!TextUtils.isEmpty (dateMySQLString))
		{
			try
			{
				d = Timestamp.valueOf (dateMySQLString);
			} catch (Exception ex)
			{
				Mylog.e ("TIMESTAMP", "Invalid date value '" + dateMySQLString + "'");
			}
		}
		return d;
	}

	public long getDelayMiliseconds ()
	{
		return delayMiliseconds;
	}

	public Bundle getGCMExtras ()
	{
		return gcmExtras;
	}

	public int getExtraInt (String propName)
	{
		// With no Bundle these give 0, "" and null. getInt only reads values stored as ints, while
		// the fields above are parsed from strings.
		return (gcmExtras == null ? 0 : gcmExtras.getInt (propName));
	}
	public String getExtraString (String propName)
	{
		return (gcmExtras == null ? "" : gcmExtras.getString (propName));
	}
	public Object getExtra (String propName)
	{
		return (gcmExtras == null ? null : gcmExtras.get (propName));
	}

	public Ixvilin convertToIxvilin ()
	{
		// The new Ixvilin is unread with no read time. An empty idlist becomes List.IDLIST_NOLIST.
		return new Ixvilin (idNotification, idlist, getCreated (), title, message, null, false);
	}

	public String getTitle ()
	{
		return title;
	}

	public String getMessage ()
	{
		return message;
	}

	public String getIdlist ()
	{
		return idlist;
	}
}
