/*
 * Stand-in for the AMap search SDK's RegeocodeResult: the address found for a point (null when the
 * platform geocoder knows no address there).
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress address;

	public RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
