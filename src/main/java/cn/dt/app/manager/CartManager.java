/*
 * Keeps a shopping cart in one JSON object whose keys join "today" or "prebuy" with an order date
 * and whose values are arrays of entries carrying MDSE_ID and order_count. The single instance
 * loads the cart and a selected machine from an ACache store. Each mutating method ends in save(),
 * which writes both objects on a background AsyncTask and posts "cartChanged" on the default
 * EventBus. Read methods pick keys by prefix, sort them with CommonUtil.commpareDate, then sum
 * counts or prices over the matching arrays. Clearing methods drop whole keys, including keys
 * whose dates the code treats as expired.
 */
package cn.dt.app.manager;

import android.os.AsyncTask;

import cn.dt.app.application.SQApplication;
import cn.dt.app.model.ACache;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

public class CartManager {

	private ACache cache;
	/**
	 * Maps a prefixed key such as "prebuy" plus the order date to its entry array; minusOrder and
	 * the clear methods remove a key rather than leave an empty array behind.
	 */
	private JSONObject orderCart;
	private JSONObject machine;
	
	/**
	 * Parsed form of machine; the constructor and setMachine refresh it together with the raw
	 * object, and it stays null when no machine was ever stored.
	 */
	private VmParser.VmModel currentMachineModel;

	public static final String CartTodayKey = "today";
	public static final String CartPrebuyKey = "prebuy";

	/**
	 * Built eagerly, so the constructor's cache read through SQApplication.getInstacne() happens
	 * when this class is first loaded.
	 */
	private static CartManager sInstance = new CartManager();

	public static CartManager getInstance() {
		return sInstance;
	}

	private CartManager() {
		// Absent stored values fall back to empty objects so later reads and puts need no null
		// checks.
		cache = ACache.get(SQApplication.getInstacne(), "sanquan_cart");
		orderCart = cache.getAsJSONObject("orderCart");
		machine = cache.getAsJSONObject("orderCartVm");
		if (orderCart == null) {
			orderCart = new JSONObject();
		}
		if (machine != null) {
			this.currentMachineModel = VmParser.setObjectForVm(machine);
		} else {
			machine = new JSONObject();
		}
	}

	public void setMachine(JSONObject machine) {
		this.machine = machine;
		this.currentMachineModel = VmParser.setObjectForVm(machine);
		save();
	}

	/**
	 * Entries are matched by MDSE_ID within the key's array; a new product is inserted at index 0,
	 * so the newest appears first.
	 */
	public void addOrder(JSONObject order) {
		// Copies the caller's top-level keys so the stored entry is a separate map from the one
		// passed in.
		JSONObject newOrder = new JSONObject();
		for (String k : order.keySet()) {
			newOrder.put(k, order.get(k));
		}
		String MDSE_ID = newOrder.getString("MDSE_ID");
		String date = newOrder.getString("order_date");
		String key = (newOrder.getBooleanValue("isToday") ? CartTodayKey
				: CartPrebuyKey) + date;
		JSONArray array = orderCart.getJSONArray(key);
		if (array == null) {
			array = new JSONArray();
			orderCart.put(key, array);
		}
		JSONObject dict = findOrderFromArray(MDSE_ID, array);
		if (dict == null) {
			dict = new JSONObject(newOrder);
			array.add(0, dict);
		}
		// getIntValue reads an absent order_count as 0, so the first add of a product stores 1.
		int count = dict.getIntValue("order_count");
		dict.put("order_count", count + 1);
		save();
	}

	/**
	 * Derives the key the same way as addOrder; a missing key or product returns early without
	 * saving or posting the event.
	 */
	public void minusOrder(JSONObject order) {

		String MDSE_ID = order.getString("MDSE_ID");
		String date = order.getString("order_date");
		String key = (order.getBooleanValue("isToday") ? CartTodayKey
				: CartPrebuyKey) + date;
		JSONArray array = orderCart.getJSONArray(key);

		if (array == null) {
			return;
		}
		JSONObject dict = findOrderFromArray(MDSE_ID, array);
		if (dict == null) {
			return;
		}
		int count = dict.getIntValue("order_count");
		count--;

		// Example: a count of 1 becomes 0, the entry is removed, and if it was the last one the
		// date key disappears too.
		if (count <= 0) {
			dict.put("order_count", count);
			array.remove(dict);
			if (array.size() == 0) {
				orderCart.remove(key);
			}
		} else {
			dict.put("order_count", count);
		}
		save();
	}

	/**
	 * The event is posted as soon as the task starts, so listeners see the in-memory cart while
	 * the background write may still be running.
	 */
	public void save() {
		SaveTask saveTask = new SaveTask();
		saveTask.execute();
		EventBus.getDefault().post("cartChanged");
	}

	/**
	 * Each element must be a full prefixed key, as returned by the date getters, not a bare date.
	 */
	public void clearOrderByDateArray(JSONArray dateArray) {
		if (dateArray != null && dateArray.size() > 0) {
			for (int i = 0; i < dateArray.size(); i++) {
				String date = dateArray.getString(i);
				JSONArray array = orderCart.getJSONArray(date);
				array.clear();
				orderCart.remove(date);
			}
			save();
		}
	}

	private class SaveTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				cache.put("orderCart", orderCart);
				cache.put("orderCartVm", machine);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Compares MDSE_ID ignoring case and returns the first match, or null when none matches.
	 */
	private JSONObject findOrderFromArray(String orderId, JSONArray array) {
		JSONObject dict = null;
		for (int i = 0; i < array.size(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			String MDSE_ID = jsonObject.getString("MDSE_ID");
			if (MDSE_ID.equalsIgnoreCase(orderId)) {
				dict = jsonObject;
				break;
			}
		}
		return dict;
	}

	/**
	 * Any key not starting with "today" counts as prebuy; the prefix is stripped before comparing
	 * so only the dates decide the order.
	 */
	public JSONArray getOrderSortedDateWithoutToday() {

		ArrayList<String> arrayDate = new ArrayList<String>();
		for (String date : orderCart.keySet()) {
			arrayDate.add(date);
		}
		for (String date : orderCart.keySet()) {
			if (date.startsWith(CartTodayKey)) {
				arrayDate.remove(date);
			}
		}
		Collections.sort(arrayDate, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String date1 = lhs.replaceAll(CartPrebuyKey, "");
				String date2 = rhs.replaceAll(CartPrebuyKey, "");
				return CommonUtil.commpareDate(date1, date2);
			}
		});
		JSONArray jsonArray = new JSONArray();
		for (String s : arrayDate) {
			jsonArray.add(s);
		}

		return jsonArray;
	}

	public JSONArray getOrderDateToday() {

		ArrayList<String> arrayDate = new ArrayList<String>();
		JSONArray result = new JSONArray();
		for (String date : orderCart.keySet()) {
			if (date.startsWith(CartTodayKey))
				arrayDate.add(date);
		}
		Collections.sort(arrayDate, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String date1 = lhs.replaceAll(CartTodayKey, "");
				String date2 = rhs.replaceAll(CartTodayKey, "");
				return CommonUtil.commpareDate(date1, date2);
			}
		});

		for (String date : arrayDate) {
			result.add(date);
		}

		return result;
	}

	/**
	 * Returns one array per key in the given order, so the result lines up with dates index by
	 * index.
	 */
	public JSONArray getOrdersByDates(JSONArray dates) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < dates.size(); i++) {
			String date = dates.getString(i);
			result.add(orderCart.getJSONArray(date));
		}
		return result;
	}

	public JSONArray getTodayOrder() {
		return getOrdersByDates(getOrderDateToday());
	}

	public JSONArray getPreBuyOrder() {
		return getOrdersByDates(getOrderSortedDateWithoutToday());
	}

	public int getTodayOrderCount() {
		int sum = 0;
		JSONArray array = getTodayOrder();
		if (array == null || array.size() == 0)
			return sum;
		for (int i = 0; i < array.size(); i++) {
			JSONArray a = array.getJSONArray(i);
			for (int j = 0; j < a.size(); j++) {
				JSONObject c = a.getJSONObject(j);
				int c1 = c.getIntValue("order_count");
				sum += c1;
			}
		}
		return sum;
	}

	/**
	 * Prices come from OFFER_PRICE unless type names another field; example: order_count 2 at 3.5
	 * adds 7.0, and a missing field reads as 0.
	 */
	public float getTodayOrderPrice(String type) {
		float sum = 0.0f;
		JSONArray array = getTodayOrder();
		if (array == null || array.size() == 0)
			return sum;
		for (int i = 0; i < array.size(); i++) {
			JSONArray a = array.getJSONArray(i);
			for (int j = 0; j < a.size(); j++) {
				JSONObject c = a.getJSONObject(j);
				int c1 = c.getIntValue("order_count");
				String key = "OFFER_PRICE";
				if(!StringUtil.isEmpty(type)){
					key = type;
				}
				float p = c1 * c.getFloatValue(key);
				sum += p;
			}
		}
		return sum;
	}

	/**
	 * A non-empty RESERVE_PRICE overrides APP_ZFB_PRICE; a string that Float.valueOf rejects with
	 * NumberFormatException leaves the price at 0 for that entry.
	 */
	public float getPreBuyOrderPrice(String type) {
		float sum = 0.0f;
		JSONArray array = getPreBuyOrder();
		if (array == null || array.size() == 0)
			return sum;
		for (int i = 0; i < array.size(); i++) {
			JSONArray a = array.getJSONArray(i);
			for (int j = 0; j < a.size(); j++) {
				JSONObject c = a.getJSONObject(j);
				int c1 = c.getIntValue("order_count");
				String key = "APP_ZFB_PRICE";
				String realPriceStr = c.getString(key);
				String reserve_price = c.getString("RESERVE_PRICE");
				if (!StringUtil.isEmpty(reserve_price)) {
					realPriceStr = reserve_price;
				}
				float price = 0;
				try {
					price = Float.valueOf(realPriceStr);
				}
				catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				float p = c1 * price;
				sum += p;
			}
		}
		return sum;
	}

	public int getPreBuyOrderCount() {
		int sum = 0;
		JSONArray array = getPreBuyOrder();
		if (array == null || array.size() == 0)
			return sum;
		for (int i = 0; i < array.size(); i++) {
			JSONArray a = array.getJSONArray(i);
			for (int j = 0; j < a.size(); j++) {
				JSONObject c = a.getJSONObject(j);
				int c1 = c.getIntValue("order_count");
				
				sum += c1;
			}
		}
		return sum;
	}
	public int getTotalOrderCount(){
		return getTodayOrderCount() + getPreBuyOrderCount();
	}
	/**
	 * Same behaviour as clearOrderByDateArray: clears and removes each listed key, then saves once
	 * if the list was non-empty.
	 */
	public void clearOrderByDate(JSONArray dateArray){
		if(dateArray != null && dateArray.size()> 0){
			for (int i = 0; i < dateArray.size(); i++) {
				String date = dateArray.getString(i);
				JSONArray array = orderCart.getJSONArray(date);
				array.clear();
				orderCart.remove(date);
			}
			save();
		}
	}
	/**
	 * clearOrderByDate saves only when keys exist; this extra save still posts "cartChanged" when
	 * there was nothing to clear.
	 */
	public void clearTodayCart() {
		clearOrderByDate(getOrderDateToday());
		save();
	}
	public void clearPrebuyCart() {
		clearOrderByDate(getOrderSortedDateWithoutToday());
		save();
	}

	/**
	 * cache.clear() wipes the whole "sanquan_cart" store, including the stored machine, while the
	 * in-memory machine and its model stay set.
	 */
	public void clearAll() {
		clearPrebuyCart();
		clearTodayCart();
		orderCart.clear();
		save();
		cache.clear();
	}

	/**
	 * key must be the full prefixed key; returns 0 when the key or the product is absent.
	 */
	public int orderCountByDate(String key, String orderId) {
		int count = 0;
		JSONArray array = orderCart.getJSONArray(key);
		if (array == null)
			return count;
		for (int i = 0; i < array.size(); i++) {
			JSONObject c = array.getJSONObject(i);
			String MDSE_ID = c.getString("MDSE_ID");
			if (MDSE_ID.equalsIgnoreCase(orderId)) {
				return c.getIntValue("order_count");
			}
		}
		return count;
	}

	public VmParser.VmModel getCurrentMachineModel() {
		return currentMachineModel;
	}
	
	/**
	 * Collects "today" keys whose stripped date CommonUtil.isToday rejects, for
	 * clearTodayInvalidateOrder to remove.
	 */
	public JSONArray getTodayInvalidateDateArray(){
		ArrayList<String> arrayDate = new ArrayList<String>();
		for (String date : orderCart.keySet()) {
			if (date.startsWith(CartTodayKey)){
				String theDate = date.replaceAll(CartTodayKey, "");
				if(!CommonUtil.isToday(theDate)){
					arrayDate.add(date);
				}
				
			}
				
		}
		JSONArray jsonArray = new JSONArray();
		for (String string : arrayDate) {
			jsonArray.add(string);
		}
		return jsonArray;
	}
	/**
	 * Collects "prebuy" keys for which commpareDate against CommonUtil.getTodayFormat() returns
	 * zero or less.
	 */
	public JSONArray getPreBuyInvalidateDateArray(){
		ArrayList<String> arrayDate = new ArrayList<String>();
		for (String date : orderCart.keySet()) {
			if (date.startsWith(CartPrebuyKey)){
				String theDate = date.replaceAll(CartPrebuyKey, "");
				String today = CommonUtil.getTodayFormat();
				int value = CommonUtil.commpareDate(theDate, today);
				if(value <= 0){
					arrayDate.add(date);
				}
				
			}
				
		}
		JSONArray jsonArray = new JSONArray();
		for (String string : arrayDate) {
			jsonArray.add(string);
		}
		return jsonArray;
		
	}
	public void clearTodayInvalidateOrder(){
		clearOrderByDate(getTodayInvalidateDateArray());
		save();
	}
	
	public void clearPreBuyInvalidateOrder(){
		clearOrderByDate(getPreBuyInvalidateDateArray());
		save();
	}

}
