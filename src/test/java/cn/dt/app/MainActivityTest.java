package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabWidget;

import org.junit.Test;

/** Job: start the app and move between tabs. */
public class MainActivityTest extends AppTestBase {

	@Test
	public void startsOnHomeAndGatesTheMemberTabs() {
		MainActivity main = startMain();
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		assertEquals("首页 当日购 抢鲜订 购物车 我的鲜食", texts(tabs));
		assertTrue(server.calls().contains("activity/indexRecommend"));
		assertTrue(server.calls().contains("user/modifyToken"));
		assertTrue(texts(main.findViewById(R.id.tab1)).contains("推荐餐品"));

		// logged out, 当日购, 抢鲜订 and 我的鲜食 open the login screen and stay on 首页
		for (int tab : new int[] { 1, 2, 4 }) {
			tabs.getChildTabViewAt(tab).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(0, main.tabHost.getCurrentTab());
		}
		// the cart is open to all
		tabs.getChildTabViewAt(3).performClick();
		assertEquals(3, main.tabHost.getCurrentTab());

		// Back once warns, twice closes
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", lastToast());
		assertTrue(!main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
