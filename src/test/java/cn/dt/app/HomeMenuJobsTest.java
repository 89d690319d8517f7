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
import android.webkit.WebView;
import android.widget.EditText;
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
import cn.dt.app.fragment.buy.PreBuyFragment;
import cn.dt.app.fragment.buy.PreBuyPagerFragment;
import cn.dt.app.fragment.buy.SingleVmMenuFragment;
import cn.dt.app.fragment.discover.DiscoverFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;
import cn.dt.app.fragment.vm.VmSearchFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.view.XListView;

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
		drag(home.findViewById(R.id.pullLayout), 10, 600); // pull to refresh
		assertEquals(loads + 1, Collections.frequency(server.calls(), "activity/indexRecommend"));
		assertEquals(5, list.getCount());

		// the banner shown opens its page
		ViewPager banners = (ViewPager) home.findViewById(R.id.pager);
		click(shownPage(banners));
		FmWebViewFragment web = fragment(FmWebViewFragment.class);
		assertTrue(texts(web.getView()).contains("新用户首单立减"));
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webkit)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "banner/1.html?uid=10001&client=android"));
		click(web.getView().findViewById(R.id.titleBackButton));

		click(home.findViewById(R.id.willget));
		back(fragment(WillGetOrderFragment.class));
		click(home.findViewById(R.id.rePay));
		back(fragment(OrderListFragment.class));
		click(home.findViewById(R.id.coupon));
		back(fragment(FmFragmentCoupon.class));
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

	// A recommended meal's row for tomorrow counts what + put in the cart and lets − take it out.
	@Test
	public void preOrderRowCountsItsMeal() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		click(row((ListView) fragment(HomeFragment.class).getView().findViewById(R.id.listView), 2));
		ListView menu = (ListView) fragment(SingleVmMenuFragment.class).getView().findViewById(R.id.listView);
		plus(main, row(menu, 1)); // tomorrow at A001
		assertEquals("1", text(row(menu, 1), R.id.num));
		assertTrue(row(menu, 1).findViewById(R.id.minus).isEnabled());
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

	// Job: pre-order (抢鲜订) — the machine's dates, the first coming date's menu, another date from
	// the date list, reserve prices with the original price.
	@Test
	public void preOrderShowsComingDatesAndReservePrices() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		click(main.tabWidget.getChildTabViewAt(2));
		assertEquals(2, main.tabHost.getCurrentTab());
		assertTrue(server.calls().toString(), server.calls().containsAll(Arrays.asList("user/myVm", "vm/getMenuDateFromVm", "vm/menus")));
		PreBuyPagerFragment pager = fragment(PreBuyPagerFragment.class);
		View buy = fragment(PreBuyFragment.class).getView();
		assertEquals("东三环写字楼A座", text(buy, R.id.titleText));
		ListView types = (ListView) buy.findViewById(R.id.listView);
		assertEquals("tomorrow (川味周) has only 盖饭", 2, types.getCount());
		types.performItemClick(row(types, 1), 1, 0);
		settle();

		View food = pager.getFoodListFragment().getView();
		String tomorrow = day(1), after = day(2);
		assertEquals(tomorrow, text(food, R.id.date).substring(0, 10));
		assertTrue(text(food, R.id.date).endsWith("川味周"));
		ListView meals = (ListView) food.findViewById(R.id.listView);
		assertEquals("top padding + 宫保鸡丁饭, 香菇滑鸡饭, 鱼香肉丝饭", 4, meals.getCount());
		assertEquals("￥16.00 /份 原价:", text(row(meals, 1), R.id.price));
		assertEquals("18.00", text(row(meals, 1), R.id.origin_price));

		// the date list offers the other coming date
		click(food.findViewById(R.id.date));
		ListView dates = (ListView) food.findViewById(R.id.dateMenu);
		assertTrue(dates.isShown());
		assertEquals(1, dates.getCount());
		View other = row(dates, 0);
		assertTrue(texts(other).startsWith(after));
		dates.performItemClick(other, 0, 0);
		settle();
		assertFalse(dates.isShown());
		assertEquals(after, text(food, R.id.date).substring(0, 10));
		assertEquals("top padding + 红烧牛肉饭", 2, meals.getCount());
		assertEquals("￥20.00 /份 原价:", text(row(meals, 1), R.id.price));
		assertEquals("22.00", text(row(meals, 1), R.id.origin_price));
	}

	// Pre-order at a machine with today's menu only: 抢鲜订没有菜单, and no menu is asked for.
	@Test
	public void preOrderWithoutComingDatesSaysSo() {
		loginAs("13700000000", "111111");
		MainActivity main = startMain();
		click(main.tabWidget.getChildTabViewAt(2));
		assertEquals("抢鲜订没有菜单", lastToast());
		assertEquals(1, Collections.frequency(server.calls(), "vm/getMenuDateFromVm"));
		assertFalse(server.calls().contains("vm/menus"));
	}

	// 抢鲜订 opened once, then a machine with today's menu only is chosen: its dates are not asked for without end.
	@Test
	public void preOrderStopsAskingForAMachineWithoutComingDates() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		click(main.tabWidget.getChildTabViewAt(2));
		chooseMachine(main, "G002");
		assertEquals("G002", MenuManager.getInstance().getCurrentMachineModel().innerCode);
		int asked = Collections.frequency(server.calls(), "vm/getMenuDateFromVm");
		settle();
		assertEquals("the asking has stopped", asked, Collections.frequency(server.calls(), "vm/getMenuDateFromVm"));
	}

	// 抢鲜订's food list of 面食, then a date without 面食: the list is empty and the dialog closes.
	@Test
	public void preOrderDateWithoutTheCategoryShowsAnEmptyList() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		chooseMachine(main, "S001"); // 面食 tomorrow, none the day after
		click(main.tabWidget.getChildTabViewAt(2));
		ListView types = (ListView) fragment(PreBuyFragment.class).getView().findViewById(R.id.listView);
		assertEquals("面食", text(row(types, 2), R.id.text));
		types.performItemClick(row(types, 2), 2, 0);
		settle();
		View food = fragment(PreBuyPagerFragment.class).getFoodListFragment().getView();
		click(food.findViewById(R.id.date));
		ListView dates = (ListView) food.findViewById(R.id.dateMenu);
		int before = Collections.frequency(server.calls(), "vm/menus");
		dates.performItemClick(row(dates, 0), 0, 0);
		settle();
		assertEquals(day(2), text(food, R.id.date).substring(0, 10));
		assertEquals("top padding only", 1, ((ListView) food.findViewById(R.id.listView)).getCount());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before + 1, Collections.frequency(server.calls(), "vm/menus"));
	}

	/** 当日购's title → the machine picker → a search by code → its result becomes the current machine. */
	private void chooseMachine(MainActivity main, String code) {
		click(main.tabWidget.getChildTabViewAt(1));
		click(fragment(BuyFragment.class).getView().findViewById(R.id.titleText));
		View search = fragment(VmSearchFragment.class).getView();
		((EditText) search.findViewById(R.id.searchEdit)).setText(code);
		click(search.findViewById(R.id.searchVmButton));
		click(((ListView) search.findViewById(R.id.listView)).getChildAt(0));
		later(500); // the picker closes
	}

	// Job: 发现 — articles from activity/acList, pull to refresh, more on pulling up at the end, an
	// article's page.
	@Test
	public void discoverListsArticlesAndOpensOne() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		click(main.tabWidget.getChildTabViewAt(4));
		click(fragment(MineFragment.class).getView().findViewWithTag("发现"));
		View find = fragment(DiscoverFragment.class).getView();
		assertEquals("发现", text(find, R.id.titleText));
		XListView list = (XListView) find.findViewById(R.id.find_listView);
		assertEquals("the first page of 20", 20, articles(list));
		assertEquals(1, Collections.frequency(server.calls(), "activity/acList"));

		drag(list, 0, 400); // pull down at the top
		assertEquals(2, Collections.frequency(server.calls(), "activity/acList"));
		assertEquals(20, articles(list));

		row(list, list.getCount() - 2); // the last article
		drag(list, 400, 0); // pull up at the end
		assertEquals(3, Collections.frequency(server.calls(), "activity/acList"));
		assertEquals("all 22", 22, articles(list));

		View first = row(list, 1);
		list.performItemClick(first, 1, 0);
		settle();
		FmWebViewFragment web = fragment(FmWebViewFragment.class);
		assertTrue(texts(web.getView()).contains("一周菜单抢先看"));
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webkit)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url() + "article/1.html?uid=10001&client=android"));
	}

	private static int articles(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A finger moving vertically over a view from one y to another (pull to refresh, pull up for more). */
	private void drag(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		int step = fromY < toY ? 20 : -20;
		for (int y = fromY + step; step > 0 ? y <= toY : y >= toY; y += step) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.abs(y - fromY), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
		settle();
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
		frame();
		list.setSelection(position);
		frame();
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, v);
		return v;
	}

	/** Lets the next frame draw and lay out what changed. */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Closes a shown screen by its title's back button. */
	private void back(Fragment f) {
		assertNotNull(f);
		assertTrue(f.isVisible());
		click(f.getView().findViewById(R.id.titleBackButton));
		assertFalse(f.isAdded());
	}
}
