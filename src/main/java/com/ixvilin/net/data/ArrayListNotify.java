/*
 * Keeps a list of object and callback pairs and, on doNotify, calls each stored callback in
 * insertion order with the fixed notifier object. disable and enable nest as a counter: while it
 * is above zero, doNotify only records that a call was missed, and the enable that brings the
 * counter back to zero sends one deferred notification.
 */
package com.ixvilin.net.data;

import java.util.ArrayList;

public class ArrayListNotify
{
	private ArrayList<ArrayListNotifyObject> objects = new ArrayList<ArrayListNotifyObject>();

	private int disabledCount = 0;
	private Boolean needNotify = false;
	private Object notifierObject;
	private Boolean allowDuplicateObjects;

	public ArrayListNotify (Object notifierObject, Boolean allowDuplicateObjects)
	{
		this.notifierObject = notifierObject;
		this.allowDuplicateObjects = allowDuplicateObjects;
	}

	public int indexOfNotificationObject (Object object)
	{
		int i;
		for (i = 0; i < objects.size (); i++)
		{
			ArrayListNotifyObject obj = objects.get (i);
			// Objects are matched by reference, so two equal but distinct objects count as
			// different entries.
			if (obj.object == object)
			{
				return i;
			}
		}
		return -1;
	}

	public Boolean addNotificationObject (Object object, OnNotify notify)
	{
		if (!allowDuplicateObjects)
		{
			int i = indexOfNotificationObject (object);
			if (i >= 0)
				return false;
		}
		return objects.add (new ArrayListNotifyObject (object, notify));
	}

	public int removeNotificationObject (Object object)
	{
		int r = 0;
		// Walks backwards so each removal does not shift the indexes still to be visited; every
		// pair for the object is removed and the count returned.
		for (int i = (objects.size () - 1); i >= 0; i--)
		{
			if (objects.get (i).object == object)
			{
				objects.remove (i);
				r++;
			}
		}
		return r;
	}

	public void doNotify ()
	{
		if (disabledCount > 0)
			needNotify = true;
		else
		{
			for (int i = 0; i < objects.size (); i++)
			{
				objects.get (i).notify.onNotify (notifierObject);
			}
		}
	}

	public void disable ()
	{
		disabledCount++;
	}

	public int getDisableds ()
	{
		return disabledCount;
	}

	public void enable ()
	{
		disabledCount--;
		// The counter is clamped at zero, so an unmatched enable cannot make a later disable
		// ineffective; after two disables, only the second enable sends the pending notification.
		if (disabledCount <= 0)
		{
			disabledCount = 0;
			if (needNotify)
			{
				// Cleared first, so several doNotify calls made while disabled collapse into this
				// single notification.
				needNotify = false;
				doNotify ();
			}
		}
	}

	public interface OnNotify
	{
		public void onNotify (Object notifierObject);
	}

	private class ArrayListNotifyObject
	{
		private Object object;
		private OnNotify notify;

		public ArrayListNotifyObject (Object object, OnNotify notify)
		{
			this.object = object;
			this.notify = notify;
		}
	}
}
