package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabWidget;

import org.junit.Test;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import java.util.concurrent.TimeUnit;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.view.XListView;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import org.robolectric.shadows.ShadowDialog;

import cn.dt.app.fragment.FmFragmentCoupon;
import cn.dt.app.fragment.FmFragmentFeedback;
import cn.dt.app.fragment.FmFragmentInvoice;
import cn.dt.app.fragment.FmFragmentMyMessage;
import cn.dt.app.fragment.FmFragmentMyVm;
import cn.dt.app.fragment.FmFragmentPersonInfo;
import cn.dt.app.fragment.FmFragmentTab03;
import cn.dt.app.fragment.FmWebViewFragment;
import cn.dt.app.fragment.discover.DiscoverFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.fragment.mine.SettingFragment;
import cn.dt.app.fragment.order.DrawbackOrderFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;

/** Jobs of the tab 我的鲜食: summary, balance, gift card, bills, coupons, messages, invoice, feedback, web pages. */
public class MineJobsTest extends AppTestBase {

	private MainActivity main;

	/** Logged in, the app started and the tab 我的鲜食 chosen. */
	private View openMine() {
		loginAs(PHONE, PASSWORD);
		main = startMain();
		click(((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4));
		return fragment(MineFragment.class).getView();
	}

	/** Clicks v, asserts the screen of cls is shown, and goes back. */
	private void opens(View v, Class<? extends Fragment> cls) {
		click(v);
		assertNotNull(cls.getSimpleName() + " not shown", fragment(cls));
		main.getSupportFragmentManager().popBackStackImmediate();
		settle();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	// Job 1: the summary and where its rows lead
	@Test
	public void summaryShowsTheAccountAndEachRowOpensItsScreen() {
		View mine = openMine();
		assertTrue(server.calls().containsAll(java.util.Arrays.asList("usercenter/info", "usercenter/moneyInfo",
				"coupon/couponList", "user/getNotifyNums")));
		assertEquals("小鲜", texts(mine.findViewById(R.id.nickName)));
		assertEquals("¥100.00", texts(mine.findViewById(R.id.coinValue)));
		assertEquals("3张", texts(mine.findViewById(R.id.cardValue)));
		assertEquals("我的消息 1", texts(mine.findViewWithTag("我的消息")));// the welcome message is new
		assertEquals("待评价", texts(mine.findViewWithTag("待评价")));
		assertEquals(View.GONE, mine.findViewById(R.id.order1Num).getVisibility());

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
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		click(mine.findViewWithTag("客服热线"));
		click(dialog().findViewById(R.id.dialogCancelBtn));// 呼叫
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		// 软件分享 hands the text and link to the share sheet
		click(mine.findViewWithTag("软件分享"));
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(cn.dt.app.util.BaseUtil.titleUrl));

		// 鼓励一下 opens the market page of the app
		click(mine.findViewWithTag("鼓励一下"));
		assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** 鲜食币 from the summary: UsmainActivity. */
	private UsmainActivity openCoins() {
		click(openMine().findViewById(R.id.coinLayout));
		return (UsmainActivity) next(main);
	}

	// Job 2: top up the balance; the pay stand-ins answer not paid, so the balance stays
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
		android.app.Activity ums = next(coins);// the UMS stand-in cancels and returns
		assertTrue(ums instanceof com.lanvilio.umspay.activity.Initialize);
		assertTrue(ums.getIntent().getStringExtra("xml").startsWith("2000|"));// the amount in fen
		getInstrumentation().callActivityOnPause(coins);
		getInstrumentation().callActivityOnResume(coins);
		assertEquals("支付失败", lastToast());
		assertEquals(3, java.util.Collections.frequency(server.calls(), "order/recharge"));

		assertEquals(10000, server.user(PHONE).getLongValue("money"));
		assertEquals("100.00", texts(coins.findViewById(R.id.money)));
	}

	// Job 3: redeem a gift card, once
	@Test
	public void giftCardCreditsTheBalanceOnce() {
		UsmainActivity coins = openCoins();
		click(coins.findViewById(R.id.tv_lipin));
		EditText card = (EditText) coins.findViewById(R.id.input_card_id);
		assertTrue(card.isShown());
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

	// Jobs 2 and 3, mistakes: a wrong amount, an empty or short card number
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
		EditText card = (EditText) coins.findViewById(R.id.input_card_id);
		click(coins.findViewById(R.id.confirm_button));
		assertEquals("礼品卡编号为空", lastToast());
		card.setText("GC2016");
		click(coins.findViewById(R.id.confirm_button));
		assertEquals("礼品卡编号不正确", lastToast());
		assertFalse(server.calls().contains("order/recharge") || server.calls().contains("user/exchange"));
	}

	/** A finger dragged dy pixels over the list (positive: down, to refresh; negative: up, to load more). */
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

	// Job 5: my coupons, refreshed and loaded page by page
	@Test
	public void couponsLoadByPages() {
		BaseUtil.pageSize = 2;
		try {
			View mine = openMine();
			int before = server.calls().size();
			click(mine.findViewById(R.id.cardLayout));
			View screen = fragment(FmFragmentCoupon.class).getView();
			XListView list = (XListView) screen.findViewById(R.id.couponListView);
			String page1 = "￥ 2.0 A001专享2元券 限" + today() + " 00:00:00至" + day(30) + " 23:59:59使用 "
					+ "￥ 3.0 午餐立减3元 限" + today() + " 00:00:00至" + day(7) + " 23:59:59使用";
			assertTrue(texts(list).endsWith(page1));
			drag(list, -600);// pulled up at the end: the next page
			assertTrue(texts(list).endsWith(page1 + " ￥ 5.0 新用户立减5元 限" + today() + " 00:00:00至" + day(30) + " 23:59:59使用"));
			drag(list, 600);// pulled down at the top: page 1 again
			assertTrue(texts(list).endsWith("最近更新: 刚刚 " + page1));
			assertEquals(java.util.Collections.nCopies(3, "coupon/couponList"), server.calls().subList(before, server.calls().size()));
		} finally {
			BaseUtil.pageSize = 20;
		}
	}

	// Job 6: my messages; once read, the summary shows no new one
	@Test
	public void messagesListTheUsersMessages() {
		View mine = openMine();
		click(mine.findViewWithTag("我的消息"));
		View screen = fragment(FmFragmentMyMessage.class).getView();
		assertTrue(texts(screen.findViewById(R.id.myListView)).matches(
				".*服务通知 " + today() + " [0-9:]{8} 欢迎加入！新用户优惠券已放入您的账户。"));
		click(screen.findViewById(R.id.titleBackButton));
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		click(tabs.getChildTabViewAt(0));
		click(tabs.getChildTabViewAt(4));
		assertEquals("我的消息", texts(mine.findViewWithTag("我的消息")));
	}

	// Job 8: feedback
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
		assertEquals(null, fragment(FmFragmentFeedback.class));
	}

	/** The web screen on top: its title, and the page its WebView was given, fetched from the server stand-in. */
	private String webPage() {
		FmWebViewFragment web = fragment(FmWebViewFragment.class);
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webkit)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.url()));
		try {
			java.io.InputStream in = new java.net.URL(url).openStream();
			String html = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return texts(web.getView().findViewById(R.id.titleText)) + " | " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the JavaScript bridge of the web screen on top as the page's script would. */
	private void jumpPage(String type) throws Exception {
		WebView view = (WebView) fragment(FmWebViewFragment.class).getView().findViewById(R.id.webkit);
		Object bridge = shadowOf(view).getJavascriptInterface("androidFunBox");
		java.lang.reflect.Method m = bridge.getClass().getMethod("jumpPage", String.class);
		assertNotNull(m.getAnnotation(android.webkit.JavascriptInterface.class));
		m.setAccessible(true);
		m.invoke(bridge, type);
		settle();
	}

	// Job 9: web pages (退订须知, a banner, an article) and their JavaScript bridge
	@Test
	public void webPagesLoadFromTheServerAndTheirBridgeOpensScreens() throws Exception {
		View mine = openMine();
		click(mine.findViewById(R.id.drawWeb));
		assertTrue(webPage(), webPage().startsWith("退订须知 | 退订须知 退订须知 抢鲜订的餐品可在取餐日前一天退订"));
		main.getSupportFragmentManager().popBackStackImmediate();
		settle();

		// an article of 发现
		click(mine.findViewWithTag("发现"));
		XListView articles = (XListView) fragment(DiscoverFragment.class).getView().findViewById(R.id.find_listView);
		articles.performItemClick(articles.getChildAt(2), 2, 2);
		settle();
		assertEquals("如何在贩售机取餐 | 如何在贩售机取餐 如何在贩售机取餐 到达贩售机后，在待取餐中点击取餐，或在机器上输入6位取餐码。", webPage());
		while (main.getSupportFragmentManager().popBackStackImmediate()) {
		}

		// a banner of 首页
		click(((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(0));
		android.support.v4.view.ViewPager banners = (android.support.v4.view.ViewPager) fragment(HomeFragment.class).getView().findViewById(R.id.pager);
		View shown = null;
		for (int i = 0; i < banners.getChildCount(); i++) {
			if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
				shown = banners.getChildAt(i);
			}
		}
		click(shown);
		assertEquals("新用户首单立减 | 新用户首单立减 新用户首单立减 新用户注册即得优惠券，下单时在购物车中选择使用。", webPage());

		jumpPage("1");// the page's link to 待取餐
		assertNotNull(fragment(WillGetOrderFragment.class));
		jumpPage("2");// to my coupons, on the tab 我的鲜食
		assertNotNull(fragment(FmFragmentCoupon.class));
		assertEquals(4, main.tabHost.getCurrentTab());
		jumpPage("3");// to 当日购
		assertEquals(1, main.tabHost.getCurrentTab());

	}

	private static String today() {
		return day(0);
	}

	private static String day(int offset) {
		return java.time.LocalDate.now().plusDays(offset).toString();
	}
}
