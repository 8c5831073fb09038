/*
 * Mutable holder for three summary values (a last id, a total count of warnapps and the time of
 * the last Ixvilin), exposed through plain getters and setters that store what they are given
 * without checks.
 */
package com.ixvilin.net.data;

import java.sql.Timestamp;

/**
 * A plain holder. lastIxvilinTime stays null until it is set.
 */
public class GlobalWarnappsInfo
{
	private int lastId = 0;
	private int totalWarnapps = 0;
	private Timestamp lastIxvilinTime;

	public int getLastId ()
	{
		return lastId;
	}

	public void setLastId (int lastId)
	{
		this.lastId = lastId;
	}

	public int getTotalWarnapps ()
	{
		return totalWarnapps;
	}

	public void setTotalWarnapps (int totalWarnapps)
	{
		this.totalWarnapps = totalWarnapps;
	}

	public Timestamp getLastIxvilinTime ()
	{
		return lastIxvilinTime;
	}

	public void setLastIxvilinTime (Timestamp lastIxvilinTime)
	{
		this.lastIxvilinTime = lastIxvilinTime;
	}
}
