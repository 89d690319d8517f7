/*
 * Stand-in for the AMap location SDK's AMapLocation: like the real one it is an android.location.Location;
 * it carries the platform fix unchanged (the app reads latitude and longitude).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
