/*
 * Shows vending machines near a chosen point, both as map markers and as a list, and opens a
 * machine's detail when either is tapped. A point comes from the first location fix, a long press
 * on the map, or a city button that geocodes a landmark. searchByNear posts that point to
 * vm/nearby, and the parsed result replaces vmModellist. searchSuccess then refreshes the adapter
 * and adds one marker per machine, recording each marker title's list index in markerMap. In
 * parallel, reverse geocoding of latLonPoint moves the camera and drops an address marker, guarded
 * by isMyLoction so this happens once per new point.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.AppManager;
import cn.dt.app.R;
import cn.dt.app.parser.VmParser;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AMapUtil;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ContantValue;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapLongClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map, location, geocoder and click listener, so every callback below
 * shares the fields of this one instance.
 */
public class FmFragmentDefaultLocal extends BaseFragment implements OnMarkerClickListener, OnMapLongClickListener,
		OnInfoWindowClickListener, AMapLocationListener, OnGeocodeSearchListener, OnClickListener {

	private final String TAG = "DTDefaultLocalActivity";
	private MapView mapView;
	private AMap aMap;
	private Dialog dialog;
	/**
	 * Set true once any nearby search has answered, successfully or not; after that
	 * onLocationChanged ignores further fixes.
	 */
	private boolean isSearchFinal = false;// 是否搜索
	private TextView location;
	/**
	 * False means the current point still needs its address marker; onRegeocodeSearched sets it
	 * true after placing one, so later reverse-geocode results only store the province.
	 */
	private boolean isMyLoction = false;
	/**
	 * First location fix received; searchByNear(null) reads its coordinates.
	 */
	private AMapLocation mAmapLocation;
	/**
	 * Set through setData; a non-empty nearX stops enableMyLocation from requesting location
	 * updates.
	 */
	private String nearX = null, nearY = null;
	private ListView vmListView;
	private EditText searchEdit;
	private Button searchVmButton;
	/**
	 * Maps a marker title "nodeName#innerCode" to its index in vmModellist, so an info-window
	 * click can find the machine behind the marker.
	 */
	private Map<String, Integer> markerMap = new HashMap<String, Integer>();
	/**
	 * Replaced, not appended to, by each successful search; the adapter and item clicks read it
	 * directly.
	 */
	private List<VmModel> vmModellist = new ArrayList<VmModel>();
	private MyAdapter mMyAdapter = new MyAdapter();
	private Dialog dialogVm;
	private LinearLayout titleLayout;
	private ArrayAdapter<String> adapter;
	private static final String[] CITY_ARRAT = { "北京", "上海", "天津", "重庆", "其他" };
	LinearLayout cityLayout;
	Button bjCity;
	Button shCity;
	private GeocodeSearch geocoderSearch;
	private LatLonPoint latLonPoint;
	private LocationManagerProxy mAMapLocManager = null;
	/**
	 * Tag passed to most toasts and to the search fragment; setData can override the default.
	 */
	private String fromPage = "tab04";
	Bundle savedInstanceState;

	private void initView(View view) {
		location = (TextView) view.findViewById(R.id.location);
		cityLayout = (LinearLayout) view.findViewById(R.id.city_layout);
		bjCity = (Button) view.findViewById(R.id.bj_city);
		shCity = (Button) view.findViewById(R.id.sh_city);
		location.setOnClickListener(this);
		bjCity.setOnClickListener(this);
		shCity.setOnClickListener(this);
		mapView = (MapView) view.findViewById(R.id.map);
		searchEdit = (EditText) view.findViewById(R.id.searchEdit);
		searchVmButton = (Button) view.findViewById(R.id.searchVmButton);
		vmListView = (ListView) view.findViewById(R.id.vmListView);
		searchVmButton.setOnClickListener(this);
		view.findViewById(R.id.searchVmCancel).setOnClickListener(this);
		titleLayout = (LinearLayout) view.findViewById(R.id.title);
		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText("选择贩售机");
		view.findViewById(R.id.gotoSearch).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainActivity.addVmSearchFragment();
			}
		});
	}

	public FmFragmentDefaultLocal() {
	}

	/**
	 * x and y are stored as given, with no parsing; only whether x is empty is checked later.
	 */
	public void setData(String fromPage, String x, String y) {
		this.fromPage = fromPage;
		nearX = x;
		nearY = y;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.default_local, null);
		AppManager.getAppManager().addActivity(mMainActivity);
		initView(view);
		// Kept for later use, while the map itself is restored from the same bundle on the next
		// line.
		this.savedInstanceState = savedInstanceState;
		// Obtained here because onResume's enableMyLocation calls it without a null check.
		mAMapLocManager = LocationManagerProxy.getInstance(mMainActivity);
		mapView.onCreate(savedInstanceState);
		// Runs after mapView.onCreate, so the map object it fetches already exists.
		init();
		vmListView.setAdapter(mMyAdapter);
		vmListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row position indexes vmModellist directly, because the adapter shows that
				// list in the same order.
				VmModel mode = vmModellist.get(position);
				itemClick(mode);
			}

		});
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		return view;
	}

	/**
	 * A null model is ignored; otherwise the machine's raw JSON is handed to the detail fragment.
	 */
	public void itemClick(VmModel mode) {
		if (mode != null) {

			mMainActivity.addVmDetailFragment(mode.jsonObject);
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Location updates are requested on every resume and removed on every pause, so fixes only
		// arrive while the screen is visible.
		enableMyLocation();
		// Umeng
		MobclickAgent.onPageStart("FmFragmentCoverVmSetting");
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		disableMyLocation();
		// Re-arms the shared flag that the search button clears after opening a search, so a later
		// tap can open one again.
		ContantValue.isFirst = true;
		// Umeng
		MobclickAgent.onPageEnd("FmFragmentCoverVmSetting");
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if (mAMapLocManager != null) {
			// Stops updates before destroying the proxy, then both references are nulled so no
			// callback uses a dead manager.
			mAMapLocManager.removeUpdates(this);
			mAMapLocManager.destroy();
		}
		mAmapLocation = null;
		mAMapLocManager = null;
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The map is fetched and configured only once, but the geocoder below is rebuilt on every
		// call.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
			// Zoom 17 is also the level used when the camera moves to a reverse-geocoded point.
			aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		}
		geocoderSearch = new GeocodeSearch(mMainActivity);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setOnMapLongClickListener(this);// 设置长按响应函数
		aMap.setOnMarkerClickListener(this);// 设置点击响应函数
		aMap.setOnInfoWindowClickListener(this);// 设置信息窗口点击响应事件
	}

	/**
	 * 信息窗口点击响应事件
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only machine markers have titles that are keys in markerMap; the address marker's title
		// is a formatted address, so its lookup returns null and the tap is ignored.
		if (!StringUtil.isEmpty(marker.getTitle())) {
			String innercode = marker.getTitle();
			Integer index = markerMap.get(innercode);
			// 当前位置的标记不在markerMap中
			if (index != null && !"我的位置".equals(innercode)) {
				VmModel mode = vmModellist.get(index);
				itemClick(mode);
			}
		}
	}

	/**
	 * 返回false以保留默认的marker点击行为
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/**
	 * 长按地图：清除标记并搜索该点附近的贩售机
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		// Clearing drops every old marker, and isMyLoction is reset so the new point gets its own
		// address marker.
		aMap.clear();
		isMyLoction = false;
		latLonPoint = new LatLonPoint(point.latitude, point.longitude);
		// Both requests are asynchronous; the address marker and the machine markers arrive in
		// whichever order the services reply.
		getAddress(latLonPoint);
		searchByNear(point);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	public void enableMyLocation() {
		if (StringUtil.isEmpty(nearX)) {
			// Provider "lbs", at least 15 * 60 * 1000 = 900000 ms and 10 metres between updates.
			// In practice only the first fix is used, because onLocationChanged keeps nothing once
			// mAmapLocation is set.
			mAMapLocManager.requestLocationUpdates("lbs", 15 * 60 * 1000, 10,
					(AMapLocationListener) this);
		}
	}

	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {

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

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {

		// Acts only on the first fix and only if no search has yet answered, for example one
		// started by a long press.
		if (!isSearchFinal && mAmapLocation == null) {
			mAmapLocation = amapLocation;
			latLonPoint = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(amapLocation.getLatitude(),
					amapLocation.getLongitude()), 200, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
			// Null makes searchByNear use mAmapLocation, which was assigned just above.
			searchByNear(null);
			// Each coordinate is stored twice, as text, for example "39.9", and as a number under
			// the GPS keys.
			AppUtil.saveParam("LocationLatitude", amapLocation.getLatitude() + "");
			AppUtil.saveParam("LocationLongitude", amapLocation.getLongitude() + "");
			AppUtil.saveParam("LocationLongitudeGPS", amapLocation.getLongitude());
			AppUtil.saveParam("LocationLatitudeGPS", amapLocation.getLatitude());

		}
	}

	/**
	 * Opens a loading dialog that onGeocodeSearched closes whatever the result code.
	 */
	public void getLatlon(final String name, String citycode) {
		createLoadingDialog("提示", "努力加载中...", "tab02");
		GeocodeQuery query = new GeocodeQuery(name, citycode);// 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
		geocoderSearch.getFromLocationNameAsyn(query);// 发起异步地理编码请求
	}

	/**
	 * 响应地理编码
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

		cancelLoadingDialog();
		// 0 is success; 27 and 32 get their own messages, and any other code is reported like an
		// empty result.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				// Only the first geocoded address is used.
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(address
						.getLatLonPoint()), 15));
				// Clears old markers and resets isMyLoction before searching, as a long press
				// does; the camera zooms to 15 here.
				aMap.clear();
				isMyLoction = false;
				latLonPoint = address.getLatLonPoint();
				searchByNear(new LatLng(address.getLatLonPoint().getLatitude(), address.getLatLonPoint().getLongitude()));
			} else {
				ToastUtil.showToastAllCustom(mMainActivity, "此城市没有贩售机", "tab02");
			}
		} else if (rCode == 27) {
			ToastUtil.showToastAllCustom(mMainActivity, "无网络", "tab02");
		} else if (rCode == 32) {
			ToastUtil.showToastAllCustom(mMainActivity, "Key不正确", "tab02");
		} else {
			ToastUtil.showToastAllCustom(mMainActivity, "此城市没有贩售机", "tab02");
		}
	}

	/**
	 * 响应逆地理编码
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// The province is saved for every successful reverse geocode, including the ones
				// fired for each machine marker.
				AppUtil.saveParam("LocationProvince", result.getRegeocodeAddress().getProvince());
				if (!isMyLoction && latLonPoint != null) {
					// Uses the stored latLonPoint, not the point in the result, so the address
					// marker always sits on the point being searched.
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 17));
					addMarkersToMap(AMapUtil.convertToLatLng(latLonPoint), result.getRegeocodeAddress()
							.getFormatAddress(), null);
					isMyLoction = true;
				}
			}
		}
	}

	/**
	 * 逆地理编码查询给定坐标的地址
	 */
	public void getAddress(final LatLonPoint latLonPoint) {

		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 发起异步逆地理编码请求
	}

	/**
	 * The icon argument is only tested for null. Non-null gives the nearby-machine icon; null
	 * gives the location icon and opens its info window.
	 */
	private void addMarkersToMap(LatLng latLng, String title, BitmapDescriptor icon) {

		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(latLng);
		markerOption.draggable(true);// 设置Marker可拖动
		markerOption.title(title);
		if (icon != null) {
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.nearicon));
		} else {
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocationicon));
		}
		Marker marker = aMap.addMarker(markerOption);
		if (icon == null) {
			marker.showInfoWindow();
		}
		// Each marker fires a reverse geocode; once isMyLoction is true these replies only save
		// the province.
		getAddress(new LatLonPoint(latLng.latitude, latLng.longitude));
	}

	/**
	 * 获取给定坐标附近的贩售机
	 * 
	 * @param point
	 *            坐标，为null时使用当前定位
	 */
	public void searchByNear(final LatLng point) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		// Signature input in fixed order: a client tag, then "x" plus longitude and "y" plus
		// latitude. For lon 116.39 and lat 39.9 that is ["clientandroid", "x116.39", "y39.9"];
		// params carries the same x and y.
		String[] paramsArray = new String[3];
		paramsArray[0] = "clientandroid";
		if (point != null) {
			params.put("x", point.longitude);
			params.put("y", point.latitude);
			paramsArray[1] = "x" + point.longitude;
			paramsArray[2] = "y" + point.latitude;
		} else {
			// The null-point path needs mAmapLocation to be set already, which holds when the call
			// comes from onLocationChanged.
			params.put("x", mAmapLocation.getLongitude());
			params.put("y", mAmapLocation.getLatitude());
			paramsArray[1] = "x" + mAmapLocation.getLongitude();
			paramsArray[2] = "y" + mAmapLocation.getLatitude();
		}
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		// A dialog opened by getLatlon is closed in onGeocodeSearched before this one opens.
		createLoadingDialog("提示", "努力加载中...", "tab02");
		client.post(BaseUtil.BASE_PATH + "vm/nearby", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				// A failed search still counts as finished, so later location fixes will not retry
				// it.
				isSearchFinal = true;
				ToastUtil.showToastAllCustom(mMainActivity, "获取附近贩售机失败", fromPage);
				vmListView.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A plain-text failure is routed to the JSON failure handler with a null body, so
				// both failures clear the dialog and hide the list the same way.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Closed first inside the try, so the dialog goes away even when reading the
					// JSON throws.
					cancelLoadingDialog();
					if (response.getInt("code") == 200) {
						isSearchFinal = true;
						VmParser parser = new VmParser();
						// Replaces the list the adapter reads, so searchSuccess only needs to
						// notify it.
						vmModellist = (List<VmModel>) parser.parser(response);
						if (vmModellist != null && vmModellist.size() > 0) {
							vmListView.setVisibility(View.VISIBLE);
							searchSuccess();
						} else {
							vmListView.setVisibility(View.GONE);
							ToastUtil.showToastAllCustom(mMainActivity, "附近没有贩售机", fromPage);
						}
					} else {
						vmListView.setVisibility(View.GONE);
						// For any code other than 200 the server's message is shown as it is.
						ToastUtil.showToastAllCustom(mMainActivity, response.getString("message"), fromPage);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Rebuilds markerMap from scratch; the machine markers are added next to what is already on
	 * the map, because only the callers clear it.
	 */
	public void searchSuccess() {
		mMyAdapter.notifyDataSetChanged();
		markerMap.clear();
		int len = vmModellist.size();
		for (int i = 0; i < len; i++) {
			// LatLng takes latitude first, so y is the latitude and x the longitude, matching the
			// request parameters.
			addMarkersToMap(new LatLng(vmModellist.get(i).y, vmModellist.get(i).x), vmModellist.get(i).nodeName + "#"
					+ vmModellist.get(i).innerCode, BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			// Titles that repeat overwrite each other here, so the later index wins.
			markerMap.put(vmModellist.get(i).nodeName + "#" + vmModellist.get(i).innerCode, i);
		}
	}

	static class ViewHolder {
		public TextView vmName;
		public TextView vmAddress;
		public TextView vmPadding;
	}

	public class MyAdapter extends BaseAdapter {
		/**
		 * -1 means no row is highlighted; setSelectItem does not refresh the list on its own.
		 */
		private int selectItem = -1;

		@Override
		public int getCount() {
			return vmModellist.size();
		}

		@Override
		public Object getItem(int position) {
			return vmModellist.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is
			// no
			// need to reinflate it. We only inflate a new View when the
			// convertView supplied
			// by ListView is null.
			VmModel model = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mMainActivity).inflate(R.layout.vm_item, null);
				holder.vmName = (TextView) convertView.findViewById(R.id.vmName);
				holder.vmAddress = (TextView) convertView.findViewById(R.id.vmAddress);
				holder.vmPadding = (TextView) convertView.findViewById(R.id.vmPadding);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView and
				// the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}
			// Bind the data efficiently with the holder
			model = vmModellist.get(position);
			if (model != null) {
				holder.vmName.setText(model.nodeName + "#" + model.innerCode);
				holder.vmAddress.setText(model.nodeAddress);
				// Distance is shown as given with an "m" suffix, for example 120 becomes "120m".
				holder.vmPadding.setText(model.DISTANCE + "m");
				// 选中的行显示红色背景
				if (position == selectItem) {
					// Opaque red; the other branch sets the colour back explicitly, because
					// recycled rows keep their old background.
					convertView.setBackgroundColor(0xffff0000);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return convertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location:
			// The location label toggles the city panel; the city buttons close it again.
			if (cityLayout.getVisibility() == View.VISIBLE) {
				cityLayout.setVisibility(View.GONE);
			} else {
				cityLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.bj_city:
			cityLayout.setVisibility(View.GONE);
			location.setText("北京");
			bjCity.setBackgroundResource(R.drawable.city_check);
			shCity.setBackgroundResource(R.drawable.city_uncheck);
			// Geocodes a landmark in the chosen city, and onGeocodeSearched then searches around
			// that point.
			getLatlon("北京市天安门", "北京市");
			break;
		case R.id.sh_city:
			cityLayout.setVisibility(View.GONE);
			location.setText("上海");
			bjCity.setBackgroundResource(R.drawable.city_uncheck);
			shCity.setBackgroundResource(R.drawable.city_check);
			getLatlon("上海明珠塔", "上海市");
			break;
		case R.id.searchVmButton:
			if (!StringUtil.isEmpty(searchEdit.getText().toString())) {
				// After opening a search the flag is cleared, so repeated taps open only one
				// search until onPause sets it true again.
				if (ContantValue.isFirst == true) {
					mMainActivity.addFmFragmentVmSearch(searchEdit.getText().toString(), fromPage, "defaultLocal");
					ContantValue.isFirst = false;
				}
			} else {
				ToastUtil.showToastAllCustom(mMainActivity, "请输入搜索关键字", "tab04");
			}
			break;
		case R.id.searchVmCancel:
			CommonUtil.setHideInputMethod(this.getActivity());
			searchEdit.setText("");
			break;
		case R.id.titleBackButton:
			// Pops the back stack at once, then hides the keyboard.
			getFragmentManager().popBackStackImmediate();
			CommonUtil.setHideInputMethod(mMainActivity);
			break;
		default:
			break;
		}
	}

	@Override
	protected void setData() {

	}
}
