package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.dt.app.fragment.FmFragmentCoupon;
import cn.dt.app.fragment.FmFragmentMyMessage;
import cn.dt.app.fragment.buy.BuyPagerFragment;
import cn.dt.app.fragment.buy.PreBuyPagerFragment;

/** AppFragmentManager as the running app uses it: screens found by class, and closed by class. */
public class ScreenRegistryTest extends AppTestBase {

	@Test
	public void findsTheLiveScreenOfTheExactClassAndPopsIt() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();

		// the 当日购 and 抢鲜订 tabs: PreBuyPagerFragment extends BuyPagerFragment
		assertEquals(BuyPagerFragment.class, fragment(BuyPagerFragment.class).getClass());
		assertEquals(PreBuyPagerFragment.class, fragment(PreBuyPagerFragment.class).getClass());

		// the most recent of two open screens; closed ones are not kept
		main.addFmFragmentMyMessage();
		settle();
		FmFragmentMyMessage first = fragment(FmFragmentMyMessage.class);
		main.addFmFragmentMyMessage();
		settle();
		FmFragmentMyMessage second = fragment(FmFragmentMyMessage.class);
		assertNotSame(first, second);
		main.onBackPressed();
		settle();
		assertSame(first, fragment(FmFragmentMyMessage.class));
		main.onBackPressed();
		settle();
		assertNull(fragment(FmFragmentMyMessage.class));

		// popBackStackFragment closes the live screen of that class
		main.addFmFragmentCoupon();
		settle();
		FmFragmentCoupon coupon = fragment(FmFragmentCoupon.class);
		assertTrue(coupon.isVisible());
		AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentCoupon.class);
		settle();
		assertNull(fragment(FmFragmentCoupon.class));
		assertFalse(coupon.isAdded());
	}
}
