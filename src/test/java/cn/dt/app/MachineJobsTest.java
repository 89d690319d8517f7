/*
 * Robolectric tests that drive the main activity through the vending-machine jobs and check the
 * outcome on screen and on the server. The jobs are choosing the current machine from the 当日购
 * title, saving one from its detail screen, editing the list of my machines, picking on the map by
 * device fix or by city, and applying for a machine. Each test logs in, starts MainActivity, moves
 * by tab and click, and then checks texts, toasts, the server's call log and the user's machine
 * records. Helpers at the end set up the location input, add server records directly, send touches
 * and read markers.
 */
package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.dt.app.fragment.FmFragmentDefaultLocal;
import cn.dt.app.fragment.FmFragmentMyVm;
import cn.dt.app.fragment.FmFragmentTab03;
import cn.dt.app.fragment.FmFragmentVmSearch;
import cn.dt.app.fragment.buy.BuyFragment;
import cn.dt.app.fragment.vm.VmDetailFragment;
import cn.dt.app.fragment.vm.VmSearchFragment;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.AppUtil;

/** Jobs: machines — pick, save, my machines, the map, apply for a machine. */
public class MachineJobsTest extends AppTestBase {

	/** Job 1: 当日购 title → my machines and a search by place; the chosen machine becomes current. */
	@Test
	public void picksAMachineFromTheBuyTitle() {
		loginAs(PHONE, PASSWORD);
		// This is saved before startMain, so the app starts with a stored fix. The distances in
		// the search results (401m, 1km) are measured from this point.
		locatedAt("116.4626", "39.9066");
		MainActivity main = startMain();
		tab(main, 1);
		TextView title = (TextView) fragment(BuyFragment.class).getView().findViewById(R.id.titleText);
		assertEquals("东三环写字楼A座", texts(title));

		click(title);
		View search = fragment(VmSearchFragment.class).getView();
		ListView list = (ListView) search.findViewById(R.id.listView);
		assertEquals("东三环写字楼A座", texts(list));// my machines (user/myVm)

		((EditText) search.findViewById(R.id.searchEdit)).setText("建国");
		click(search.findViewById(R.id.searchVmButton));
		assertEquals("建国门外商务中心 北京市朝阳区建国门外大街8号B1层 401m 华贸科技公司 北京市朝阳区建国路81号3层茶水间 1km", texts(list));
		// The call log only grows, so its size here marks where the calls caused by the next click
		// begin. The sublist taken below checks only those calls.
		int before = server.calls().size();
		click(list.getChildAt(0));
		// The test checks that the search screen is gone only after 500 ms of simulated time.
		later(500);
		assertEquals(null, fragment(VmSearchFragment.class));
		assertEquals("A002", MenuManager.getInstance().getCurrentMachineModel().innerCode);
		assertEquals("建国门外商务中心", texts(title));
		List<String> calls = server.calls().subList(before, server.calls().size());
		assertTrue(calls.contains("vm/menus"));// the menus reload
		assertTrue(calls.contains("user/addActiveVm"));
		// vmtype "1" marks the current machine in the server record. In the detail test, the
		// machine chosen before drops to "0".
		assertEquals("1", vm(PHONE, "A002").getString("vmtype"));

		// back to the first one, from my machines
		later(2000);
		click(title);
		list = (ListView) fragment(VmSearchFragment.class).getView().findViewById(R.id.listView);
		// The machine added just now is listed ahead of A001, so A001 is the row at child index 1.
		assertEquals("建国门外商务中心 东三环写字楼A座", texts(list));
		click(list.getChildAt(1));
		later(500);
		assertEquals("东三环写字楼A座", texts(title));
		assertEquals("1", vm(PHONE, "A001").getString("vmtype"));
	}

	/** Job 2: a machine's detail (map → 查找 → a result): tick it (VT_ID 2 asks first), save. */
	@Test
	public void savesAMachineFromItsDetail() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		FmFragmentMyVm myVm = openMyVm(main);
		// This is the 设置 button that opens the map screen FmFragmentDefaultLocal.
		click(myVm.getView().findViewById(R.id.settingVmButtom));
		click(fragment(FmFragmentDefaultLocal.class).getView().findViewById(R.id.gotoSearch));
		View search = fragment(VmSearchFragment.class).getView();
		((EditText) search.findViewById(R.id.searchEdit)).setText("华贸");
		click(search.findViewById(R.id.searchVmButton));
		click(((ListView) search.findViewById(R.id.listView)).getChildAt(0));

		View detail = fragment(VmDetailFragment.class).getView();
		assertEquals("设置贩售机", texts(detail.findViewById(R.id.titleText)));
		assertEquals("华贸科技公司 #A003 北京市朝阳区建国路81号3层茶水间", texts(detail.findViewById(R.id.name)) + " " + texts(detail.findViewById(R.id.address)));
		View check = detail.findViewById(R.id.check);
		// a company machine asks first: 取消 leaves it unticked, 确定 ticks it
		click(check);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("该贩售机位于公司内"));
		click(dialog.findViewById(R.id.dialogCancelBtn));
		// check is a plain View rather than a CheckBox, so its ticked state is read with
		// isSelected.
		assertTrue(!check.isSelected());
		click(check);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirmBtn));
		assertTrue(check.isSelected());

		click(detail.findViewById(R.id.button));// 保存
		assertEquals("保存成功", lastToast());
		assertEquals("1", vm(PHONE, "A003").getString("vmtype"));// user/addActiveVm
		assertEquals("0", vm(PHONE, "A001").getString("vmtype"));
		List<String> calls = server.calls();
		// lastIndexOf makes this check that user/myVm was called after the latest
		// user/addActiveVm, not after an earlier one.
		assertTrue(calls.subList(calls.lastIndexOf("user/addActiveVm"), calls.size()).contains("user/myVm"));
		later(500);
		assertEquals(null, fragment(VmDetailFragment.class));
		assertEquals(null, fragment(FmFragmentMyVm.class));
		assertEquals("A003", MenuManager.getInstance().getCurrentMachineModel().innerCode);
	}

	/** Job 3: 我的鲜食 → 我的贩售机: the list, a row swiped away, the usual one chosen and saved. */
	@Test
	public void managesMyMachines() throws Exception {
		loginAs(PHONE, PASSWORD);
		// These machines are added on the server before startMain, so the list loaded at start has
		// three rows: A001, A003 and A002.
		serverAdds(PHONE, "A002");
		serverAdds(PHONE, "A003");
		MainActivity main = startMain();
		FmFragmentMyVm myVm = openMyVm(main);
		ListView list = (ListView) myVm.getView().findViewById(R.id.listView);
		assertEquals("常用 备用 东三环写字楼A座#A001 北京市朝阳区东三环中路甲1号A座大堂 1km "
				+ "常用 备用 华贸科技公司#A003 北京市朝阳区建国路81号3层茶水间 1km "
				+ "常用 备用 建国门外商务中心#A002 北京市朝阳区建国门外大街8号B1层 1km", texts(list));

		// swipe 华贸科技公司 to the left and tap its delete
		View row = list.getChildAt(1);
		// y is the vertical middle of the 华贸科技公司 row. w is the list width, so the touches below
		// start 10 px inside its right edge.
		int y = row.getTop() + row.getHeight() / 2, w = list.getWidth();
		// Down at w-10, a move to w-300 and up there make a 290 px swipe to the left. The second
		// down/up pair taps w-10 again, where the row's delete control is expected to be after the
		// swipe.
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		touch(list, MotionEvent.ACTION_MOVE, w - 100, y);
		touch(list, MotionEvent.ACTION_MOVE, w - 300, y);
		touch(list, MotionEvent.ACTION_UP, w - 300, y);
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		touch(list, MotionEvent.ACTION_UP, w - 10, y);
		// This runs the work left queued by the touches, so the delete request and its toast
		// finish before the checks.
		settle();
		assertEquals("删除成功", lastToast());
		assertEquals(null, vm(PHONE, "A003"));// user/deleteUserVm
		// With A003 gone only two rows remain, so child 1 is now 建国门外商务中心 (A002).
		assertEquals(2, list.getCount());

		// 建国门外商务中心 as the usual one, saved
		CheckBox usual = (CheckBox) list.getChildAt(1).findViewById(R.id.vmCommon);
		click(usual);
		assertTrue(usual.isChecked());
		// On this screen titleMenuButton is the save action.
		click(myVm.getView().findViewById(R.id.titleMenuButton));
		assertEquals("保存成功", lastToast());
		assertEquals("1", vm(PHONE, "A002").getString("vmtype"));// user/addActiveVm
		assertEquals("0", vm(PHONE, "A001").getString("vmtype"));
		later(1500);
		assertEquals(null, fragment(FmFragmentMyVm.class));
		assertEquals("A002", MenuManager.getInstance().getCurrentMachineModel().innerCode);
	}

	/** Job 3, a mistake: no machines yet, and saving → 没有贩售机. */
	@Test
	public void savesNoMachinesWhenThereAreNone() {
		// This account has no saved machines on the server, so the screen shows its empty text.
		loginAs("13900000000", "654321");
		MainActivity main = startMain();
		FmFragmentMyVm myVm = openMyVm(main);
		assertEquals("对不起，暂无贩售机哦~", texts(myVm.getView().findViewById(R.id.noDataText)));
		click(myVm.getView().findViewById(R.id.titleMenuButton));
		assertEquals("没有贩售机", lastToast());
	}

	/** Job 4: 我的贩售机 → 设置: the device's fix gives nearby machines; a keyword search; a machine's detail. */
	@Test
	public void choosesOnTheMapNearTheDevice() throws Exception {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		FmFragmentMyVm myVm = openMyVm(main);
		click(myVm.getView().findViewById(R.id.settingVmButtom));
		FmFragmentDefaultLocal map = fragment(FmFragmentDefaultLocal.class);
		View v = map.getView();
		// The geocoder answer has to be set before the fix arrives. Its address line becomes the
		// first marker title checked below.
		geocoderAnswers(map, address("北京市朝阳区东三环中路", "北京市", 39.9066, 116.4626));
		deviceAt(39.9066, 116.4626);
		settle();
		ListView list = (ListView) v.findViewById(R.id.vmListView);
		// vm/nearby around the fix returns all three machines, nearest first: A001 at 0m.
		assertEquals(3, list.getCount());// vm/nearby
		assertTrue(texts(list).startsWith("0m 东三环写字楼A座#A001 北京市朝阳区东三环中路甲1号A座大堂 401m 建国门外商务中心#A002"));
		// markers() lists titles in the order the map returns them. After the device fix, the
		// address marker comes before the machines.
		assertEquals("北京市朝阳区东三环中路; 东三环写字楼A座#A001; 建国门外商务中心#A002; 华贸科技公司#A003; ", markers(v));

		// an empty keyword, then a keyword: FmFragmentVmSearch (vm/search), distances from the fix
		click(v.findViewById(R.id.searchVmButton));
		assertEquals("请输入搜索关键字", lastToast());
		((EditText) v.findViewById(R.id.searchEdit)).setText("华贸");
		click(v.findViewById(R.id.searchVmButton));
		FmFragmentVmSearch search = fragment(FmFragmentVmSearch.class);
		assertEquals("1km 华贸科技公司 #A003 北京市朝阳区建国路81号3层茶水间", texts(search.getView().findViewById(R.id.vmListView)));
		click(search.getView().findViewById(R.id.titleBackButton));
		assertEquals(null, fragment(FmFragmentVmSearch.class));

		// a machine opens its detail
		list.performItemClick(list.getChildAt(1), 1, 1);
		settle();
		VmDetailFragment detail = fragment(VmDetailFragment.class);
		assertEquals("建国门外商务中心 #A002", texts(detail.getView().findViewById(R.id.name)));
	}

	/** Job 4, a place searched on the map: its result opens the machine's detail, whose 保存 sets it. */
	@Test
	public void mapSearchResultOpensItsMachine() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		click(openMyVm(main).getView().findViewById(R.id.settingVmButtom));
		View v = fragment(FmFragmentDefaultLocal.class).getView();
		((EditText) v.findViewById(R.id.searchEdit)).setText("A002");
		click(v.findViewById(R.id.searchVmButton));
		ListView results = (ListView) fragment(FmFragmentVmSearch.class).getView().findViewById(R.id.vmListView);
		// Child 0 is the only result for A002.
		results.performItemClick(results.getChildAt(0), 0, 0);
		settle();
		View detail = fragment(VmDetailFragment.class).getView();
		assertEquals("建国门外商务中心 #A002", texts(detail.findViewById(R.id.name)));
		click(detail.findViewById(R.id.button));// 保存
		assertTrue(server.calls().contains("user/addActiveVm"));
		assertTrue(vm(PHONE, "A002") != null);
	}

	/** Job 4 from push type 1: 现在设置 opens the map; 上海 geocodes a place and searches there. */
	@Test
	public void choosesOnTheMapInACity() throws Exception {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		Intent push = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
		// The extras follow the JSON that MainActivity reads from KEY_EXTRAS. Type "1" asks the
		// user to set a machine, and x/y are longitude and latitude, the order locatedAt also
		// uses.
		push.putExtra(MainActivity.KEY_EXTRAS, "{\"type\":\"1\",\"alert\":\"请设置您的贩售机\",\"x\":\"121.5\",\"y\":\"31.24\"}");
		main.sendBroadcast(push);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("请设置您的贩售机"));
		click(dialog.findViewById(R.id.dialogConfirmBtn));// 现在设置

		FmFragmentDefaultLocal map = fragment(FmFragmentDefaultLocal.class);
		View v = map.getView();
		// The answer is set after the map screen exists and before 上海 is picked. Choosing the city
		// geocodes to this point, and the search runs there.
		geocoderAnswers(map, address("上海市浦东新区陆家嘴", "上海市", 31.2397, 121.4998));
		click(v.findViewById(R.id.location));
		click(v.findViewById(R.id.sh_city));
		assertEquals("上海", texts(v.findViewById(R.id.location)));
		ListView list = (ListView) v.findViewById(R.id.vmListView);
		assertEquals(2, list.getCount());// vm/nearby at the geocoded point
		// Distances are measured from the geocoded 陆家嘴 point, not from any device fix.
		assertEquals("637m 陆家嘴金融大厦#S001 上海市浦东新区陆家嘴环路1000号1层 5047m 静安软件园#S002 上海市静安区南京西路1515号2层", texts(list));
		// After a city search, the address marker comes after the machines, unlike the order seen
		// after a device fix.
		assertEquals("陆家嘴金融大厦#S001; 静安软件园#S002; 上海市浦东新区陆家嘴; ", markers(v));
	}

	/** Job 4: after the device's fix, 上海 shows that city's machines alone, the old markers gone. */
	@Test
	public void choosingACityAfterTheDeviceFixReplacesTheMarkers() throws Exception {
		loginAs(PHONE, PASSWORD);
		click(openMyVm(startMain()).getView().findViewById(R.id.settingVmButtom));
		FmFragmentDefaultLocal map = fragment(FmFragmentDefaultLocal.class);
		View v = map.getView();
		geocoderAnswers(map, address("北京市朝阳区东三环中路", "北京市", 39.9066, 116.4626));
		deviceAt(39.9066, 116.4626);
		settle();
		// This replaces the Beijing answer, so the city choice geocodes to 陆家嘴.
		geocoderAnswers(map, address("上海市浦东新区陆家嘴", "上海市", 31.2397, 121.4998));
		click(v.findViewById(R.id.location));
		click(v.findViewById(R.id.sh_city));
		// None of the three Beijing machine markers or the Beijing address remain.
		assertEquals("陆家嘴金融大厦#S001; 静安软件园#S002; 上海市浦东新区陆家嘴; ", markers(v));
	}

	/** Job 5: 我的鲜食 → 抢鲜机: the six required fields (an empty one is named), then user/applyVm. */
	@Test
	public void appliesForAMachine() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		tab(main, 4);
		// The entries of 我的鲜食 are found by their tag text.
		click(main.findViewById(R.id.tab4).findViewWithTag("抢鲜机"));
		View form = fragment(FmFragmentTab03.class).getView();
		click(form.findViewById(R.id.goFormButton));
		View submit = form.findViewById(R.id.submitFormButton);
		click(submit);
		assertEquals("公司名称不能为空", lastToast());

		// Five of the six required fields are filled and contactPhoneEdit is left empty, so the
		// toast must name that missing field.
		int[] fields = { R.id.companyEdit, R.id.sizeEdit, R.id.addressEdit, R.id.contactDeptEdit, R.id.contactPersonEdit };
		String[] values = { "星河科技", "300", "北京市朝阳区建国路88号 100022", "行政部", "王敏" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		click(submit);
		assertEquals("接洽人联系方式不能为空", lastToast());
		// No user/applyVm call may be made while a required field is empty.
		assertTrue(!server.calls().contains("user/applyVm"));

		((EditText) form.findViewById(R.id.contactPhoneEdit)).setText("13812345678");
		// The recommend checkbox is ticked before the valid submit.
		click(form.findViewById(R.id.isShowRecommendCheckBox));
		click(submit);
		assertTrue(server.calls().contains("user/applyVm"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("申请成功"));
		assertEquals("", texts(form.findViewById(R.id.companyEdit)));// the form is cleared
		click(dialog.findViewById(R.id.dialogCancelBtn));// 查看其他活动
		// The cancel button of the success dialog (查看其他活动) returns to tab 0 and closes the form
		// screen.
		assertEquals(0, main.tabHost.getCurrentTab());
		assertEquals(null, fragment(FmFragmentTab03.class));
	}

	/**
	 * Joins marker titles, each followed by "; ", so a map with no markers yields an empty string.
	 */
	private static String markers(View map) {
		StringBuilder sb = new StringBuilder();
		for (Marker m : ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
			sb.append(m.getTitle()).append("; ");
		}
		return sb.toString();
	}

	/** The device's location provider reports this fix. */
	private static void deviceAt(double lat, double lon) {
		// A Location counts as complete on the platform only with time, elapsed realtime and
		// accuracy set, so all three are filled in below.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager passes this fix to the listeners the app has registered.
		shadowOf(lm).simulateLocation(fix);
	}

	private static Address address(String line, String province, double lat, double lon) {
		Address a = new Address(Locale.SIMPLIFIED_CHINESE);
		a.setAddressLine(0, line);
		a.setAdminArea(province);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/** The platform geocoder behind the map screen's GeocodeSearch answers with these addresses. */
	private static void geocoderAnswers(FmFragmentDefaultLocal map, Address... answer) throws Exception {
		// This reads the fragment's private field geocoderSearch and then that object's field
		// geocoder by reflection. Renaming either field makes getDeclaredField throw
		// NoSuchFieldException.
		Field f = FmFragmentDefaultLocal.class.getDeclaredField("geocoderSearch");
		f.setAccessible(true);
		Object search = f.get(map);
		Field g = search.getClass().getDeclaredField("geocoder");
		g.setAccessible(true);
		// The shadow geocoder returns this list from its getFromLocation calls.
		shadowOf((Geocoder) g.get(search)).setFromLocation(Arrays.asList(answer));
	}

	private FmFragmentMyVm openMyVm(MainActivity main) {
		tab(main, 4);
		// The 我的贩售机 entry is found by its tag inside the tab 我的鲜食.
		click(main.findViewById(R.id.tab4).findViewWithTag("我的贩售机"));
		return fragment(FmFragmentMyVm.class);
	}

	private static void touch(View v, int action, float x, float y) {
		// The event times and meta state are all 0. Each event is recycled after dispatch, and the
		// main looper is idled so work posted by the list runs before the next touch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Server state: the user saved this machine before (on another device). */
	private void serverAdds(String phone, String code) throws Exception {
		// The record is made by calling the server directly, bypassing the app. The user id comes
		// from the server's own record for the phone.
		String q = "u=" + server.user(phone).getString("user_id") + "&inner_code=" + code;
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "user/addUserVm?" + q).openConnection();
		// A 200 response confirms the record was added. Closing the stream releases the
		// connection.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	private void tab(MainActivity main, int index) {
		later(2000);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		settle();
	}

	/** A device fix saved as the map screen saves it. */
	private static void locatedAt(String x, String y) {
		// The longitude is saved under the longitude key and the latitude under the latitude key,
		// matching x and y in the push extras.
		AppUtil.saveParam("LocationLongitudeGPS", x);
		AppUtil.saveParam("LocationLatitudeGPS", y);
	}

	private JSONObject vm(String phone, String code) {
		// Scans the user's vms array and returns the first record whose inner_code matches. It
		// returns null when none matches, which is how the delete is checked.
		for (Object o : server.user(phone).getJSONArray("vms")) {
			if (code.equals(((JSONObject) o).getString("inner_code"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}
}
