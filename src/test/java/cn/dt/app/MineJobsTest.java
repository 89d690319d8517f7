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
}
