/*
 * Stand-in for the AMap location SDK's AMapLocationListener: like the real one it extends Android's
 * LocationListener and adds the AMapLocation callback.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
