/*
 * Null-tolerant JSON and date helpers: missing or unparsable values come back as "", 0 or null
 * instead of throwing, and getDateFromTimestamp multiplies Unix seconds by 1000, so a missing key
 * yields the epoch.
 */
package com.ixvilin.net.utils;

import android.text.TextUtils;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static String optString(JSONObject json, String key)
	{
		String s=json.optString(key);
		// optString turns a JSON null into the literal text "null", which is mapped here to "".
		if (s.equals("null")) s="";
		return s;
	}
	public static long getLong(JSONObject json, String key)
	{
		long l=0;
		if (json.has(key))
		{
			try{l=json.getLong(key);}
			catch (JSONException e) {}
		}
		return l;
	}
	
	public static Timestamp getDate(String dateMySQLString)
	{
		Timestamp d=null;
		if (!TextUtils.isEmpty(dateMySQLString))
		{
			try {
				d=Timestamp.valueOf(dateMySQLString);
			} catch ( Exception e ) {
				Mylog.e("TIMESTAMP", "Invalid date value '" + dateMySQLString + "'");
			}
		}
		return d;
	}
	public static Timestamp getDateFromTimestamp(JSONObject json, String key)
	{
		return new Timestamp(getLong(json, key)*1000);
	}
}
