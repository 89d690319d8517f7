package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Field;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.dt.app.fragment.FmFragmentCoupon;
import cn.dt.app.fragment.FmFragmentDefaultLocal;
import cn.dt.app.fragment.FmFragmentMyMessage;
import cn.dt.app.fragment.FmWebViewFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.jpush.android.api.JPushInterface;

/** Jobs: push messages (MyReceiver → MainActivity) and the update check at start. */
public class PushJobsTest extends AppTestBase {

	// Job: a push arrives — an opened notification starts MainActivity with its extras, a message
	// reaches the running MainActivity's MessageReceiver, which shows it.
	@Test
	public void openedNotificationStartsMainAndMessagesShowWhileRunning() {
		loginAs(PHONE, PASSWORD);
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"2\",\"alert\":\"明日停机检修\"}");
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity main = start(MainActivity.class, started);
		assertEquals(4, main.tabHost.getCurrentTab());
		assertEquals("明日停机检修 知道啦", dialogTexts());
		click(dialogButton(R.id.dialogCancelBtn));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"2\",\"alert\":\"今日菜单已更新\"}");
		assertEquals("今日菜单已更新 知道啦", dialogTexts());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab5).findViewById(R.id.popImage).getVisibility());

		// a message without extras, or with no JSON in them, is dropped
		click(dialogButton(R.id.dialogCancelBtn));
		Dialog last = ShadowDialog.getLatestDialog();
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, null);
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "not json");
		assertTrue(last == ShadowDialog.getLatestDialog() && !last.isShowing());

		// a notification without extras opens the app too; the MainActivity it replaces stops taking events
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
		MainActivity again = start(MainActivity.class, shadowOf(app()).getNextStartedActivity());
		destroy(main);
		assertFalse(EventBus.getDefault().isRegistered(main));
		assertTrue(EventBus.getDefault().isRegistered(again));
	}

	// Opened on 我的鲜食 by a notification, the app fills 首页 when the user goes there.
	@Test
	public void homeFillsAfterANotificationOpenedTheApp() {
		loginAs(PHONE, PASSWORD);
		Intent opened = new Intent(app(), MainActivity.class).putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"2\",\"alert\":\"明日停机检修\"}");
		MainActivity main = start(MainActivity.class, opened);
		click(dialogButton(R.id.dialogCancelBtn));
		click(main.tabWidget.getChildTabViewAt(0));
		View home = fragment(HomeFragment.class).getView();
		assertEquals("header + the 4 recommended items", 5, ((ListView) home.findViewById(R.id.listView)).getCount());
		assertEquals("one dot per banner", 2, ((LinearLayout) home.findViewById(R.id.layout)).getChildCount());
	}

	// Job: MainActivity acts on a message's extras by type.
	@Test
	public void messagesActByType() throws Exception {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();

		// 1: set the default machine
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"1\",\"alert\":\"请设置默认贩售机\",\"x\":\"116.4\",\"y\":\"39.9\"}");
		assertEquals("请设置默认贩售机 现在设置 忽略", dialogTexts());
		click(dialogButton(R.id.dialogConfirmBtn));
		assertNotNull(fragment(FmFragmentDefaultLocal.class));
		back(main);

		// 3, 4, 5: my messages
		for (String type : new String[] { "3", "4", "5" }) {
			int before = count("user/messageList");
			push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"" + type + "\",\"alert\":\"您有新消息\"}");
			assertEquals("您有新消息 查看详情 忽略", dialogTexts());
			click(dialogButton(R.id.dialogConfirmBtn));
			assertNotNull(fragment(FmFragmentMyMessage.class));
			assertEquals(before + 1, count("user/messageList"));
			back(main);
		}

		// 8: my messages over the cart tab
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"8\",\"alert\":\"订单已出餐\"}");
		click(dialogButton(R.id.dialogConfirmBtn));
		assertEquals(3, main.tabHost.getCurrentTab());
		assertNotNull(fragment(FmFragmentMyMessage.class));
		back(main);

		// 6: a web page on the home tab, the url given the user and machine
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"6\",\"alert\":\"首周免费\",\"url\":\"" + server.url()
				+ "week.html\",\"inner_code\":\"A001\"}");
		assertEquals("首周免费 立刻抢 下次吧", dialogTexts());
		click(dialogButton(R.id.dialogConfirmBtn));
		assertEquals(0, main.tabHost.getCurrentTab());
		WebView web = (WebView) fragment(FmWebViewFragment.class).getView().findViewById(R.id.webkit);
		assertEquals(server.url() + "week.html?uid=10001&x=0&y=0&inner_code=A001", shadowOf(web).getLastLoadedUrl());
		back(main);

		// 7: the menu tab
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"7\",\"alert\":\"新品上架\",\"inner_code\":\"A001\"}");
		click(dialogButton(R.id.dialogConfirmBtn));
		assertEquals(1, main.tabHost.getCurrentTab());

		// 9: coupons over the cart tab
		int coupons = count("coupon/couponList");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"9\",\"alert\":\"优惠券到账\"}");
		click(dialogButton(R.id.dialogConfirmBtn));
		assertEquals(3, main.tabHost.getCurrentTab());
		assertNotNull(fragment(FmFragmentCoupon.class));
		assertTrue(count("coupon/couponList") > coupons);
		back(main);

		// 忽略 only closes the dialog
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"3\",\"alert\":\"您有新消息\"}");
		click(dialogButton(R.id.dialogCancelBtn));
		assertNull(fragment(FmFragmentMyMessage.class));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// another app sending the message broadcast itself is not heard
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app().getPackageManager()).installPackage(other);
		app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION)
				.putExtra(MainActivity.KEY_EXTRAS, "{\"type\":\"6\",\"alert\":\"领奖\",\"url\":\"" + server.url() + "week.html\",\"inner_code\":\"A001\"}"));
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// Job: the update check at start — with no update server the app carries on; the listener's
	// branches for no wifi and a busy server toast.
	@Test
	public void updateCheckReportsNoUpdateAndTheAppCarriesOn() throws Exception {
		MainActivity main = startMain();
		assertNull(lastToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, main.tabHost.getCurrentTab());

		// the listener MainActivity gave the update agent, told what a real update server could say
		Field f = UmengUpdateAgent.class.getDeclaredField("updateListener");
		f.setAccessible(true);
		UmengUpdateListener listener = (UmengUpdateListener) f.get(null);
		listener.onUpdateReturned(UpdateStatus.NoneWifi, null);
		assertEquals("没有wifi连接， 只在wifi下更新", lastToast());
		listener.onUpdateReturned(UpdateStatus.Timeout, null);
		assertEquals("服务器忙，请稍后再试", lastToast());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sends a JPush broadcast the way the push service does: to the app's receiver. */
	private void push(String action, String extras) {
		Intent intent = new Intent(action);
		intent.addCategory(app().getPackageName());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, "");
		if (extras != null) {
			intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		}
		app().sendBroadcast(intent);
		settle();
	}

	private static View dialogButton(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static String dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog shown", d != null && d.isShowing());
		return texts(d.findViewById(R.id.dialog_view));
	}

	private int count(String path) {
		int n = 0;
		for (String c : server.calls()) {
			if (c.equals(path)) {
				n++;
			}
		}
		return n;
	}

	private void back(MainActivity main) {
		main.onBackPressed();
		settle();
	}
}
