/*
 * Formats Timestamps for display: getLongTime gives clock time with a date prefix when not today,
 * getShortTime defers to DateUtils, and getElapsedTime builds a localized time-ago string from
 * resource words. getElapsedTime peels off whole years, months and days with elapsed(), then
 * hours, minutes and seconds by millisecond division, all from one advancing clone, so each span
 * is counted in one unit only.
 */
package com.ixvilin.net.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ixvilin.net.Globals;
import com.ixvilin.net.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;

public class ElapsedTime {
	private static String smallDateFormat="";
	
	public static int elapsed(Calendar before, Calendar after, int field) {
	    Calendar clone = (Calendar) before.clone(); // Otherwise changes are been reflected.
	    // Starts at -1 because the loop always steps once past after: Jan 1 to Mar 15 by MONTH
	    // steps to Feb 1, Mar 1 and Apr 1 and returns 2, while a before later than after returns
	    // -1.
	    int elapsed = -1;
	    while (!clone.after(after)) {
	        clone.add(field, 1);
	        elapsed++;
	    }
	    return elapsed;
	}
	public static String getSmallDateFormat()
	{
		if (TextUtils.isEmpty(smallDateFormat))
		{
		}
		return smallDateFormat;
	}
	
	public static String getLongTime(Timestamp initialTime) {
		if (initialTime==null) return "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(initialTime);
		Calendar calNow = Calendar.getInstance();
		String time=String.format("%02d",cal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",cal.get(Calendar.MINUTE));
		int yearDiff=cal.get(Calendar.YEAR)-calNow.get(Calendar.YEAR);
		// A different day of year or a different year adds the device's locale date format, as in
		// "<date> 09:05"; today yields just "09:05".
		if (yearDiff!=0 || cal.get(Calendar.DAY_OF_YEAR)!=calNow.get(Calendar.DAY_OF_YEAR))
		{
			DateFormat df = android.text.format.DateFormat.getDateFormat(Globals.getInstance().getApplicationContext());
			time=df.format(initialTime)+" "+time;
		}
		else
			time=time.trim();
		return time;
	}
	public static String getShortTime(Timestamp initialTime) {
		if (initialTime==null) return "";
		// The result is the time if it falls on today, otherwise the date.
		return DateUtils.formatSameDayTime(initialTime.getTime(),System.currentTimeMillis(),DateFormat.SHORT,DateFormat.SHORT).toString();
	}
	public static String getElapsedTime(Timestamp initialTime) {
		if (initialTime==null) return "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(initialTime);
		Calendar calNow = Calendar.getInstance();
		String time="";
		if (cal.getTimeInMillis()>calNow.getTimeInMillis())
			time=Globals.getInstance().getApplicationContext().getString(R.string.elapsed_now);
		else
		{
			Integer[] elapsedTime=new Integer[6];
			Calendar clone = (Calendar) cal.clone();
			elapsedTime[0]=elapsed(clone, calNow, Calendar.YEAR);clone.add(Calendar.YEAR,elapsedTime[0]);
			elapsedTime[1]=elapsed(clone, calNow, Calendar.MONTH);clone.add(Calendar.MONTH,elapsedTime[1]);
			elapsedTime[2]=elapsed(clone, calNow, Calendar.DATE);clone.add(Calendar.DATE,elapsedTime[2]);
			elapsedTime[3]=((int) (calNow.getTimeInMillis()-clone.getTimeInMillis())/(3600*1000));clone.add(Calendar.HOUR_OF_DAY,elapsedTime[3]);
			elapsedTime[4]=((int) (calNow.getTimeInMillis()-clone.getTimeInMillis())/(60*1000));clone.add(Calendar.MINUTE,elapsedTime[4]);
			elapsedTime[5]=((int) (calNow.getTimeInMillis()-clone.getTimeInMillis())/(1000));
			// Months count as 30 days and years as 365, so the day total is approximate; once it
			// is at least one, hours and smaller units are dropped.
			int days=elapsedTime[0]*365+elapsedTime[1]*30+elapsedTime[2];
			if (days>0)
			{
				time+=String.valueOf(days)+" "+((days>1)?Globals.getInstance().getApplicationContext().getString(R.string.elapsed_days):Globals.getInstance().getApplicationContext().getString(R.string.elapsed_day));
			}
			else
			{
				if (elapsedTime[3]>0) time+=" "+String.valueOf(elapsedTime[3])+" "+((elapsedTime[3]>1)?Globals.getInstance().getApplicationContext().getString(R.string.elapsed_hours):Globals.getInstance().getApplicationContext().getString(R.string.elapsed_hour));
				if (elapsedTime[4]>0) time+=" "+String.valueOf(elapsedTime[4])+" "+((elapsedTime[4]>1)?Globals.getInstance().getApplicationContext().getString(R.string.elapsed_minutes):Globals.getInstance().getApplicationContext().getString(R.string.elapsed_minute));
				// Seconds show only when under a minute has passed, so 2h 5m 30s reads as 2 hours
				// 5 minutes; an instant equal to now leaves every unit 0 and returns an empty
				// string.
				if (elapsedTime[5]>0 && (elapsedTime[3]==0 && elapsedTime[4]==0)) time+=" "+String.valueOf(elapsedTime[5])+" "+((elapsedTime[5]>1)?Globals.getInstance().getApplicationContext().getString(R.string.elapsed_seconds):Globals.getInstance().getApplicationContext().getString(R.string.elapsed_second));
			}
		}
		return time.trim();		
	}
}
