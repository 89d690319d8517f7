package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import cn.dt.app.fragment.FmFragmentCoupon;
import cn.dt.app.fragment.FmWebViewFragment;
import cn.dt.app.fragment.buy.BuyFragment;
import cn.dt.app.fragment.buy.BuyPagerFragment;
import cn.dt.app.fragment.buy.SingleVmMenuFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;
import cn.dt.app.fragment.vm.VmSearchFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.CommonUtil;

/** Jobs: the home page, a recommended meal, 当日购, 抢鲜订 and 发现. */
public class HomeMenuJobsTest extends AppTestBase {

	// Job: the home page — banners and recommended meals, badges, pull to refresh, a banner's page,
	// 待取餐 / 待支付 / 优惠券.
	@Test
	public void homeShowsRecommendationsBadgesAndOpensItsScreens() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		View home = fragment(HomeFragment.class).getView();
		ListView list = (ListView) home.findViewById(R.id.listView);
		assertEquals("header + the 4 recommended items", 5, list.getCount());
		assertEquals("M1001", ((JSONObject) list.getItemAtPosition(2)).getString("mdse_id"));
		assertEquals("one dot per banner", 2, ((LinearLayout) home.findViewById(R.id.layout)).getChildCount());
		// the seeded user holds 3 new-user coupons and no orders
		assertEquals("3", ((TextView) home.findViewById(R.id.couponBadge)).getText().toString());
		assertTrue(home.findViewById(R.id.couponBadge).isShown());
		assertFalse(home.findViewById(R.id.willgetBadge).isShown());
		assertFalse(home.findViewById(R.id.rePayBadge).isShown());

		int loads = Collections.frequency(server.calls(), "activity/indexRecommend");
		pull(home.findViewById(R.id.pullLayout));
		assertEquals(loads + 1, Collections.frequency(server.calls(), "activity/indexRecommend"));

		// the banner shown opens its page
		ViewPager banners = (ViewPager) home.findViewById(R.id.pager);
		click(pageOf(banners, banners.getCurrentItem()));
		FmWebViewFragment web = fragment(FmWebViewFragment.class);
		assertTrue(texts(web.getView()).contains("新用户首单立减"));
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webkit)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "banner/1.html?uid=10001&client=android"));
		click(web.getView().findViewById(R.id.titleBackButton));

		click(home.findViewById(R.id.willget));
		back(main, fragment(WillGetOrderFragment.class));
		click(home.findViewById(R.id.rePay));
		back(main, fragment(OrderListFragment.class));
		click(home.findViewById(R.id.coupon));
		back(main, fragment(FmFragmentCoupon.class));
		assertTrue(server.calls().toString(), server.calls().contains("coupon/couponList"));
	}

	// Job: a recommended meal at its machine — its menu, + and − with the cart badge, stock labels,
	// + stopping at the stock, and the question when the cart holds another machine's meals.
	@Test
	public void recommendedMealFillsTheCartUpToItsStock() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		ListView home = (ListView) fragment(HomeFragment.class).getView().findViewById(R.id.listView);
		TextView badge = (TextView) main.tabWidget.getChildTabViewAt(3).findViewById(R.id.badge);

		click(row(home, 2)); // 人气宫保鸡丁饭 at A001
		assertTrue(server.calls().contains("vm/menu"));
		SingleVmMenuFragment meal = fragment(SingleVmMenuFragment.class);
		ListView menu = (ListView) meal.getView().findViewById(R.id.listView);
		assertEquals("today and tomorrow at A001", 2, menu.getCount());
		View today = row(menu, 0);
		assertEquals("￥18.00 /份", text(today, R.id.price).trim());
		assertEquals("0", text(today, R.id.num));
		plus(main, today);
		assertEquals("1", badge.getText().toString());
		assertTrue(badge.isShown());
		plus(main, today);
		assertEquals("2", badge.getText().toString());
		click(today.findViewById(R.id.minus));
		assertEquals("1", badge.getText().toString());
		assertEquals("1", text(row(menu, 0), R.id.num));

		// back to the home page; a meal at G001 asks first, the cart holding A001's meal
		click(meal.getView().findViewById(R.id.titleBackButton));
		click(row(home, 4));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(texts(ask.getWindow().getDecorView()).contains("购物车内有未结算餐品"));
		click(ask.findViewById(R.id.dialogConfirmBtn)); // 清空购物车
		assertFalse(badge.isShown());
		assertEquals("G001", CartManager.getInstance().getCurrentMachineModel().innerCode);

		// G001: 3 boxes today, sold out tomorrow, not restocked the day after
		assertEquals(3, menu.getCount());
		assertEquals("库存仅剩3盒", text(row(menu, 0), R.id.loseNumText));
		assertEquals("已售罄", text(row(menu, 1), R.id.loseNumText));
		assertFalse(row(menu, 1).findViewById(R.id.add).isEnabled());
		assertEquals("未补货", text(row(menu, 2), R.id.loseNumText));
		assertFalse(row(menu, 2).findViewById(R.id.add).isEnabled());
		for (int i = 0; i < 3; i++) {
			plus(main, row(menu, 0));
		}
		assertEquals("3", badge.getText().toString());
		assertFalse("+ stops at the stock", row(menu, 0).findViewById(R.id.add).isEnabled());
	}

	// Job: today's menu (当日购) — the user's machine, its categories, a category's meals, + and −,
	// the title opening the machine picker.
	@Test
	public void todaysMenuListsCategoriesAndMeals() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		TextView badge = (TextView) main.tabWidget.getChildTabViewAt(3).findViewById(R.id.badge);
		click(main.tabWidget.getChildTabViewAt(1));
		assertEquals(1, main.tabHost.getCurrentTab());
		assertTrue(server.calls().toString(), server.calls().containsAll(Arrays.asList("user/myVm", "vm/menus")));
		BuyPagerFragment pager = fragment(BuyPagerFragment.class);
		View buy = fragment(BuyFragment.class).getView();
		assertEquals("东三环写字楼A座", text(buy, R.id.titleText));
		ListView types = (ListView) buy.findViewById(R.id.listView);
		assertEquals("header + 盖饭 面食 轻食", 4, types.getCount());
		View rice = row(types, 1);
		assertEquals("盖饭", text(rice, R.id.text));
		types.performItemClick(rice, 1, 0);
		settle();

		assertEquals(1, pager.getViewPager().getCurrentItem());
		View food = pager.getFoodListFragment().getView();
		assertEquals("东三环写字楼A座", text(food, R.id.titleText));
		assertTrue(text(food, R.id.date).startsWith(CommonUtil.getTodayFormat()));
		assertTrue(text(food, R.id.date).endsWith("今日鲜选"));
		ListView meals = (ListView) food.findViewById(R.id.listView);
		assertEquals("top padding + 宫保鸡丁饭, 红烧牛肉饭", 3, meals.getCount());
		assertEquals("M1002", ((JSONObject) meals.getItemAtPosition(2)).getString("MDSE_ID"));
		assertEquals("￥22.00 /份", text(row(meals, 2), R.id.price).trim());
		plus(main, row(meals, 2));
		assertEquals("1", badge.getText().toString());
		assertEquals("1", text(row(meals, 2), R.id.num));
		click(row(meals, 2).findViewById(R.id.minus));
		assertFalse(badge.isShown());

		click(food.findViewById(R.id.titleText));
		assertTrue(fragment(VmSearchFragment.class).isVisible());
	}

	// Job: 当日购 for a guest — a coupon notification's 立刻抢 opens the tab; the nearest machine
	// (vm/nearby) becomes current and its menu for today comes from vm/menus_v2.
	@Test
	public void guestGetsTheNearestMachinesMenu() {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"7\",\"alert\":\"新券已到账\",\"inner_code\":\"A001\"}");
		MainActivity main = start(MainActivity.class, push);
		Dialog coupon = ShadowDialog.getLatestDialog();
		assertTrue(texts(coupon.getWindow().getDecorView()).contains("新券已到账"));
		click(coupon.findViewById(R.id.dialogConfirmBtn)); // 立刻抢
		assertEquals(1, main.tabHost.getCurrentTab());
		assertTrue(server.calls().toString(), server.calls().containsAll(Arrays.asList("vm/nearby", "vm/menus_v2")));
		View buy = fragment(BuyFragment.class).getView();
		assertEquals("华贸科技公司", text(buy, R.id.titleText)); // A003, the nearest to the default position
		assertEquals("header + 盖饭 面食 轻食", 4, ((ListView) buy.findViewById(R.id.listView)).getCount());
	}

	// A mistake the code checks: a user without a machine opens 当日购 and is asked to set one first.
	@Test
	public void userWithoutMachineIsAskedToSetOne() {
		loginAs("13900000000", "654321");
		MainActivity main = startMain();
		click(main.tabWidget.getChildTabViewAt(1));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(texts(ask.getWindow().getDecorView()).contains("请先设置贩售机"));
		click(ask.findViewById(R.id.dialogConfirmBtn)); // 现在设置
		assertFalse(ask.isShowing());
		assertTrue(fragment(VmSearchFragment.class).isVisible());
	}

	/** Taps + on a meal row and lets the fly-to-cart animation end. */
	private void plus(MainActivity main, View row) {
		click(row.findViewById(R.id.add));
		for (int i = 0; i < 20 && main.isCartAnimationing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertFalse(main.isCartAnimationing());
	}

	/** The row view of a list position, scrolled into view. */
	private View row(ListView list, int position) {
		list.setSelection(position);
		settle();
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, v);
		return v;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Closes a shown screen by its title's back button. */
	private void back(MainActivity main, Fragment f) {
		assertNotNull(f);
		assertTrue(f.isVisible());
		click(f.getView().findViewById(R.id.titleBackButton));
		assertFalse(f.isAdded());
	}

	/** The page of a pager that shows the given position. */
	private static View pageOf(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v.getLeft() == pager.getScrollX()) {
				return v;
			}
		}
		throw new AssertionError("no page at " + position);
	}

	/** Drags a pull-to-refresh frame down from the top, as a finger does. */
	private void pull(View frame) {
		long t = SystemClock.uptimeMillis();
		float x = frame.getWidth() / 2f;
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
		settle();
	}
}
