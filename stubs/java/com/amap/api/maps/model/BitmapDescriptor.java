/*
 * Stand-in for the AMap SDK's BitmapDescriptor: a marker icon, either a drawable resource or a
 * default marker of a given hue. The placeholder map does not draw it.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	final int resId;
	final float hue;

	BitmapDescriptor(int resId, float hue) {
		this.resId = resId;
		this.hue = hue;
	}
}
