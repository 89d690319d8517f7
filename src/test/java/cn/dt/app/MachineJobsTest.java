package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;

import cn.dt.app.fragment.FmFragmentMyVm;
import cn.dt.app.fragment.buy.BuyFragment;
import cn.dt.app.fragment.vm.VmSearchFragment;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.AppUtil;

/** Jobs: machines — pick, save, my machines, the map, apply for a machine. */
public class MachineJobsTest extends AppTestBase {

	/** Job 1: 当日购 title → my machines and a search by place; a result becomes current. */
	@Test
	public void picksAMachineFromTheBuyTitle() {
		loginAs(PHONE, PASSWORD);
		locatedAt("116.4626", "39.9066");
		MainActivity main = startMain();
		tab(main, 1);
		BuyFragment buy = fragment(BuyFragment.class);
		View title = buy.getView().findViewById(R.id.titleText);
		assertEquals("东三环写字楼A座", ((android.widget.TextView) title).getText().toString());

		click(title);
		VmSearchFragment search = fragment(VmSearchFragment.class);
		ListView list = (ListView) search.getView().findViewById(R.id.listView);
		assertEquals("东三环写字楼A座", texts(list));// my machines (user/myVm)

		((EditText) search.getView().findViewById(R.id.searchEdit)).setText("建国");
		click(search.getView().findViewById(R.id.searchVmButton));
		assertEquals("建国门外商务中心 北京市朝阳区建国门外大街8号B1层 401m 华贸科技公司 北京市朝阳区建国路81号3层茶水间 1km", texts(list));

		click(list.getChildAt(0));
		later(500);
		assertEquals(null, fragment(VmSearchFragment.class));
		assertEquals("A002", MenuManager.getInstance().getCurrentMachineModel().innerCode);
		assertEquals("建国门外商务中心", ((android.widget.TextView) title).getText().toString());
		assertEquals("1", vm(PHONE, "A002").getString("vmtype"));// user/addActiveVm
		System.out.println("calls " + server.calls());
	}

	/** Job 3: 我的鲜食 → 我的贩售机: the list, a row swiped away, the usual one chosen and saved. */
	@Test
	public void managesMyMachines() throws Exception {
		loginAs(PHONE, PASSWORD);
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
		int y = row.getTop() + row.getHeight() / 2, w = list.getWidth();
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		touch(list, MotionEvent.ACTION_MOVE, w - 100, y);
		touch(list, MotionEvent.ACTION_MOVE, w - 300, y);
		touch(list, MotionEvent.ACTION_UP, w - 300, y);
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		touch(list, MotionEvent.ACTION_UP, w - 10, y);
		settle();
		assertEquals("删除成功", lastToast());
		assertEquals(null, vm(PHONE, "A003"));// user/deleteUserVm
		assertEquals(2, list.getCount());

		// 建国门外商务中心 as the usual one, saved
		CheckBox usual = (CheckBox) list.getChildAt(1).findViewById(R.id.vmCommon);
		click(usual);
		assertTrue(usual.isChecked());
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
		loginAs("13900000000", "654321");
		MainActivity main = startMain();
		FmFragmentMyVm myVm = openMyVm(main);
		assertEquals("对不起，暂无贩售机哦~", texts(myVm.getView().findViewById(R.id.noDataText)));
		click(myVm.getView().findViewById(R.id.titleMenuButton));
		assertEquals("没有贩售机", lastToast());
	}

	private FmFragmentMyVm openMyVm(MainActivity main) {
		tab(main, 4);
		click(main.findViewById(R.id.tab4).findViewWithTag("我的贩售机"));
		return fragment(FmFragmentMyVm.class);
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Server state: the user saved this machine before (on another device). */
	private void serverAdds(String phone, String code) throws Exception {
		String q = "u=" + server.user(phone).getString("user_id") + "&inner_code=" + code;
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "user/addUserVm?" + q).openConnection();
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	private void tab(MainActivity main, int index) {
		later(2000);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		settle();
	}

	/** Lets the clock move on (the user takes a moment; delayed posts run). */
	private void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** A device fix saved as the map screen saves it. */
	private static void locatedAt(String x, String y) {
		AppUtil.saveParam("LocationLongitudeGPS", x);
		AppUtil.saveParam("LocationLatitudeGPS", y);
	}

	private JSONObject vm(String phone, String code) {
		for (Object o : server.user(phone).getJSONArray("vms")) {
			if (code.equals(((JSONObject) o).getString("inner_code"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}
}
