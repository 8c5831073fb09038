/*
 * Base class holding one optional listener; doBasicNotify passes the instance itself as sender and
 * does nothing while no listener is set.
 */
package com.ixvilin.net.data;

public abstract class BasicNotify
{
	private OnBasicNotify onBasicNotify;

	public OnBasicNotify getOnBasicNotify ()
	{
		return onBasicNotify;
	}

	public void setOnBasicNotify (OnBasicNotify onBasicNotify)
	{
		this.onBasicNotify = onBasicNotify;
	}

	public void doBasicNotify ()
	{
		if (onBasicNotify != null)
			onBasicNotify.onBasicNotify (this);
	}

	public interface OnBasicNotify
	{
		public void onBasicNotify (Object sender);
	}

}
