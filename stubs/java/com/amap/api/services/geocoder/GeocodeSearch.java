/*
 * Stand-in for the AMap search SDK's GeocodeSearch: hands the queries on to Android's Geocoder
 * (a place name to points: getFromLocationName; a point to its address and province:
 * getFromLocation), off the main thread, and answers the listener on the main thread.
 * rCode 0 = the platform answered (an empty point list, or a null RegeocodeAddress, when it knows
 * nothing there); rCode 27 (AMap's network error) = no geocoder on the device, or it failed.
 */
package com.amap.api.services.geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {

	/** 高德坐标系 */
	public static final String AMAP = "autonavi";

	private static final int CODE_OK = 0;
	private static final int CODE_NETWORK_ERROR = 27;
	private static final int MAX_RESULTS = 5;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	/** 平台地理编码的答复；addresses 为 null 表示没有答复 */
	private interface Answer {
		void deliver(List<Address> addresses);
	}

	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context.getApplicationContext(), Locale.SIMPLIFIED_CHINESE);
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** 逆地理编码：坐标 → 地址 */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		// Only the query's point is used here; its radius and coordinate type are ignored, unlike
		// AMap, which searches within that radius and reads the point in the given coordinate
		// system.
		lookup(query.getPoint(), null, new Answer() {
			@Override
			public void deliver(List<Address> addresses) {
				if (listener == null) {
					return;
				}
				if (addresses == null) {
					listener.onRegeocodeSearched(null, CODE_NETWORK_ERROR);
				} else if (addresses.isEmpty()) {
					listener.onRegeocodeSearched(new RegeocodeResult(null), CODE_OK);
				} else {
					Address a = addresses.get(0);
					String province = a.getAdminArea() == null ? "" : a.getAdminArea();
					listener.onRegeocodeSearched(
							new RegeocodeResult(new RegeocodeAddress(formatAddress(a), province)), CODE_OK);
				}
			}
		});
	}

	/** 地理编码：地名 → 坐标 */
	public void getFromLocationNameAsyn(GeocodeQuery query) {
		String name = query.getLocationName() == null ? "" : query.getLocationName();
		String city = query.getCity();
		// Android's Geocoder takes no city argument, so the city is put in front of the name. AMap
		// instead sends the city as a separate limit on the search. A name that already contains
		// the city is left unchanged.
		if (city != null && !name.contains(city)) {
			name = city + name;
		}
		lookup(null, name, new Answer() {
			@Override
			public void deliver(List<Address> addresses) {
				if (listener == null) {
					return;
				}
				if (addresses == null) {
					listener.onGeocodeSearched(null, CODE_NETWORK_ERROR);
					return;
				}
				List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
				for (Address a : addresses) {
					if (a.hasLatitude() && a.hasLongitude()) {
						list.add(new GeocodeAddress(new LatLonPoint(a.getLatitude(), a.getLongitude())));
					}
				}
				listener.onGeocodeSearched(new GeocodeResult(list), CODE_OK);
			}
		});
	}

	/** point 不为 null 时查地址，否则查地名 name；结果在主线程交给 answer */
	@SuppressWarnings("deprecation")
	private void lookup(final LatLonPoint point, final String name, final Answer answer) {
		if (!Geocoder.isPresent()) {
			post(answer, null);
			return;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			// 平台自己在后台线程查询
			Geocoder.GeocodeListener platformListener = new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					post(answer, addresses);
				}

				@Override
				public void onError(String errorMessage) {
					post(answer, null);
				}
			};
			try {
				if (point != null) {
					geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1, platformListener);
				} else {
					geocoder.getFromLocationName(name, MAX_RESULTS, platformListener);
				}
			} catch (IllegalArgumentException e) {
				post(answer, null);
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				List<Address> addresses;
				try {
					if (point != null) {
						addresses = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1);
					} else {
						addresses = geocoder.getFromLocationName(name, MAX_RESULTS);
					}
				} catch (IOException e) {
					addresses = null;
				} catch (IllegalArgumentException e) {
					addresses = null;
				}
				post(answer, addresses);
			}
		}.start();
	}

	private void post(final Answer answer, final List<Address> addresses) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				answer.deliver(addresses);
			}
		});
	}

	/** 地址各行连起来；没有地址行时用省、市、区、街道、门牌拼 */
	private static String formatAddress(Address a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			if (a.getAddressLine(i) != null) {
				sb.append(a.getAddressLine(i));
			}
		}
		if (sb.length() == 0) {
			String[] parts = { a.getAdminArea(), a.getLocality(), a.getSubLocality(),
					a.getThoroughfare(), a.getSubThoroughfare() };
			String last = null;
			for (String part : parts) {
				// 直辖市的省和市相同，只写一次
				if (part != null && !part.equals(last)) {
					sb.append(part);
					last = part;
				}
			}
		}
		return sb.toString();
	}
}
