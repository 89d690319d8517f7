package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.dt.app.dialog.PickerDialog;
import cn.dt.app.fragment.FmFragmentEvalMeal;
import cn.dt.app.fragment.FmFragmentShare;
import cn.dt.app.fragment.FmFragmentShip;
import cn.dt.app.fragment.FmFragmentShortMessageSend;
import cn.dt.app.fragment.buy.BuyPagerFragment;
import cn.dt.app.fragment.buy.PreBuyPagerFragment;
import cn.dt.app.fragment.cart.CartFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.fragment.order.DrawbackOrderFragment;
import cn.dt.app.fragment.order.OrderDetailFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;
import cn.dt.app.util.BaseUtil;

/** Jobs: orders — lists, pickup, detail, pay again, cancel, return, give away, rate; on orders placed in the run. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderJobsTest extends AppTestBase {

	private static final String TODAY = LocalDate.now().toString(), TOMORROW = LocalDate.now().plusDays(1).toString();
	private static final String MEAL = "宫保鸡丁饭 宫保鸡丁,清炒西兰花,东北大米饭";

	/**
	 * Job: orders by status — 待支付 with the pay countdown, paging and refresh; 已支付. (已失效, 待评价 and 退订记录
	 * are read in the cancel, rate and return tests, on the orders those make.)
	 */
	@Test
	public void ordersByStatus() throws Exception {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 1);
		for (int i = 0; i < 11; i++) {
			order(main, true, R.id.zfblayout, 1);
		}
		// the payment did not go through: the app opens 待支付
		View view = fragment(OrderListFragment.class).getView();
		ListView list = (ListView) view.findViewById(R.id.listView);
		assertTrue(texts(view).startsWith("返回 待支付订单"));
		assertEquals(10, rows(list));
		TextView pay = (TextView) list.getChildAt(0).findViewById(R.id.pay);
		assertTrue(texts(list.getChildAt(0)), texts(list.getChildAt(0)).matches(
				"当日购 下单时间:" + TODAY + " [0-9:]+ " + MEAL + " 等共1件餐品 ￥18.00 取消订单 立即支付\n1[45]:\\d\\d"));
		String countdown = pay.getText().toString();
		Thread.sleep(1100);
		later(500);
		assertTrue(!countdown.equals(pay.getText().toString()));
		// scrolled to the end, page 2 comes in; a try that fails leaves the footer to try again
		BaseUtil.BASE_PATH = server.url() + "down/";
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
		}
		settle();
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals("点击加载更多", texts(footer));
		BaseUtil.BASE_PATH = server.url();
		footer.performClick();
		settle();
		assertEquals(11, rows(list));
		assertEquals(0, list.getFooterViewsCount());
		// pulled down at the top, page 1 again
		list.setSelection(0);
		settle();
		pullDown(view.findViewById(R.id.pullLayout));
		assertEquals(10, rows(list));
		assertEquals(1, list.getFooterViewsCount());
		// reloaded, then all screens closed before the answer (as choosing a machine does): no countdown starts again
		OrderListFragment unpaid = fragment(OrderListFragment.class);
		EventBus.getDefault().post("orderRefresh");
		main.popBackAllFragments();
		settle();
		Field tick = OrderListFragment.class.getDeclaredField("refresHandler");
		tick.setAccessible(true);
		assertFalse(((Handler) tick.get(unpaid)).hasMessages(0));

		mine(main, R.id.order3);
		view = fragment(OrderListFragment.class).getView();
		assertTrue(texts(view), texts(view).matches(
				"返回 已支付订单 下拉刷新 当日购 下单时间:" + TODAY + " [0-9:]+ " + MEAL + " 等共1件餐品 ￥17.00"));
	}

	/** Job: meals awaiting pickup (待取餐), grouped by machine and date, with the pickup codes. */
	@Test
	public void mealsAwaitingPickup() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 1);
		order(main, false, R.id.sqlayout, 1);
		assertEquals("支付成功", lastToast());
		mine(main, R.id.order1);
		View view = fragment(WillGetOrderFragment.class).getView();
		assertTrue(texts(view), texts(view).matches("返回 待取餐 下拉刷新 东三环写字楼A座 #A001 北京市朝阳区东三环中路甲1号A座大堂 "
				+ TOMORROW + " 星期. +" + MEAL + " 退订 出货 分享 赠送 "
				+ TODAY + " 星期. +" + MEAL + " 取餐码:\\d{6} 退订 出货 分享 赠送"));
		// the meal of a coming day can be returned, today's meal can be picked up and shared
		List<View> ship = byId(view, R.id.ship), back = byId(view, R.id.returnBtn);
		assertTrue(back.get(0).isEnabled() && !ship.get(0).isEnabled());
		assertTrue(!back.get(1).isEnabled() && ship.get(1).isEnabled());
	}

	/** Job: an order's detail (status, id, time, coupon, pay way, total), from a row of 已支付; 2 × 17.00 less a 2.00 coupon. */
	@Test
	public void orderDetail() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 2, true);
		mine(main, R.id.order3);
		click(((ListView) fragment(OrderListFragment.class).getView().findViewById(R.id.listView)).getChildAt(0));
		String shown = texts(fragment(OrderDetailFragment.class).getView());
		assertTrue(shown, shown.matches("返回 订单详情 东三环写字楼A座A001 北京市朝阳区东三环中路甲1号A座大堂 " + TODAY + " 星期. +"
				+ MEAL + " 取餐码:\\d{6} ￥16.00 x1 退订 出货 分享 赠送 " + MEAL + " 取餐码:\\d{6} ￥16.00 x1 退订 出货 分享 赠送 订单类型 当日购 订单状态 已支付 订单编号 1001 下单时间 "
				+ TODAY + " [0-9:]+ 优惠券 A001专享2元券 支付方式 余额支付 合计 ￥32.00"));
	}

	/** Job: pay an unpaid order again (立即支付), with the balance once it is topped up. */
	@Test
	public void payAgain() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 6);// 6 × 17.00 > 100.00
		assertEquals("余额不足", lastToast());
		mine(main, R.id.order2);
		View list = fragment(OrderListFragment.class).getView();
		assertTrue(texts(list), texts(list).contains("等共6件餐品 ￥102.00 取消订单 立即支付"));
		click(list.findViewById(R.id.titleBackButton));
		topUp(main);
		assertEquals(15000, server.user(PHONE).getLongValue("money"));

		mine(main, R.id.order2);
		click(((ListView) fragment(OrderListFragment.class).getView().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.pay));
		assertEquals("支付成功", lastToast());
		assertTrue(server.calls().contains("order/rePayOrder"));
		assertEquals(4800, server.user(PHONE).getLongValue("money"));
		later(600);
		View will = fragment(WillGetOrderFragment.class).getView();
		assertTrue(texts(will), texts(will).contains(MEAL + " 取餐码:"));
		assertEquals(2 + 6, ((ListView) will.findViewById(R.id.listView)).getCount());// machine, date, 6 meals
	}

	/** Pay an unpaid order again from its 订单详情 (立即支付, 鲜食币): paid, and 待取餐 opens. */
	@Test
	public void payAgainFromDetail() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 6);// 6 × 17.00 > 100.00
		topUp(main);
		mine(main, R.id.order2);
		click(((ListView) fragment(OrderListFragment.class).getView().findViewById(R.id.listView)).getChildAt(0));
		click(fragment(OrderDetailFragment.class).getView().findViewById(R.id.pay));
		assertEquals("支付成功", lastToast());
		later(600);
		assertEquals(4800, server.user(PHONE).getLongValue("money"));
		assertEquals(2 + 6, ((ListView) fragment(WillGetOrderFragment.class).getView().findViewById(R.id.listView)).getCount());
	}

	/** Job: cancel an unpaid order; asked first (取消 keeps it), then it shows under 已失效. */
	@Test
	public void cancelUnpaidOrder() {
		MainActivity main = start();
		order(main, true, R.id.zfblayout, 1);
		View view = fragment(OrderListFragment.class).getView();
		ListView list = (ListView) view.findViewById(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.cancel));
		assertEquals("是否取消订单 取消 确定", dialogTexts());
		dialogButton("取消");
		assertEquals(1, rows(list));
		click(list.getChildAt(0).findViewById(R.id.cancel));
		dialogButton("确定");
		assertTrue(server.calls().contains("order/cancelOrder"));
		assertEquals("操作成功", lastToast());
		assertEquals(0, rows(list));
		assertEquals("暂无订单哦", texts(view.findViewById(R.id.noDataText)));

		mine(main, R.id.order4);
		view = fragment(OrderListFragment.class).getView();
		assertTrue(texts(view), texts(view).matches(
				"返回 已失效订单 下拉刷新 当日购 下单时间:" + TODAY + " [0-9:]+ " + MEAL + " 等共1件餐品 ￥18.00 已失效 删除订单"));
	}

	/** Job: cancel on 订单详情, then back before the reply: the order is cancelled and nothing stops. */
	@Test
	public void cancelFromDetailThenLeave() {
		MainActivity main = start();
		order(main, true, R.id.zfblayout, 1);
		ListView list = (ListView) fragment(OrderListFragment.class).getView().findViewById(R.id.listView);
		click(list.getChildAt(0));
		click(fragment(OrderDetailFragment.class).getView().findViewById(R.id.cancel));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogCancelBtn).performClick();// 确定
		main.onBackPressed();
		settle();
		assertEquals("操作成功", lastToast());
		assertEquals(0, rows(list));
	}

	/** Job: return (退订) a paid meal of a coming day; the balance is refunded, the meal is listed under 退订记录. */
	@Test
	public void returnPaidMeal() {
		MainActivity main = start();
		order(main, false, R.id.sqlayout, 1);
		assertEquals(8400, server.user(PHONE).getLongValue("money"));
		View view = fragment(WillGetOrderFragment.class).getView();
		click(byId(view, R.id.returnBtn).get(0));
		assertEquals("退订将产生服务费\n请仔细阅读退订须知 继续 取消", dialogTexts());
		dialogButton("继续");
		assertTrue(server.calls().contains("order/withdraw"));
		assertEquals("退订成功", lastToast());
		assertEquals(10000, server.user(PHONE).getLongValue("money"));
		assertTrue(!texts(view).contains(MEAL));

		mine(main, "退订记录");
		String shown = texts(fragment(DrawbackOrderFragment.class).getView());
		assertTrue(shown, shown.matches("返回 退订记录 下拉刷新 以下是您已退订的餐品 抢鲜订 下单时间:" + TODAY + " [0-9:]+ " + MEAL + " ￥16.00"));
	}

	/** Job: pick up at the machine (取餐): order/ship, then the GIF plays; back on 待取餐 the meal is gone. */
	@Test
	public void pickUpAtMachine() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 1);
		View will = fragment(WillGetOrderFragment.class).getView();
		click(byId(will, R.id.ship).get(0));
		View view = fragment(FmFragmentShip.class).getView();
		assertEquals("返回 订单出货 取餐贩售机 东三环写字楼A座#A001 北京市朝阳区东三环中路甲1号A座大堂 请在贩售机旁点击下方按钮出货 出货", texts(view));
		click(view.findViewById(R.id.shipBut));
		assertTrue(server.calls().contains("order/ship"));
		assertTrue(view.findViewById(R.id.shipGif).isShown());
		later(6500);
		assertNull(fragment(FmFragmentShip.class));
		assertTrue("待取餐 reloaded: " + texts(will), !texts(will).contains(MEAL));
	}

	/** Job: give a meal by SMS (赠送); an empty or wrong number is refused; back on 待取餐 the meal is gone. */
	@Test
	public void giveMealBySms() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 1);
		View will = fragment(WillGetOrderFragment.class).getView();
		click(byId(will, R.id.gift).get(0));
		View view = fragment(FmFragmentShortMessageSend.class).getView();
		assertTrue(texts(view), texts(view).contains("订单赠送"));
		click(view.findViewById(R.id.shareBut));
		assertEquals("对方手机号不能为空。", lastToast());
		((EditText) view.findViewById(R.id.sharePhone)).setText("1390000000");
		click(view.findViewById(R.id.shareBut));
		assertEquals("对方手机号格式不正确。", lastToast());
		assertTrue(!server.calls().contains("user/gift"));
		((EditText) view.findViewById(R.id.sharePhone)).setText("13900000000");
		((EditText) view.findViewById(R.id.shareContent)).setText("请你吃午饭");
		click(view.findViewById(R.id.shareBut));
		assertEquals("赠送成功", lastToast());
		assertNull(fragment(FmFragmentShortMessageSend.class));
		assertTrue("待取餐 reloaded: " + texts(will), !texts(will).contains(MEAL));
	}

	/** Job: share a meal: the pickup card goes to ShareUtil and the share stand-in (Android's chooser). */
	@Test
	public void shareMeal() {
		MainActivity main = start();
		order(main, true, R.id.sqlayout, 1);
		View will = fragment(WillGetOrderFragment.class).getView();
		Matcher code = Pattern.compile("取餐码:(\\d{6})").matcher(texts(will));
		assertTrue(code.find());
		click(byId(will, R.id.share).get(0));
		View view = fragment(FmFragmentShare.class).getView();
		assertTrue(texts(view), texts(view).contains("取餐码：" + code.group(1)));
		click(view.findViewById(R.id.shareBut));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("鲜食登场，午餐新概念", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("宫保鸡丁饭 取餐地址：北京市朝阳区东三环中路甲1号A座大堂,取餐码：" + code.group(1) + ",取餐时间：" + TODAY
				+ " 11:30-22:30 机器号：A001", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job: rate a picked-up meal (评价): three ratings and a comment; the meal leaves 待评价. */
	@Test
	public void rateMeal() {
		MainActivity main = start();
		View list = toRate(main);
		assertTrue(texts(list), texts(list).matches("返回 待评价订单 下拉刷新 当日购 下单时间:" + TODAY + " [0-9:]+ " + MEAL + " ￥17.00 去评价"));
		click(list.findViewById(R.id.commentButton));
		View view = fragment(FmFragmentEvalMeal.class).getView();
		assertTrue(texts(view), texts(view).contains("餐品评价 宫保鸡丁饭 宫保鸡丁、清炒西兰花"));
		click(view.findViewById(R.id.start13));
		click(view.findViewById(R.id.start24));
		click(view.findViewById(R.id.start32));
		((EditText) view.findViewById(R.id.evalContent)).setText("米饭有点硬");
		click(view.findViewById(R.id.evalConfirmButton));
		assertTrue(server.calls().contains("user/evaluate"));
		assertEquals("评价成功", lastToast());
		later(600);
		assertNull(fragment(FmFragmentEvalMeal.class));
		assertEquals("返回 待评价订单 下拉刷新 暂无订单", texts(list));
	}

	/** Job: rate a meal, then back before the reply: the meal still leaves 待评价. */
	@Test
	public void rateMealThenLeave() {
		MainActivity main = start();
		View list = toRate(main);
		click(list.findViewById(R.id.commentButton));
		fragment(FmFragmentEvalMeal.class).getView().findViewById(R.id.evalConfirmButton).performClick();
		main.onBackPressed();
		settle();
		assertEquals("评价成功", lastToast());
		assertEquals("返回 待评价订单 下拉刷新 暂无订单", texts(list));
	}

	// ---------------------------------------------------------------- the app's own flows, driven as a user

	/** Orders a meal for today, picks it up at the machine and opens 待评价; gives that list. */
	private View toRate(MainActivity main) {
		order(main, true, R.id.sqlayout, 1);
		click(byId(fragment(WillGetOrderFragment.class).getView(), R.id.ship).get(0));
		click(fragment(FmFragmentShip.class).getView().findViewById(R.id.shipBut));
		later(6500);
		mine(main, "待评价");
		return fragment(OrderListFragment.class).getView();
	}

	private MainActivity start() {
		loginAs(PHONE, PASSWORD);
		return startMain();
	}

	/** Places an order: 当日购/抢鲜订 → first kind → first meal's + (n times) → 购物车 → pay way → 去支付. */
	private void order(MainActivity main, boolean today, int payWay, int n) {
		order(main, today, payWay, n, false);
	}

	/** …, with the cart's first coupon picked on its wheel when coupon is true. */
	private void order(MainActivity main, boolean today, int payWay, int n, boolean coupon) {
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		tabs.getChildTabViewAt(today ? 1 : 2).performClick();
		settle();
		BuyPagerFragment buy = today ? fragment(BuyPagerFragment.class) : fragment(PreBuyPagerFragment.class);
		if (buy.getViewPager().getCurrentItem() == 0) {
			ListView kinds = (ListView) buy.getView().findViewById(R.id.listView);
			kinds.performItemClick(kinds.getChildAt(1), 1, 0);
			settle();
		}
		for (int i = 0; i < n; i++) {
			if (main.isCartAnimationing()) {
				later(1000);
			}
			click(byId(buy.getView(), R.id.add).get(0));
		}
		tabs.getChildTabViewAt(3).performClick();
		settle();
		ViewPager pager = (ViewPager) fragment(CartFragment.class).getView().findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (texts(page.findViewById(R.id.button)).equals(today ? "去当日购" : "去抢鲜订")) {
				page.findViewById(payWay).performClick();
				if (coupon) {
					click(page.findViewById(R.id.coupon));
					PickerDialog picker = (PickerDialog) ShadowDialog.getLatestDialog();
					swipeUp(picker.getContent().getChildAt(picker.getContent().getChildCount() - 1), 80);
					click(picker.getConfirm());
				}
				click(page.findViewById(R.id.gotoPay));
			}
		}
		if (payWay == R.id.zfblayout) {
			later(600);// a payment that did not go through opens 待支付 after 500 ms
		}
	}

	/** A 50.00 gift card on the 鲜食币 screen, then back. */
	private void topUp(MainActivity main) {
		mine(main, R.id.coinLayout);
		Activity coin = next(main);
		click(coin.findViewById(R.id.tv_lipin));
		((EditText) coin.findViewById(R.id.input_card_id)).setText("GC2016000000001");
		click(coin.findViewById(R.id.confirm_button));
		click(coin.findViewById(R.id.titleBackButton));
	}

	/** Taps a row of 我的鲜食 (by id, or by the name it is tagged with). */
	private void mine(MainActivity main, Object row) {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		settle();
		View mine = fragment(MineFragment.class).getView();
		click(row instanceof Integer ? mine.findViewById((Integer) row) : mine.findViewWithTag(row));
	}

	/** A pull-down on a pull-to-refresh layout, as a finger does it. */
	private void pullDown(View ptr) {
		drag(ptr, 100, 700);
	}

	/** A slow swipe up by dy pixels (no fling). */
	private void swipeUp(View v, int dy) {
		drag(v, 200, 200 - dy);
	}

	private void drag(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 100, toY, 0));
		settle();
	}

	private static String dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private void dialogButton(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.dialogConfirmBtn, R.id.dialogCancelBtn }) {
			TextView b = (TextView) dialog.findViewById(id);
			if (b.getText().toString().equals(text)) {
				click(b);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static List<View> byId(View v, int id) {
		List<View> list = new ArrayList<View>();
		if (v.getId() == id && v.isShown()) {
			list.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list.addAll(byId(((ViewGroup) v).getChildAt(i), id));
			}
		}
		return list;
	}
}
