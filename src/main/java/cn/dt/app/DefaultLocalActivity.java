/*
 * Shows a map, finds the user's position once, and posts coordinates to the server's "vm/nearby"
 * endpoint to list nearby machines as VmModel entries. A location fix or a long press starts a
 * reverse-geocode request and a nearby search; the address result adds one location marker, and a
 * successful search fills vmModellist, which the list adapter, the machine markers and markerMap
 * all read by the same index. Tapping a list row or a machine marker's info window opens
 * FmFragmentVmSettingR for that entry. Location updates run only between onResume and onPause, and
 * initView must run before init and setData because they use the views it looks up.
 */
package cn.dt.app;

import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.fragment.FmFragmentCoverVmMap;
import cn.dt.app.fragment.FmFragmentCoverVmSetting;
import cn.dt.app.fragment.FmFragmentVmSearchR;
import cn.dt.app.fragment.FmFragmentVmSettingR;
import cn.dt.app.parser.VmParser;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AMapUtil;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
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

public class DefaultLocalActivity extends FragmentActivity implements
		AMap.OnMarkerClickListener, AMap.OnMapLongClickListener,
		AMap.OnInfoWindowClickListener, AMapLocationListener,
		GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener {

	/**
	 * Used as the back-stack name for every fragment transaction this activity commits.
	 */
	private final String TAG = "DTDefaultLocalActivity";
	/**
	 * First location fix, null until one arrives. onLocationChanged acts only while this is null,
	 * and searchByNear(null) reads it, so that call is valid only after a fix.
	 */
	private AMapLocation mAmapLocation;
	private MapView mapView;
	private AMap aMap;
	Bundle savedInstanceState;
	/**
	 * Set true when a nearby search fails or returns code 200. After that, later location fixes
	 * start no new search.
	 */
	private boolean isSearchFinal = false;
	/**
	 * False means the next successful reverse-geocode result centres the camera and adds the
	 * location marker. It is then set true, so the geocode requests that addMarkersToMap sends for
	 * every marker add no more markers.
	 */
	private boolean isMyLoction = false;
	private GeocodeSearch geocoderSearch;
	/**
	 * Maps a marker title "nodeName#innerCode" to its index in vmModellist. Only searchSuccess
	 * adds entries, and a duplicate title keeps the last index.
	 */
	private Map<String, Integer> markerMap = new HashMap<String, Integer>();
	/**
	 * Replaced, not changed in place, on each successful search. The adapter reads this field on
	 * every call, so notifyDataSetChanged picks up the new list.
	 */
	private List<VmModel> vmModellist = new ArrayList<VmModel>();
	private MyAdapter mMyAdapter = new MyAdapter();
	private EditText searchEdit;
	private Button searchVmButton;
	private ListView vmListView;
	private Dialog dialog;
	/**
	 * The point of the last fix or long press. onRegeocodeSearched centres the camera on this
	 * point, not on the point in the result.
	 */
	private LatLonPoint latLonPoint;
	private LinearLayout titleLayout;
	private LinearLayout coverMapLayout;

	private LocationManagerProxy mAMapLocManager = null;

	/**
	 * Passed on to the loading dialog, the toasts and the fragments this activity opens.
	 */
	private String fromPage = "tab04";

	/**
	 * Looks up the views and sets click listeners. Must run after setContentView, because the
	 * other methods dereference these fields.
	 */
	private void initView() {
		mapView = (MapView) findViewById(R.id.map);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchVmButton = (Button) findViewById(R.id.searchVmButton);
		vmListView = (ListView) findViewById(R.id.vmListView);
		searchVmButton.setOnClickListener(this);

		titleLayout = (LinearLayout) findViewById(R.id.title);
		((TextView) findViewById(R.id.titleText)).setText("选择贩售机");

		// 覆盖物地图
		coverMapLayout = (LinearLayout) findViewById(R.id.coverMapLayout);
		findViewById(R.id.coverMapButton).setOnClickListener(this);
		findViewById(R.id.searchVmCancel).setOnClickListener(this);
	}

	/**
	 * 设置进入此页面的来源，标题栏和搜索按钮使用固定的背景颜色；x、y 未使用
	 */
	public void setData(String fromPage, String x, String y) {
		// Needs initView to have run already, because titleLayout and searchVmButton are
		// dereferenced here.
		this.fromPage = fromPage;
		titleLayout.setBackgroundColor(Color.parseColor("#1c9fd6"));
		searchVmButton.setBackgroundColor(Color.parseColor("#1c9fd6"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_local);
		AppManager.getAppManager().addActivity(this);
		AppUtil.init(this);
		initView();
		// Obtained before onResume, which calls enableMyLocation on it.
		mAMapLocManager = LocationManagerProxy.getInstance(this);
		// Must run before init, which calls mapView.getMap().
		mapView.onCreate(savedInstanceState); // 此方法必须重写
		init();
		vmListView.setAdapter(mMyAdapter);
		vmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the list the adapter currently shows, which is the latest
				// vmModellist.
				VmModel vmModel = (VmModel) DefaultLocalActivity.this.vmModellist
						.get(position);
				if (vmModel != null) {
					addFmFragmentVmSetting(vmModel, fromPage);// 放到栈里去了
				}
			}
		});

		findViewById(R.id.titleBackButton).setOnClickListener(this);

		// 在地图上显示附近售卖机的提醒。
		// 0 代表可访问，访问时马上改成1
		if (AppUtil.getParam("ShowCoverVmMap", "0").equals("0")) {
			coverMapLayout.setVisibility(View.VISIBLE);
			AppUtil.saveParam("ShowCoverVmMap", "1");// 修改
		}

		AppUtil.saveParam("IsFirstSettingVm", "0");
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Updates are requested here and removed in onPause, so fixes arrive only while the
		// activity is in the foreground.
		enableMyLocation();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		disableMyLocation();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Removes this listener before destroying the manager. The reference is then cleared so
		// disableMyLocation does nothing afterwards.
		if (mAMapLocManager != null) {
			// 此方法为每个APP使用单例对象，不使用时必须销毁
			mAMapLocManager.removeUpdates(this);
			mAMapLocManager.destroy();
		}
		mAmapLocation = null;
		mAMapLocManager = null;
	}

	private void init() {
		// The guard keeps the listeners and the zoom level 17 from being applied twice. The
		// geocoder below is rebuilt on every call.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
			aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		}
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// 对amap添加长按事件监听器
		aMap.setOnMapLongClickListener(this);
		// 对amap添加marker点击事件监听器
		aMap.setOnMarkerClickListener(this);
		// 对amap添加infowindow点击事件监听器
		aMap.setOnInfoWindowClickListener(this);
	}

	/**
	 * 监听在infowindow点击子视图事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Titles not in markerMap, such as the location marker whose title is an address, return
		// early. Both branches below open the same settings fragment.
		if (!StringUtil.isEmpty(marker.getTitle())) {
			String innercode = marker.getTitle();
			// 只有贩售机标注在 markerMap 中有下标
			Integer index = markerMap.get(innercode);
			if (index == null) {
				return;
			}
			VmModel vmModel = vmModellist.get(index);
			if ("我的位置".equals(innercode)) {
				addFmFragmentVmSetting(vmModel, fromPage);
			} else {
				addFmFragmentVmSetting(vmModel, fromPage);
			}
		}
	}

	/**
	 * 对marker标注点点击响应事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click unconsumed, so the map's default marker handling still
		// runs.
		return false;
	}

	/**
	 * 监听amap地图的长按事件回调
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		// Clears every marker, including the old location marker, and resets isMyLoction so the
		// coming geocode result places a new one at the pressed point.
		aMap.clear();
		isMyLoction = false;// 说明是非我的位置
		// Set before getAddress, because the geocode callback centres the camera on this field.
		latLonPoint = new LatLonPoint(point.latitude, point.longitude);
		getAddress(latLonPoint);
		searchByNear(point);
	}

	/** 方法必须重写 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 开始进行高德定位
	 */
	public void enableMyLocation() {
		// 此方法为每个APP使用单例对象，第一个参数只能是LocationProviderProxy.AMapNetwork
		mAMapLocManager.requestLocationUpdates(
				"lbs", 15 * 60 * 1000, 10, this);
	}

	/**
	 * 停止高德定位
	 */
	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location arg0) {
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

	/**
	 * 监听高德定位回调
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only the first fix is used, and only if no search has finished. It is stored first
		// because searchByNear(null) reads it.
		if (!isSearchFinal && mAmapLocation == null) {
			mAmapLocation = amapLocation;
			latLonPoint = new LatLonPoint(amapLocation.getLatitude(),
					amapLocation.getLongitude());
			// The query covers a 200 m radius around the fix, with the coordinates given in AMap's
			// own system.
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
					amapLocation.getLatitude(), amapLocation.getLongitude()),
					200, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
			searchByNear(null);
			// 保存我的位置信息
			AppUtil.saveParam("LocationLatitude", "" + amapLocation.getLatitude());
			AppUtil.saveParam("LocationLongitude", "" + amapLocation.getLongitude());
			AppUtil.saveParam("LocationLongitudeGPS",
								amapLocation.getLongitude());
			AppUtil.saveParam("LocationLatitudeGPS",
								amapLocation.getLatitude());
		}
	}

	/**
	 * 地理编码查询回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	/**
	 * 逆地理编码回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Any rCode other than 0, or a missing formatted address, is ignored and leaves
		// isMyLoction unchanged.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				if (!isMyLoction && latLonPoint != null) {
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							AMapUtil.convertToLatLng(latLonPoint), 17));
					addMarkersToMap(AMapUtil.convertToLatLng(latLonPoint),
							result.getRegeocodeAddress().getFormatAddress(),
							null);
					isMyLoction = true;
				}
			}
		}
	}

	// 反geo 地址解析成为查询
	public void getAddress(final LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	/** 根据经纬度将定位信息放到标注上 */
	private void addMarkersToMap(LatLng latLng, String title, BitmapDescriptor e) {
		// Every marker is draggable and titled with the given text. For machine markers that title
		// is the key looked up in markerMap.
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(latLng);
		markerOption.draggable(true);
		markerOption.title(title);

		// Only whether e is null matters here. Any non-null descriptor selects the nearicon
		// resource, and e itself is never applied.
		if (e != null) {
			markerOption
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.nearicon));
		} else {
			markerOption
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mylocationicon));
		}

		Marker marker = aMap.addMarker(markerOption);
		if (e == null) {
			// Only the location marker (e == null) opens its info window automatically.
			marker.showInfoWindow();
		}

		// A local point is used here, so latLonPoint keeps the searched point.
		LatLonPoint markerPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
		// The callback for this request returns early unless isMyLoction is false.
		getAddress(markerPoint);
	}

	/**
	 * 附近售卖机搜索
	 * 
	 * @param latLng 搜索中心点，为 null 时使用当前定位
	 */
	public void searchByNear(LatLng latLng) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		// The signature is built from three parts: "clientandroid", "x" + longitude and "y" +
		// latitude. For example, longitude 116.4 and latitude 39.9 give "x116.4" and "y39.9", the
		// same values sent as x and y.
		String[] signStr = new String[3];
		signStr[0] = "clientandroid";

		if (latLng != null) {
			params.put("x", latLng.longitude);
			params.put("y", latLng.latitude);

			signStr[1] = "x" + latLng.longitude;
			signStr[2] = "y" + latLng.latitude;
		} else {
			params.put("x", mAmapLocation.getLongitude());// 经度
			params.put("y", mAmapLocation.getLatitude());// 纬度

			signStr[1] = "x" + mAmapLocation.getLongitude();
			signStr[2] = "y" + mAmapLocation.getLatitude();
		}
		params.put("sign", BaseUtil.getSignNo(signStr));

		// A new dialog replaces the field on each search. Both the success handler and the failure
		// handler dismiss it.
		dialog = AppUtil.createLoadingDialog(this, "提示", "努力加载中...", fromPage);
		dialog.show();
		client.post(BaseUtil.BASE_PATH + "vm/nearby", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (dialog != null) {
							dialog.dismiss();
						}
						// A failed request also ends location-triggered searching and hides the
						// list.
						isSearchFinal = true;
						ToastUtil.showToastAllCustom(DefaultLocalActivity.this,
								"获取附近贩售机失败", fromPage);
						vmListView.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// Text error responses are passed on to the JSON failure handler with a
						// null body, so both paths behave the same.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (dialog != null) {
								dialog.dismiss();
							}

							// A server code other than 200 shows the server's message and leaves
							// isSearchFinal unchanged.
							if (response.getInt("code") != 200) {
								vmListView.setVisibility(View.GONE);
								ToastUtil.showToastAllCustom(
										DefaultLocalActivity.this,
										response.getString("message"), fromPage);
							} else {
								isSearchFinal = true;
								VmParser vmParser = new VmParser();
								// The parsed list replaces the field that the adapter and
								// searchSuccess read.
								vmModellist = (List<VmModel>) vmParser
										.parser(response);
								if (vmModellist != null && vmModellist.size() > 0) {
									vmListView.setVisibility(View.VISIBLE);
									searchSuccess();
								} else {
									vmListView.setVisibility(View.GONE);
									ToastUtil.showToastAllCustom(
											DefaultLocalActivity.this,
											"附近没有贩售机", fromPage);
								}
							}
						} catch (JSONException e) {
							// The dialog was already dismissed before any key was read, so a parse
							// error leaves no spinner on screen.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Refreshes the list, then adds one marker per entry in the same order, so each markerMap
	 * value equals the row position.
	 */
	public void searchSuccess() {
		mMyAdapter.notifyDataSetChanged();
		for (int i = 0, len = vmModellist.size(); i < len; i++) {
			// y is the latitude and x the longitude. For example, x=116.4, y=39.9 gives
			// LatLng(39.9, 116.4). The default-marker descriptor serves only to select the
			// nearicon image.
			addMarkersToMap(new LatLng(vmModellist.get(i).y,
					vmModellist.get(i).x), vmModellist.get(i).nodeName + "#"
					+ vmModellist.get(i).innerCode,
					BitmapDescriptorFactory.defaultMarker(0.0F));
			markerMap.put(vmModellist.get(i).nodeName + "#"
					+ vmModellist.get(i).innerCode, i);
		}
	}

	/**
	 * Reads the outer vmModellist directly. selectItem -1 means no row is highlighted until
	 * setSelectItem is called.
	 */
	public class MyAdapter extends BaseAdapter {
		private int selectItem = -1;

		public int getCount() {
			return vmModellist.size();
		}

		public Object getItem(int position) {
			return vmModellist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DefaultLocalActivity.this)
						.inflate(R.layout.vm_item, null);
				holder.vmName = (TextView) convertView.findViewById(R.id.vmName);
				holder.vmAddress = (TextView) convertView
						.findViewById(R.id.vmAddress);
				holder.vmPadding = (TextView) convertView
						.findViewById(R.id.vmPadding);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VmModel vmModel = vmModellist.get(position);
			if (vmModel != null) {
				holder.vmName.setText(vmModel.nodeName + "#"
						+ vmModel.innerCode);
				holder.vmAddress.setText(vmModel.nodeAddress);
				// DISTANCE is shown as given, with "m" appended.
				holder.vmPadding.setText(vmModel.DISTANCE + "m");

				// The background is reset on every bind, so a recycled view does not keep the red
				// highlight of another row.
				if (position == this.selectItem) {
					convertView.setBackgroundColor(Color.RED);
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

	static class ViewHolder {
		public TextView vmName;
		public TextView vmAddress;
		public TextView vmPadding;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchVmButton:
			// "defaultLocal" tells the search fragment which page it was opened from.
			addFmFragmentVmSearch(searchEdit.getText().toString(), fromPage,
					"defaultLocal");
			break;
		case R.id.searchVmCancel:
			CommonUtil.setHideInputMethod(this);
			searchEdit.setText("");
			break;
		case R.id.titleBackButton:
			// 点击标题返回按钮
			CommonUtil.setHideInputMethod(this);// 使输入法消失
			finish();
			break;
		case R.id.coverMapButton:
			// 地图覆盖物
			coverMapLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加贩售机设置页面FmFragmentVmSetting
	 */
	public void addFmFragmentVmSetting(VmModel vmModel, String fromPage) {
		// The fragment is added on top of mainRelativeLayout, not swapped in, and pushed under
		// TAG, so Back pops it and shows this map again. The three methods below follow the same
		// pattern.
		FmFragmentVmSettingR fraVmSetting = new FmFragmentVmSettingR();
		fraVmSetting.setData(vmModel, fromPage);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in,
				R.anim.push_left_out, R.anim.push_right_in,
				R.anim.push_right_out);
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.mainRelativeLayout, fraVmSetting)
				.commit();
	}

	/**
	 * 添加贩售机查询页面FmFragmentVmSearch
	 */
	public void addFmFragmentVmSearch(String search, String fromPage,
			String fromTab02SettingPage) {
		FmFragmentVmSearchR fraVmSearch = new FmFragmentVmSearchR();
		fraVmSearch.setData(search, fromPage, fromTab02SettingPage);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in,
				R.anim.push_left_out, R.anim.push_right_in,
				R.anim.push_right_out);
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.mainRelativeLayout, fraVmSearch).commit();
	}

	/**
	 * 显示覆盖图
	 */
	public void addFmFragmentCoverVmMap(String showCoverKey, String fromPage) {
		// The key and fromPage are handed to the fragment before it is committed over the map.
		FmFragmentCoverVmMap fraCoverVmMap = new FmFragmentCoverVmMap();
		fraCoverVmMap.setData(showCoverKey, fromPage);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in,
				R.anim.push_left_out, R.anim.push_right_in,
				R.anim.push_right_out);
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.mainRelativeLayout, fraCoverVmMap)
				.commit();
	}

	/**
	 * 添加贩售机设置覆盖页面FmFragmentCoverVmSetting
	 */
	public void addFmFragmentCoverVmSetting(String showCoverKey,
			String fromPage) {
		// Uses the same animations, the same back-stack name and the same container as the other
		// fragment methods.
		FmFragmentCoverVmSetting fraCoverVmSetting = new FmFragmentCoverVmSetting();
		fraCoverVmSetting.setData(showCoverKey, fromPage);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in,
				R.anim.push_left_out, R.anim.push_right_in,
				R.anim.push_right_out);
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.mainRelativeLayout, fraCoverVmSetting)
				.commit();
	}
}
