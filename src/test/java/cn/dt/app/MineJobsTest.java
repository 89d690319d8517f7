package cn.dt.app;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import cn.dt.app.fragment.FmFragmentCoupon;
import cn.dt.app.fragment.FmFragmentFeedback;
import cn.dt.app.fragment.FmFragmentInvoice;
import cn.dt.app.fragment.FmFragmentMyMessage;
import cn.dt.app.fragment.FmFragmentMyVm;
import cn.dt.app.fragment.FmFragmentPersonInfo;
import cn.dt.app.fragment.FmFragmentTab03;
import cn.dt.app.fragment.FmWebViewFragment;
import cn.dt.app.fragment.buy.FoodListFragment;
import cn.dt.app.fragment.buy.PreBuyFragment;
import cn.dt.app.fragment.cart.CartFragment;
import cn.dt.app.fragment.discover.DiscoverFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.fragment.mine.SettingFragment;
import cn.dt.app.fragment.order.DrawbackOrderFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.view.XListView;
import com.lanvilio.umspay.activity.Initialize;

/** Jobs of the tab 我的鲜食: summary, balance, gift card, bills, coupons, messages, invoice, feedback, web pages. */
public class MineJobsTest extends AppTestBase {

	private MainActivity main;

	@After
	public void restorePageSize() {
		BaseUtil.pageSize = 20;
	}

	// Job 1: the summary (after a reserved meal was paid) and where its rows lead
	@Test
	public void summaryShowsTheAccountAndEachRowOpensItsScreen() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		buyReservedMeal();
		main.getSupportFragmentManager().popBackStackImmediate();
		tab(4);
		View mine = fragment(MineFragment.class).getView();
		assertTrue(server.calls().containsAll(Arrays.asList("usercenter/info", "usercenter/moneyInfo", "coupon/couponList",
				"user/getNotifyNums")));
		assertEquals("小鲜", texts(mine.findViewById(R.id.nickName)));
		assertEquals("¥84.00", texts(mine.findViewById(R.id.coinValue)));
		assertEquals("3张", texts(mine.findViewById(R.id.cardValue)));
		assertEquals("待取餐 1", texts(mine.findViewById(R.id.order1)));// the meal to pick up
		assertEquals("待支付", texts(mine.findViewById(R.id.order2)));
		assertEquals("我的消息 1", texts(mine.findViewWithTag("我的消息")));// the welcome message
		assertEquals("待评价", texts(mine.findViewWithTag("待评价")));

		click(mine.findViewById(R.id.coinLayout));
		assertEquals(UsmainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		opens(mine.findViewById(R.id.cardLayout), FmFragmentCoupon.class);
		opens(mine.findViewById(R.id.headProtrait), FmFragmentPersonInfo.class);
		opens(mine.findViewById(R.id.order1), WillGetOrderFragment.class);
		opens(mine.findViewById(R.id.order2), OrderListFragment.class);
		opens(mine.findViewById(R.id.order3), OrderListFragment.class);
		opens(mine.findViewById(R.id.order4), OrderListFragment.class);
		opens(mine.findViewById(R.id.drawWeb), FmWebViewFragment.class);
		opens(mine.findViewById(R.id.titleMenuButton), SettingFragment.class);
		opens(mine.findViewWithTag("抢鲜机"), FmFragmentTab03.class);
		opens(mine.findViewWithTag("发现"), DiscoverFragment.class);
		opens(mine.findViewWithTag("我的消息"), FmFragmentMyMessage.class);
		opens(mine.findViewWithTag("待评价"), OrderListFragment.class);
		opens(mine.findViewWithTag("退订记录"), DrawbackOrderFragment.class);
		opens(mine.findViewWithTag("我的贩售机"), FmFragmentMyVm.class);
		opens(mine.findViewWithTag("开具发票"), FmFragmentInvoice.class);
		opens(mine.findViewWithTag("意见反馈"), FmFragmentFeedback.class);

		// 客服热线 asks first: 取消 calls no one, 呼叫 dials
		click(mine.findViewWithTag("客服热线"));
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("400-000-0000"));
		click(dialog().findViewById(R.id.dialogConfirmBtn));// 取消
		assertFalse(dialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		click(mine.findViewWithTag("客服热线"));
		click(dialog().findViewById(R.id.dialogCancelBtn));// 呼叫
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		// 软件分享 hands the text and the link to the share sheet
		click(mine.findViewWithTag("软件分享"));
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(BaseUtil.titleUrl));

		// 鼓励一下 opens the app's market page
		click(mine.findViewWithTag("鼓励一下"));
		assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
	}

	// Job 2: top up the balance by each pay way; the pay stand-ins answer not paid, so the balance stays
	@Test
	public void topUpReachesEachPayWayAndTheBalanceStays() {
		UsmainActivity coins = openCoins();
		assertEquals("100.00", texts(coins.findViewById(R.id.money)));
		((EditText) coins.findViewById(R.id.input_money)).setText("20");
		click(coins.findViewById(R.id.confirm_button));
		View payWays = coins.findViewById(R.id.selPayTypeLayout);
		assertEquals(View.VISIBLE, payWays.getVisibility());

		click(payWays.findViewById(R.id.alipay));
		waitUntil("Alipay's answer", () -> "用户中途取消".equals(lastToast()));

		click(coins.findViewById(R.id.confirm_button));
		click(payWays.findViewById(R.id.wechat));
		assertEquals("你的微信版本不支持支付功能", lastToast());

		click(coins.findViewById(R.id.confirm_button));
		click(payWays.findViewById(R.id.bank));
		Activity ums = next(coins);// the UMS pay screen cancels and returns
		assertTrue(ums instanceof Initialize);
		assertTrue(ums.getIntent().getStringExtra("xml").startsWith("2000|"));// the amount in fen
		getInstrumentation().callActivityOnPause(coins);
		getInstrumentation().callActivityOnResume(coins);
		assertEquals("支付失败", lastToast());

		assertEquals(3, Collections.frequency(server.calls(), "order/recharge"));
		assertEquals(10000, server.user(PHONE).getLongValue("money"));
		assertEquals("100.00", texts(coins.findViewById(R.id.money)));
	}

	// Job 3: redeem a gift card, once
	@Test
	public void giftCardCreditsTheBalanceOnce() {
		UsmainActivity coins = openCoins();
		click(coins.findViewById(R.id.tv_lipin));
		EditText card = (EditText) coins.findViewById(R.id.input_card_id);
		card.setText("GC2016000000001");
		click(coins.findViewById(R.id.confirm_button));
		assertEquals("兑换成功，已充值50.00元", lastToast());
		assertEquals("", card.getText().toString());
		assertEquals("150.00", texts(coins.findViewById(R.id.money)));
		assertEquals(15000, server.user(PHONE).getLongValue("money"));

		card.setText("GC2016000000001");
		click(coins.findViewById(R.id.confirm_button));
		assertEquals("该卡已被使用", lastToast());
		assertEquals(15000, server.user(PHONE).getLongValue("money"));
	}

	// Jobs 2 and 3, mistakes: a wrong amount; an empty or short card number
	@Test
	public void wrongAmountsAndCardNumbersAreRefused() {
		UsmainActivity coins = openCoins();
		for (String amount : new String[] { "", "0", "." }) {
			((EditText) coins.findViewById(R.id.input_money)).setText(amount);
			click(coins.findViewById(R.id.confirm_button));
			assertEquals("请输入正确充值金额", lastToast());
		}
		assertEquals(View.GONE, coins.findViewById(R.id.selPayTypeLayout).getVisibility());

		click(coins.findViewById(R.id.money_card));
		click(coins.findViewById(R.id.confirm_button));
		assertEquals("礼品卡编号为空", lastToast());
		((EditText) coins.findViewById(R.id.input_card_id)).setText("GC2016");
		click(coins.findViewById(R.id.confirm_button));
		assertEquals("礼品卡编号不正确", lastToast());
		assertFalse(server.calls().contains("order/recharge") || server.calls().contains("user/exchange"));
	}

	// Job 4: balance bills with the lines of a redeem, a payment and a refund, by pages
	@Test
	public void billsListRedeemPayAndRefundByPages() {
		UsmainActivity coins = openCoins();
		click(coins.findViewById(R.id.tv_lipin));
		((EditText) coins.findViewById(R.id.input_card_id)).setText("GC2016000000003");
		click(coins.findViewById(R.id.confirm_button));
		click(coins.findViewById(R.id.titleBackButton));

		buyReservedMeal();
		ListView orders = (ListView) fragment(WillGetOrderFragment.class).getView().findViewById(R.id.listView);
		click(row(orders, "宫保鸡丁饭").findViewById(R.id.returnBtn));// 退订
		click(dialog().findViewById(R.id.dialogConfirmBtn));// 继续
		assertEquals("退订成功", lastToast());
		main.getSupportFragmentManager().popBackStackImmediate();
		tab(4);

		BaseUtil.pageSize = 2;
		click(fragment(MineFragment.class).getView().findViewById(R.id.coinLayout));
		coins = (UsmainActivity) next(main);
		assertEquals("120.00", texts(coins.findViewById(R.id.money)));
		click(coins.findViewById(R.id.money_detail));
		XListView list = (XListView) next(coins).findViewById(R.id.myListView);
		String time = " " + day(0) + " [0-9:]{8}";
		String page1 = ".*退款16.00元" + time + " 消费16.00元" + time;
		assertTrue(texts(list), texts(list).matches(page1));
		drag(list, -600);// pulled up at the end: the next page
		assertTrue(texts(list), texts(list).matches(page1 + " 礼品卡充值20.00元" + time));
		drag(list, 600);// pulled down at the top: page 1 again
		assertTrue(texts(list), texts(list).matches(page1));
		assertEquals(3, Collections.frequency(server.calls(), "user/moneyBillList"));
	}

	// Job 5: my coupons, loaded page by page and refreshed
	@Test
	public void couponsLoadByPages() {
		BaseUtil.pageSize = 2;
		View mine = openMine();
		int before = server.calls().size();
		click(mine.findViewById(R.id.cardLayout));
		XListView list = (XListView) fragment(FmFragmentCoupon.class).getView().findViewById(R.id.couponListView);
		String page1 = "￥ 2.0 A001专享2元券 限" + day(0) + " 00:00:00至" + day(30) + " 23:59:59使用 "
				+ "￥ 3.0 午餐立减3元 限" + day(0) + " 00:00:00至" + day(7) + " 23:59:59使用";
		assertTrue(texts(list).endsWith(page1));
		String newest = AppUtil.getParam(PHONE + "LastMyCouponId", "");
		drag(list, -600);
		assertTrue(texts(list).endsWith(page1 + " ￥ 5.0 新用户立减5元 限" + day(0) + " 00:00:00至" + day(30) + " 23:59:59使用"));
		assertEquals(newest, AppUtil.getParam(PHONE + "LastMyCouponId", ""));// page 2 keeps page 1's newest id
		drag(list, 600);
		assertTrue(texts(list).endsWith("最近更新: 刚刚 " + page1));
		assertEquals(Collections.nCopies(3, "coupon/couponList"), server.calls().subList(before, server.calls().size()));
	}

	// Job 6: my messages; once read, the summary shows no new one
	@Test
	public void messagesListTheUsersMessages() {
		View mine = openMine();
		click(mine.findViewWithTag("我的消息"));
		View screen = fragment(FmFragmentMyMessage.class).getView();
		assertTrue(texts(screen.findViewById(R.id.myListView)).matches(
				".*服务通知 " + day(0) + " [0-9:]{8} 欢迎加入！新用户优惠券已放入您的账户。"));
		click(screen.findViewById(R.id.titleBackButton));
		tab(0);
		tab(4);
		assertEquals("我的消息", texts(mine.findViewWithTag("我的消息")));
	}

	// Job 7: an invoice for the paid orders
	@Test
	public void invoiceIsAppliedForThePaidOrders() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		buyReservedMeal();
		main.getSupportFragmentManager().popBackStackImmediate();
		tab(4);
		click(fragment(MineFragment.class).getView().findViewWithTag("开具发票"));
		View screen = fragment(FmFragmentInvoice.class).getView();
		assertEquals("￥16.00", texts(screen.findViewById(R.id.invoiceCountMoney)));
		((EditText) screen.findViewById(R.id.invoiceEditTitle)).setText("北京某某科技有限公司");
		((EditText) screen.findViewById(R.id.invoiceEditAddress)).setText("北京市朝阳区建国路81号 100025");
		((EditText) screen.findViewById(R.id.invoiceEditPerson)).setText("张三");
		((EditText) screen.findViewById(R.id.invoiceEditMobile)).setText("13800000000");
		click(screen.findViewById(R.id.invoiceSendTypeED));// 快递
		click(screen.findViewById(R.id.confirmButton));
		assertEquals("申请成功", lastToast());
		assertNull(fragment(FmFragmentInvoice.class));

		click(fragment(MineFragment.class).getView().findViewWithTag("开具发票"));// nothing is left to invoice
		assertEquals("￥0.00", texts(fragment(FmFragmentInvoice.class).getView().findViewById(R.id.invoiceCountMoney)));
	}

	// Job 7, mistakes: a missing title, address or recipient, a wrong mobile
	@Test
	public void invoiceWithMissingFieldsIsRefused() {
		click(openMine().findViewWithTag("开具发票"));
		View screen = fragment(FmFragmentInvoice.class).getView();
		int[] fields = { 0, R.id.invoiceEditTitle, R.id.invoiceEditAddress, R.id.invoiceEditPerson, R.id.invoiceEditMobile };
		String[][] steps = { { null, "抬头不能为空" }, { "北京某某科技有限公司", "地址邮编不能为空" }, { "北京市朝阳区 100025", "收件人不能为空" },
				{ "张三", "手机号码格式不正确" }, { "1380000", "手机号码格式不正确" } };
		for (int i = 0; i < steps.length; i++) {
			if (steps[i][0] != null) {
				((EditText) screen.findViewById(fields[i])).setText(steps[i][0]);
			}
			click(screen.findViewById(R.id.confirmButton));
			assertEquals(steps[i][1], lastToast());
		}
		assertFalse(server.calls().contains("user/applyInvoice"));
	}

	// Job 8: feedback; empty text is refused
	@Test
	public void feedbackIsSentAndEmptyTextRefused() {
		click(openMine().findViewWithTag("意见反馈"));
		View screen = fragment(FmFragmentFeedback.class).getView();
		click(screen.findViewById(R.id.titleMenuButton));
		assertEquals("内容不能为空", lastToast());
		assertFalse(server.calls().contains("user/feedback"));

		((EditText) screen.findViewById(R.id.feedbackContent)).setText("希望多一些轻食");
		click(screen.findViewById(R.id.titleMenuButton));
		assertTrue(server.calls().contains("user/feedback"));
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("提交成功，感谢您的宝贵意见！"));
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(dialog().isShowing());
		assertNull(fragment(FmFragmentFeedback.class));

		// sent again, the dialog tapped away and the screen left before the 2 s are up
		click(fragment(MineFragment.class).getView().findViewWithTag("意见反馈"));
		screen = fragment(FmFragmentFeedback.class).getView();
		((EditText) screen.findViewById(R.id.feedbackContent)).setText("希望多一些轻食");
		click(screen.findViewById(R.id.titleMenuButton));
		dialog().cancel();
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertNotNull(fragment(MineFragment.class));
	}

	// Job 9: web pages (退订须知, an article, a banner) and the screens their JavaScript bridge opens
	@Test
	public void webPagesLoadFromTheServerAndTheirBridgeOpensScreens() throws Exception {
		View mine = openMine();
		click(mine.findViewById(R.id.drawWeb));
		assertTrue(webPage().startsWith("退订须知 | 退订须知 退订须知 抢鲜订的餐品可在取餐日前一天退订"));
		main.getSupportFragmentManager().popBackStackImmediate();
		settle();

		click(mine.findViewWithTag("发现"));
		XListView articles = (XListView) fragment(DiscoverFragment.class).getView().findViewById(R.id.find_listView);
		articles.performItemClick(articles.getChildAt(2), 2, 0);// the second picture, under the list's header
		settle();
		assertEquals("如何在贩售机取餐 | 如何在贩售机取餐 如何在贩售机取餐 到达贩售机后，在待取餐中点击取餐，或在机器上输入6位取餐码。", webPage());
		while (main.getSupportFragmentManager().popBackStackImmediate()) {
		}

		tab(0);
		click(shownPage((ViewGroup) fragment(HomeFragment.class).getView().findViewById(R.id.pager)));
		assertEquals("新用户首单立减 | 新用户首单立减 新用户首单立减 新用户注册即得优惠券，下单时在购物车中选择使用。", webPage());
		jumpPage("1");// to 待取餐
		assertNotNull(fragment(WillGetOrderFragment.class));
		jumpPage("2");// to my coupons, on the tab 我的鲜食
		assertNotNull(fragment(FmFragmentCoupon.class));
		assertEquals(4, main.tabHost.getCurrentTab());
		jumpPage("3");// to 当日购
		assertEquals(1, main.tabHost.getCurrentTab());
	}

	// ---------------------------------------------------------------- the user's steps

	/** Logged in, the app started and the tab 我的鲜食 chosen. */
	private View openMine() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		tab(4);
		return fragment(MineFragment.class).getView();
	}

	/** 鲜食币 of the summary: UsmainActivity. */
	private UsmainActivity openCoins() {
		click(openMine().findViewById(R.id.coinLayout));
		return (UsmainActivity) next(main);
	}

	private void tab(int i) {
		click(((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(i));
	}

	/** Clicks v, asserts the screen of cls is shown, and goes back. */
	private void opens(View v, Class<? extends Fragment> cls) {
		click(v);
		assertNotNull(cls.getSimpleName() + " not shown", fragment(cls));
		main.getSupportFragmentManager().popBackStackImmediate();
		settle();
	}

	/** A meal reserved on 抢鲜订 (盖饭, 宫保鸡丁饭 for tomorrow) and paid with 鲜食币 in 购物车; ends on 待取餐. */
	private void buyReservedMeal() {
		tab(2);
		ListView types = (ListView) fragment(PreBuyFragment.class).getView().findViewById(R.id.listView);
		View type = row(types, "盖饭");
		types.performItemClick(type, types.getPositionForView(type), 0);
		settle();
		ListView meals = (ListView) fragment(FoodListFragment.class).getView().findViewById(R.id.listView);
		click(row(meals, "￥16.00").findViewById(R.id.add));
		tab(3);
		View cart = shownPage((ViewGroup) fragment(CartFragment.class).getView().findViewById(R.id.pager));
		ListView list = (ListView) cart.findViewById(R.id.listView);
		list.setSelection(list.getCount() - 1);// down to the pay ways
		settle();
		click(cart.findViewById(R.id.sqlayout));// 鲜食币支付
		click(cart.findViewById(R.id.gotoPay));
		assertEquals("支付成功", lastToast());
		assertNotNull(fragment(WillGetOrderFragment.class));
	}

	/** A finger dragged dy pixels over the list: down (dy > 0) at the top refreshes, up at the end loads more. */
	private void drag(XListView list, float dy) {
		long t = SystemClock.uptimeMillis();
		float y = dy > 0 ? 10 : 400;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50, y + dy * i / 5, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y + dy, 0));
		settle();
	}

	/** Calls the JavaScript bridge of the web screen on top as the page's script would. */
	private void jumpPage(String type) throws Exception {
		WebView view = (WebView) fragment(FmWebViewFragment.class).getView().findViewById(R.id.webkit);
		Object bridge = shadowOf(view).getJavascriptInterface("androidFunBox");
		Method m = bridge.getClass().getMethod("jumpPage", String.class);
		assertNotNull(m.getAnnotation(JavascriptInterface.class));
		m.setAccessible(true);
		m.invoke(bridge, type);
		settle();
	}

	// ---------------------------------------------------------------- what is on screen

	/** The web screen on top: its title, and the text of the page its WebView was given, fetched from the server stand-in. */
	private String webPage() throws Exception {
		FmWebViewFragment web = fragment(FmWebViewFragment.class);
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webkit)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url()));
		InputStream in = new URL(url).openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return texts(web.getView().findViewById(R.id.titleText)) + " | "
				+ html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The row of a list that shows the given text. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}
}
