/*
 * Stand-in for the AMap SDK's Marker: a marker added to the map, with the title it was created with.
 * The placeholder map has no info windows, so showInfoWindow does nothing.
 */
package com.amap.api.maps.model;

public final class Marker {

	private final String title;

	public Marker(MarkerOptions options) {
		title = options.title;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
	}
}
