/*
 * Exercises the shared CartManager through JSON meals. It checks per-meal and per-date counts,
 * today's price total, the order of pre-order dates, and that each partial clear leaves the other
 * part of the cart in place.
 */
package cn.dt.app.manager;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.dt.app.util.CommonUtil;

/** The cart's rules: add, minus, counts per date, clear. */
@RunWith(RobolectricTestRunner.class)
public class CartManagerTest {

	private final CartManager cart = CartManager.getInstance();

	/**
	 * State left by one test would change the counts in the next, so the cart is emptied before
	 * each test.
	 */
	@Before
	public void empty() {
		cart.clearAll();
	}

	/**
	 * Both price fields get the same value, so the expected total holds whichever of the two the
	 * cart sums.
	 */
	private static JSONObject meal(String id, String date, boolean today, String price) {
		JSONObject o = new JSONObject();
		o.put("MDSE_ID", id);
		o.put("order_date", date);
		o.put("isToday", today);
		o.put("OFFER_PRICE", price);
		o.put("APP_ZFB_PRICE", price);
		return o;
	}

	@Test
	public void addAndMinusCountPerMealAndDate() {
		String today = CommonUtil.getTodayFormat();
		JSONObject a = meal("M1", today, true, "12.50");
		cart.addOrder(a);
		cart.addOrder(a);
		cart.addOrder(meal("m1", today, true, "12.50"));// the same meal, another case
		cart.addOrder(meal("M2", "2099-01-02", false, "10"));
		cart.addOrder(meal("M2", "2099-01-01", false, "10"));
		// The date key is "today" plus the date. M1 and m1 count as one meal, so two adds of a
		// plus one of m1 give 3.
		assertEquals(3, cart.orderCountByDate("today" + today, "M1"));
		assertEquals(3, cart.getTodayOrderCount());
		assertEquals(2, cart.getPreBuyOrderCount());
		assertEquals(5, cart.getTotalOrderCount());
		// Three units at 12.50 each: 3 × 12.50 = 37.5.
		assertEquals(37.5f, cart.getTodayOrderPrice(""), 0.001f);
		// pre-order dates come sorted
		assertEquals("[\"prebuy2099-01-01\",\"prebuy2099-01-02\"]", cart.getOrderSortedDateWithoutToday().toJSONString());

		cart.minusOrder(a);
		assertEquals(2, cart.orderCountByDate("today" + today, "M1"));
		cart.minusOrder(a);
		cart.minusOrder(a);
		// the last unit takes the meal and its emptied date out of the cart
		assertEquals(0, cart.orderCountByDate("today" + today, "M1"));
		assertEquals(0, cart.getOrderDateToday().size());
		// A minus on a meal no longer in the cart changes nothing, and the two pre-orders remain.
		cart.minusOrder(a);
		assertEquals(2, cart.getTotalOrderCount());
	}

	@Test
	public void clearingTakesOnlyItsPart() {
		cart.addOrder(meal("M1", CommonUtil.getTodayFormat(), true, "1"));
		cart.addOrder(meal("M2", "2099-01-01", false, "1"));
		cart.addOrder(meal("M3", "2000-01-01", false, "1"));
		// Only the date already past counts as invalid; 2099-01-01 is still ahead.
		assertEquals("[\"prebuy2000-01-01\"]", cart.getPreBuyInvalidateDateArray().toJSONString());
		cart.clearPreBuyInvalidateOrder();
		assertEquals(1, cart.getPreBuyOrderCount());
		cart.clearTodayCart();
		assertEquals(0, cart.getTodayOrderCount());
		assertEquals(1, cart.getPreBuyOrderCount());
		cart.clearAll();
		assertEquals(0, cart.getTotalOrderCount());
	}
}
