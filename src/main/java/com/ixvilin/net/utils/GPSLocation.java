/*
 * Keeps one process-wide last known location. The static getLastKnownLocation lazily creates a
 * single GPSLocation, which seeds the cache from the provider's last fix and registers for
 * updates; it then returns whatever is cached, which may be null on the first calls.
 * closeGPSLocation unregisters and drops that instance, but the cached location survives, so later
 * calls return it without restarting updates.
 */
package com.ixvilin.net.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPSLocation implements LocationListener {

	private LocationManager locationManager;
	private String provider;

	private static Location lastKnownLocation=null;
	private static GPSLocation activeGPSLocation=null;
	
	public GPSLocation(Context context)
	{
		// Get the location manager
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Define the criteria how to select the location provider
		Criteria criteria = new Criteria();
		// Use default
		provider = locationManager.getBestProvider(criteria, false);

		setLocation(locationManager.getLastKnownLocation(provider));
	}
	public void startCapturing()
	{
		// Requests updates with a 60000 ms minimum interval and a 100 m minimum distance;
		// setLocation ignores null, so the last real fix is never cleared.
		locationManager.requestLocationUpdates(provider, 60000, 100.0f, this);
	}
	public void endCapturing()
	{
		locationManager.removeUpdates(this);
	}
	public void setLocation(Location location)
	{
		if (location != null)
			lastKnownLocation=location;
	}
	@Override
	public void onLocationChanged(Location location) {
		setLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	public static Location getLastKnownLocation(Context context)
	{
		if (lastKnownLocation == null && activeGPSLocation ==null)
		{
			activeGPSLocation = new GPSLocation(context);
			activeGPSLocation.startCapturing();
		}
		return lastKnownLocation;
	}
	public static void closeGPSLocation()
	{
		if (activeGPSLocation!=null) activeGPSLocation.endCapturing();
		activeGPSLocation=null;
	}

}
