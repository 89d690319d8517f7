/*
 * Pins BaseUtil's two signs to fixed digests: getSign over a timestamp, and getSignNo over
 * parameter pairs keyed by a saved LoginPW or by a default when none is saved.
 */
package cn.dt.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request signs, over MD5. */
@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {

	@Test
	public void timestampSignIsDoubleMd5OfTheShiftedQuotient() {
		// (1464000123 + 23) / 123 = 11902440
		assertEquals("780eeaf5dcdc6270f12502fa21d80be3", BaseUtil.getSign(1464000123L));
		// last three digits 000: the quotient is taken as 0
		assertEquals("dcfcd07e645d245babe887e5e2daa016", BaseUtil.getSign(1464000000L));
	}

	@Test
	public void paramSignWrapsTheSortedPairsInThePassword() {
		AppUtil.ctx = null;
		AppUtil.init(RuntimeEnvironment.getApplication());
		// logged out: the default password md5(md5("123456"))
		assertEquals("9533EB9AC5343FF011F9599E804A3DC2", BaseUtil.getSignNo(new String[] { "u10001", "clientandroid" }));
		// Once a login password is saved, it replaces the default, so these pairs give a different
		// sign.
		AppUtil.saveParam("LoginPW", MD5.md5(MD5.md5("secret1")));
		assertEquals("23409878AC017D1A52C8D9F1D427A2AB", BaseUtil.getSignNo(new String[] { "b2", "a1" }));
	}
}
