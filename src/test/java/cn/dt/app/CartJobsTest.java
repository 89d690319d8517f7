package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvilio.umspay.activity.Initialize;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import cn.dt.app.dialog.PickerDialog;
import cn.dt.app.fragment.FmFragmentYL;
import cn.dt.app.fragment.buy.BuyFragment;
import cn.dt.app.fragment.buy.FoodListFragment;
import cn.dt.app.fragment.buy.PreBuyFragment;
import cn.dt.app.fragment.buy.SingleVmMenuFragment;
import cn.dt.app.fragment.cart.CartFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.util.DateUtil;
import cn.dt.app.widget.view.LoopView;

/** Jobs: review and edit the cart, choose a coupon, place and pay an order. A tall screen shows the whole cart list. */
@Config(qualifiers = "w360dp-h1600dp")
public class CartJobsTest extends AppTestBase {

	private MainActivity main;

	// Job: review and edit the cart (两个购物车、支付方式的价格、+/−、清除无效、清空、空购物车的按钮、角标)
	@Test
	public void reviewAndEditTheCart() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		addMeals(1, "盖饭", 2, 1);// 当日购：宫保鸡丁饭 ×2，红烧牛肉饭 ×1
		addMeals(2, "盖饭", 1);// 抢鲜订（明天）：宫保鸡丁饭 ×1
		assertEquals("4", badge());

		tab(3);
		CartFragment cart = fragment(CartFragment.class);
		assertEquals("当日购(3)", text(cart.getView(), R.id.today));
		assertEquals("抢鲜订(1)", text(cart.getView(), R.id.preBuy));
		View today = cartList("去当日购");
		String list = texts(today);
		assertTrue(list, list.contains("东三环写字楼A座 #A001 北京市朝阳区东三环中路甲1号A座大堂 " + date(0) + " 今日鲜选"));
		assertTrue(list, list.contains("宫保鸡丁饭 川味经典,清炒西兰花,东北大米饭,宫保鸡丁 ￥18.00 2"));
		assertTrue(list, list.contains("红烧牛肉饭 慢炖入味,凉拌木耳,东北大米饭,红烧牛肉 ￥22.00 1"));
		assertEquals("￥58.00", total(today));// 支付宝价
		click(today.findViewById(R.id.sqlayout));// 鲜食币价
		assertTrue(texts(today).contains("宫保鸡丁饭 川味经典,清炒西兰花,东北大米饭,宫保鸡丁 ￥17.00 2"));
		assertEquals("￥55.00", total(today));

		// + and −; − on the last unit asks first (取消 keeps it)
		click(cartRow(today, "红烧牛肉饭").findViewById(R.id.add));
		assertEquals("2", text(cartRow(today, "红烧牛肉饭"), R.id.num));
		assertEquals("￥76.00", total(today));
		assertEquals("5", badge());
		assertEquals("当日购(4)", text(cart.getView(), R.id.today));
		click(cartRow(today, "红烧牛肉饭").findViewById(R.id.minus));
		click(cartRow(today, "红烧牛肉饭").findViewById(R.id.minus));
		answer("是否删除该商品", "取消");
		assertEquals("1", text(cartRow(today, "红烧牛肉饭"), R.id.num));
		click(cartRow(today, "红烧牛肉饭").findViewById(R.id.minus));
		answer("是否删除该商品", "确定");
		assertFalse(texts(today).contains("红烧牛肉饭"));
		assertEquals("￥34.00", total(today));
		assertEquals("3", badge());

		// a meal left in the cart from yesterday (the day cannot pass in a test) is cleared as invalid
		JSONObject stale = JSON.parseObject(CartManager.getInstance().getTodayOrder().getJSONArray(0).getJSONObject(0).toJSONString());
		stale.put("order_date", date(-1).substring(0, 10));
		stale.put("order_count", 0);
		CartManager.getInstance().addOrder(stale);
		settle();
		assertTrue(texts(today).contains(date(-1)));
		click(today.findViewById(R.id.clearPart));
		answer("是否清除无效商品", "确定");
		assertFalse(texts(today).contains(date(-1)));
		assertTrue(texts(today).contains("宫保鸡丁饭"));

		// 清空 asks, then empties that cart only; the empty cart leads to 当日购
		click(today.findViewById(R.id.clear));
		answer("确定要将当日购购物车清空吗?", "确定");
		assertEquals("购物车还是空的 去当日购", texts(today));
		assertEquals("当日购(0)", text(cart.getView(), R.id.today));
		assertEquals("1", badge());
		click(today.findViewById(R.id.button));
		assertEquals(1, main.tabHost.getCurrentTab());

		// the 抢鲜订 cart: tomorrow's date header and the reserve price
		tab(3);
		View preBuy = cartList("去抢鲜订");
		assertEquals(1, ((ViewPager) cart.getView().findViewById(R.id.pager)).getCurrentItem());
		list = texts(preBuy);
		assertTrue(list, list.contains(date(1) + " 川味周 宫保鸡丁饭 川味经典,清炒西兰花,东北大米饭,宫保鸡丁 ￥16.00 1"));
		click(preBuy.findViewById(R.id.clear));
		answer("确定要将抢鲜订购物车清空吗?", "确定");
		assertEquals("购物车还是空的 去抢鲜订", texts(preBuy));
		assertEquals(View.GONE, badgeView().getVisibility());
		click(preBuy.findViewById(R.id.button));
		assertEquals(2, main.tabHost.getCurrentTab());
	}

	// Job: choose a coupon for the cart's machine; the total follows
	@Test
	public void chooseACoupon() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		addMeals(1, "盖饭", 2);// 宫保鸡丁饭 ×2, ￥36.00
		int asked = count(server.calls(), "coupon/couponList");
		tab(3);
		View today = cartList("去当日购");
		assertEquals(asked + 1, count(server.calls(), "coupon/couponList"));
		assertEquals("选择优惠券", text(today, R.id.couponText));

		// the wheel lists 不使用优惠券, then the user's coupons for A001, newest first
		pickCoupon(today, 1);
		assertEquals("￥2.0  A001专享2元券", text(today, R.id.couponText));
		assertEquals("￥34.00", total(today));
		pickCoupon(today, 3);
		assertEquals("￥5.0  新用户立减5元", text(today, R.id.couponText));
		assertEquals("￥31.00", total(today));
		pickCoupon(today, 0);// 不使用优惠券
		assertEquals("选择优惠券", text(today, R.id.couponText));
		assertEquals("￥36.00", total(today));
	}

	// Job: place and pay an order with the balance (鲜食币); too little balance is refused first
	@Test
	public void payWithTheBalance() {
		loginAs(PHONE, PASSWORD);// 100 元
		main = startMain();
		addMeals(1, "盖饭", 6);// 宫保鸡丁饭 ×6
		tab(3);
		View today = cartList("去当日购");
		click(today.findViewById(R.id.sqlayout));
		assertEquals("￥102.00", total(today));
		click(today.findViewById(R.id.gotoPay));
		assertEquals("余额不足", lastToast());
		assertEquals("当日购(6)", text(fragment(CartFragment.class).getView(), R.id.today));
		assertEquals(10000, server.user(PHONE).getLongValue("money"));

		click(cartRow(today, "宫保鸡丁饭").findViewById(R.id.minus));
		pickCoupon(today, 1);// A001专享2元券
		assertEquals("￥83.00", total(today));
		click(today.findViewById(R.id.gotoPay));
		assertEquals("支付成功", lastToast());
		String willGet = texts(fragment(WillGetOrderFragment.class).getView());
		assertTrue(willGet, willGet.startsWith("返回 待取餐"));
		assertEquals(willGet, 5, willGet.split("宫保鸡丁饭 宫保鸡丁,清炒西兰花,东北大米饭 取餐码:\\d{6}", -1).length - 1);
		assertEquals(10000 - 8300, server.user(PHONE).getLongValue("money"));
		assertEquals("the refused order holds its 6 while unpaid", 20 - 6 - 5, stock("A001", "M1001"));
		assertEquals("购物车还是空的 去当日购", texts(today));
		assertEquals("", badge());
	}

	// Job: pay with Alipay, WeChat or the bank card (银联); the stand-ins answer not paid and the orders stay unpaid
	@Test
	public void payWithThirdPartiesFails() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		addMeals(1, "盖饭", 1);
		tab(3);
		View today = cartList("去当日购");
		// 支付宝 (the first pay way): "cancelled", the cart is emptied and the unpaid orders open
		click(today.findViewById(R.id.gotoPay));
		assertEquals("用户中途取消", lastToast());
		assertEquals("购物车还是空的 去当日购", texts(today));
		assertEquals(1, unpaidOrders().getChildCount());
		click(fragment(OrderListFragment.class).getView().findViewById(R.id.titleBackButton));

		// 微信: the stand-in WeChat is too old to pay; the cart stays
		addMeals(1, "盖饭", 1);
		tab(3);
		click(today.findViewById(R.id.wxlayout));
		click(today.findViewById(R.id.gotoPay));
		assertEquals("你的微信版本不支持支付功能", lastToast());
		assertEquals("当日购(1)", text(fragment(CartFragment.class).getView(), R.id.today));

		// 银联: the row opens the bank card page; the pay screen answers cancelled → 支付失败
		click(today.findViewById(R.id.yllayout));
		View yl = fragment(FmFragmentYL.class).getView();
		assertEquals("返回 全民付收银台 使用银行卡支付 确定", texts(yl));
		click(yl.findViewById(R.id.confirmButton));
		click(today.findViewById(R.id.gotoPay));
		Intent ums = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity pay = start(Initialize.class, ums);
		assertTrue(pay.isFinishing());
		shadowOf(main).receiveResult(ums, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		settle();
		assertEquals("支付失败", lastToast());
		assertEquals("购物车还是空的 去当日购", texts(today));
		ListView unpaid = unpaidOrders();// all three orders, from the server
		assertEquals(3, unpaid.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(texts(unpaid.getChildAt(i)), texts(unpaid.getChildAt(i)).contains("宫保鸡丁饭 宫保鸡丁,清炒西兰花,东北大米饭 等共1件餐品 ￥18.00 取消订单 立即支付"));
		}
		assertEquals(10000, server.user(PHONE).getLongValue("money"));
		assertEquals(20 - 3, stock("A001", "M1001"));
	}

	// A harmless mistake: logged out, a meal added from a home recommendation has no coupons (暂无可用优惠券),
	// and 去支付 asks to log in instead of ordering
	@Test
	public void loggedOutCartHasNoCouponsAndPayAsksToLogIn() {
		main = startMain();
		ListView home = (ListView) fragment(HomeFragment.class).getView().findViewById(R.id.listView);
		click(home.getChildAt(2));// 人气宫保鸡丁饭 at A001 (child 0 is the header, 1 an article)
		ListView foods = (ListView) fragment(SingleVmMenuFragment.class).getView().findViewById(R.id.listView);
		click(foods.getChildAt(0).findViewById(R.id.add));// today's
		assertEquals("1", badge());
		tab(3);
		View today = cartList("去当日购");
		assertTrue(texts(today).contains("宫保鸡丁饭 川味经典,清炒西兰花,东北大米饭,宫保鸡丁 ￥18.00 1"));
		assertEquals("暂无可用优惠券", text(today, R.id.couponText));
		click(today.findViewById(R.id.coupon));
		assertFalse(ShadowDialog.getLatestDialog() instanceof PickerDialog);
		click(today.findViewById(R.id.gotoPay));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(server.calls().contains("order/addOrder"));
		assertEquals("当日购(1)", text(fragment(CartFragment.class).getView(), R.id.today));
	}

	// ---------------------------------------------------------------- helpers

	/** After a failed payment the unpaid orders (待支付订单) open after half a second; their list. */
	private ListView unpaidOrders() {
		later(500);
		View list = fragment(OrderListFragment.class).getView();
		assertTrue(texts(list).startsWith("返回 待支付订单"));
		return (ListView) list.findViewById(R.id.listView);
	}

	private static int count(List<String> calls, String path) {
		return Collections.frequency(calls, path);
	}

	/** Today's stock of a meal at a machine, as the server's menu gives it. */
	private int stock(String machine, String mdse) {
		try (InputStream in = new URL(server.url() + "vm/menus?from_today=1&inner_code=" + machine).openStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (Object o : JSON.parseObject(body).getJSONObject("data").getJSONArray("menus").getJSONArray(0)) {
				if (mdse.equals(((JSONObject) o).getString("MDSE_ID"))) {
					return ((JSONObject) o).getIntValue("SURPLUS_SUM");
				}
			}
			throw new AssertionError(mdse + " not on the menu");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the coupon row, turns the picker's wheel down by the given rows and confirms. */
	private void pickCoupon(View cartList, int rows) {
		click(cartList.findViewById(R.id.coupon));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no picker", d instanceof PickerDialog && d.isShowing());
		LoopView wheel = (LoopView) ((ViewGroup) d.findViewById(R.id.content)).getChildAt(0);
		int y = wheel.getHeight() / 2, dy = rows * wheel.getHeight() / 5;// five rows are visible
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, y - dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y - dy, 0));
		click(d.findViewById(R.id.confirm));
		assertFalse(d.isShowing());
	}

	private void tab(int i) {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(i).performClick();
		settle();
	}

	/** In 当日购 (tab 1) or 抢鲜订 (tab 2): taps the category, then + on each meal row as often as given. */
	private void addMeals(int tab, String type, int... times) {
		tab(tab);
		BuyFragment buy = tab == 1 ? fragment(BuyFragment.class) : fragment(PreBuyFragment.class);
		ListView types = (ListView) buy.getView().findViewById(R.id.listView);
		View row = childWith(types, type);
		types.performItemClick(row, types.getFirstVisiblePosition() + types.indexOfChild(row), 0);
		settle();
		ListView foods = (ListView) fragment(FoodListFragment.class).getView().findViewById(R.id.listView);
		for (int i = 0; i < times.length; i++) {
			for (int n = 0; n < times[i]; n++) {
				click(foods.getChildAt(1 + i).findViewById(R.id.add));// child 0 is the list's spacer header
			}
			assertEquals("" + times[i], text(foods.getChildAt(1 + i), R.id.num));
		}
	}

	private View badgeView() {
		return ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).findViewById(R.id.badge);
	}

	private String badge() {
		return badgeView().getVisibility() == View.VISIBLE ? ((TextView) badgeView()).getText().toString() : "";
	}

	/** The CartListFragment page whose empty-cart button reads buttonText (去当日购 / 去抢鲜订). */
	private View cartList(String buttonText) {
		ViewGroup pager = (ViewGroup) fragment(CartFragment.class).getView().findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (buttonText.equals(text(pager.getChildAt(i), R.id.button))) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no cart page " + buttonText);
	}

	private static View cartRow(View cartList, String name) {
		return childWith((ViewGroup) cartList.findViewById(R.id.listView), name);
	}

	private static View childWith(ViewGroup g, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			if (texts(g.getChildAt(i)).contains(text)) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in: " + texts(g));
	}

	/** The 合计 beside 去支付 (the rows have price views too). */
	private static String total(View cartList) {
		return text((View) cartList.findViewById(R.id.gotoPay).getParent(), R.id.price);
	}

	/** Checks the shown confirm dialog's message and taps the button with the given text. */
	private void answer(String message, String button) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog", d != null && d.isShowing());
		View root = d.getWindow().getDecorView();
		assertTrue(texts(root), texts(root).startsWith(message));
		click(find(root, button));
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The menu date as the app shows it, e.g. "2016-05-20 星期五", days after today. */
	private static String date(int days) {
		return day(days) + " " + DateUtil.getChinaDayOfWeek(day(days));
	}
}
