/*
 * Stand-in for the AMap location SDK's LocationManagerProxy: hands the requests on to Android's
 * LocationManager. AMap's own provider name "lbs" (LocationProviderProxy.AMapNetwork) becomes the
 * platform's network provider when enabled, else gps, else any enabled provider, else network or gps
 * if present (so fixes arrive once it is enabled); a platform provider name is used as given.
 * Each fix reaches the AMapLocationListener as an AMapLocation on the main looper.
 * removeUpdates and destroy stop the updates.
 */
package com.amap.api.location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationManagerProxy {

	private static final String AMAP_NETWORK = "lbs";

	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		if (locationManager == null || listener == null) {
			return;
		}
		String platformProvider = platformProvider(provider);
		if (platformProvider == null) {
			return;
		}
		LocationListener platformListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}
		};
		try {
			locationManager.requestLocationUpdates(platformProvider, minTime, minDistance,
					platformListener, Looper.getMainLooper());
			listeners.put(listener, platformListener);
		} catch (SecurityException e) {
			// 没有定位权限时和高德一样不回调
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}

	public void destroy() {
		for (LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
	}

	private String platformProvider(String provider) {
		List<String> all = locationManager.getAllProviders();
		if (provider != null && !AMAP_NETWORK.equals(provider) && all.contains(provider)) {
			return provider;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		List<String> enabled = locationManager.getProviders(true);
		if (!enabled.isEmpty()) {
			return enabled.get(0);
		}
		if (all.contains(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		if (all.contains(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		return null;
	}
}
