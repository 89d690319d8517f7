/*
 * Parses paged order lists into MyOrder objects. parser reads the regular order fields, and
 * parserReturn reads a different field set that includes modified, pay_type_name and an icon taken
 * from "icon2". Both require code 200 and store page.hasNextPage into the shared hasNextPage field
 * before reading "datas". Both stop on the first JSONException and return the orders collected
 * until then. Because hasNextPage lives on the instance, callers read it after a parse call, and
 * an instance used by both methods holds the value from whichever ran last.
 */
package cn.dt.app.parser;

import cn.dt.app.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderParser {
	/**
	 * Starts as "yes" and is overwritten only when a code-200 response carries page.hasNextPage; a
	 * non-200 or failed response leaves the previous value in place.
	 */
	public String hasNextPage = "yes";
	/**
	 * Returns a List<MyOrder> typed as Object, so callers must cast.
	 */
	public Object parser(JSONObject jsonObject) {
		List<MyOrder> listOrder = new ArrayList<MyOrder>();
		
		try {
			int code = jsonObject.getInt("code");
			if (code == 200) {
				JSONObject pageObj = jsonObject.getJSONObject("page");
				// This is set before the datas check, so a page with an empty list still updates
				// the paging flag.
				hasNextPage = pageObj.getString("hasNextPage");
				JSONArray listArray = jsonObject.getJSONArray("datas");
				if (listArray == null || listArray.length() <= 0) {
					return listOrder;
				}
				int m = listArray.length();

				for (int i = 0; i < m; i++) {
					MyOrder order = new MyOrder();
					
					JSONObject objData = listArray.getJSONObject(i);
					order.parent_id = objData.getString("parent_id");
					order.order_id = objData.getString("order_id");
					order.order_status = objData.getString("order_status");
					order.node_name = objData.getString("node_name");
					order.node_address = objData.getString("node_address");
					order.inner_code = objData.getString("inner_code");
					order.mdse_id = objData.getString("mdse_id");
					order.mdse_name = objData.getString("mdse_name");
					order.mdse_nickname = objData.getString("mdse_nickname");
					order.selling_price = CommonUtil.formatNumber(objData.getString("selling_price"));
					order.pay_price = CommonUtil.formatNumber(objData.getString("pay_price"));
					order.coupon_id = objData.getString("coupon_id");
					order.coupon_name = objData.getString("coupon_name");
					order.food_code = objData.getString("food_code");
					order.food_date = objData.getString("food_date");
					order.created = objData.getString("created");
					order.pay_type = objData.getString("pay_type");
					order.mdse_subgrid = objData.getString("mdse_subgrid");
					order.mdse_smallgrid = objData.getString("mdse_smallgrid");
					order.mdse_staplefood = objData.getString("mdse_staplefood");
					// isGifted defaults to "0" and order_status_desc to "" when absent; every
					// other key here is required, and a missing one ends the parse.
					order.isGifted = objData.has("isGifted") ? objData.getString("isGifted") : "0";
					order.icon = objData.getString("icon");
					order.order_status_desc = objData.has("order_status_desc") ? objData.getString("order_status_desc") : "";
					listOrder.add(order);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listOrder;
	}
	
	/**
	 * Fields not read here, such as parent_id, order_id, order_status, food_code, isGifted and
	 * order_status_desc, stay null in the returned orders.
	 */
	public Object parserReturn(JSONObject jsonObject) {
		List<MyOrder> listOrder = new ArrayList<MyOrder>();
		try {
			int code = jsonObject.getInt("code");
			if (code == 200) {
				JSONObject pageObj = jsonObject.getJSONObject("page");
				hasNextPage = pageObj.getString("hasNextPage");
				JSONArray listArray = jsonObject.getJSONArray("datas");
				if (listArray == null || listArray.length() <= 0) {
					return listOrder;
				}
				int m = listArray.length();

				for (int i = 0; i < m; i++) {
					MyOrder order = new MyOrder();
					
					JSONObject objData = listArray.getJSONObject(i);
					order.inner_code = objData.getString("inner_code");
					order.node_name = objData.getString("node_name");
					order.node_address = objData.getString("node_address");
					order.mdse_id = objData.getString("mdse_id");
					order.mdse_name = objData.getString("mdse_name");
					order.mdse_nickname = objData.getString("mdse_nickname");
					order.mdse_subgrid = objData.getString("mdse_subgrid");
					order.mdse_smallgrid = objData.getString("mdse_smallgrid");
					order.mdse_staplefood = objData.getString("mdse_staplefood");
					order.selling_price = CommonUtil.formatNumber(objData.getString("selling_price"));
					order.pay_price = CommonUtil.formatNumber(objData.getString("pay_price"));
					order.pay_type = objData.getString("pay_type");
					order.coupon_id = objData.getString("coupon_id");
					order.coupon_name = objData.getString("coupon_name");
					order.food_date = objData.getString("food_date");
					order.created = objData.getString("created");
					order.pay_type_name = objData.getString("pay_type_name");
					// In this list the icon comes from the "icon2" key, while parser reads "icon".
					order.icon = objData.getString("icon2");
					order.modified = objData.getString("modified");
					listOrder.add(order);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listOrder;
	}
	
	/**
	 * Serializable holder used by both parsing methods; which fields are filled depends on the
	 * method that built it.
	 */
	public static class MyOrder implements Serializable {
		private static final long serialVersionUID = 1L;
		public String parent_id;
		public String order_id;
		public String order_status;
		public String node_name;
		public String node_address;
		public String inner_code;
		public String mdse_id;
		public String mdse_name;
		public String mdse_nickname;
		public String selling_price;
		public String pay_price;
		public String coupon_id;
		public String coupon_name;
		public String food_code;
		public String food_date;
		public String created;
		public String pay_type;
		public String mdse_subgrid;
		public String mdse_smallgrid;
		public String mdse_staplefood;
		public String pay_type_name;
		public String modified;
		public String icon;
		public String order_status_desc;
		public String isGifted;
		public String discount_name;
	}
}
