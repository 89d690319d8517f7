/*
 * Maps order entries from a response into EvalOrder objects. It can build a list from the "datas"
 * array of a code-200 response, or build one order from a single entry. Both paths copy the same
 * twenty string fields, run selling_price and pay_price through CommonUtil.formatNumber, and keep
 * a fastjson copy of the whole entry in jsonObject. The list path uses strict getters, so a
 * missing key ends parsing, while parseOrder uses optString and does not throw on missing keys.
 */
package cn.dt.app.parser;

import cn.dt.app.util.CommonUtil;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEvalOrderParser {
	/**
	 * Returns a List<EvalOrder> typed as Object, so callers must cast. A non-200 code or an empty
	 * array gives an empty list. A JSONException on any entry stops the loop and returns only the
	 * orders added before it.
	 */
	public Object parser(JSONObject jsonObject) {
		List<EvalOrder> listOrder = new ArrayList<EvalOrder>();
		
		try {
			int code = jsonObject.getInt("code");
			if (code == 200) {
				JSONArray listArray = jsonObject.getJSONArray("datas");
				if (listArray == null || listArray.length() <= 0) {
					return listOrder;
				}
				int m = listArray.length();

				for (int i = 0; i < m; i++) {
					EvalOrder order = new EvalOrder();
					
					JSONObject objData = listArray.getJSONObject(i);
					order.order_id = objData.getString("order_id");
					order.order_status = objData.getString("order_status");
					order.inner_code = objData.getString("inner_code");
					order.node_address = objData.getString("node_address");
					order.mdse_id = objData.getString("mdse_id");
					order.mdse_name = objData.getString("mdse_name");
					order.mdse_nickname = objData.getString("mdse_nickname");
					order.mdse_subgrid = objData.getString("mdse_subgrid");
					order.mdse_smallgrid = objData.getString("mdse_smallgrid");
					order.mdse_staplefood = objData.getString("mdse_staplefood");
					order.selling_price = CommonUtil.formatNumber(objData.getString("selling_price"));
					order.pay_price = CommonUtil.formatNumber(objData.getString("pay_price"));
					order.coupon_id = objData.getString("coupon_id");
					order.coupon_name = objData.getString("coupon_name");
					order.food_code = objData.getString("food_code");
					order.food_date = objData.getString("food_date");
					order.created = objData.getString("created");
					order.pay_type = objData.getString("pay_type");
					order.pay_type_name = objData.getString("pay_type_name");
					order.icon = objData.getString("icon");
					// Re-serializing the entry and parsing it with fastjson keeps every raw field,
					// including keys not mapped above, next to the typed fields.
					order.jsonObject = JSON.parseObject(objData.toString());
					listOrder.add(order);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listOrder;
	}
	
	/**
	 * Serializable holder for one order; every mapped field keeps the server's string form, with
	 * the two prices already passed through formatNumber.
	 */
	public static class EvalOrder implements Serializable {
		private static final long serialVersionUID = 1L;
		public String order_id;
		public String order_status;
		public String inner_code;
		public String node_address;
		public String mdse_id;
		public String mdse_name;
		public String mdse_nickname;
		public String mdse_subgrid;
		public String mdse_smallgrid;
		public String mdse_staplefood;
		public String selling_price;
		public String pay_price;
		public String coupon_id;
		public String coupon_name;
		public String food_code;
		public String food_date;
		public String created;
		public String pay_type;
		public String pay_type_name;
		public String icon;
		/**
		 * Fastjson form of the full source entry; both parsing paths set it.
		 */
		public com.alibaba.fastjson.JSONObject jsonObject;
	}
	
	/**
	 * Lenient counterpart of parser for a single entry: optString gives an empty string for absent
	 * keys, so the mapped fields are never null and an order is always returned. formatNumber may
	 * therefore receive an empty string here.
	 */
	public static EvalOrder parseOrder(JSONObject jsonObject) {
		EvalOrder order = new EvalOrder();
		order.order_id = jsonObject.optString("order_id");
		order.order_status = jsonObject.optString("order_status");
		order.inner_code = jsonObject.optString("inner_code");
		order.node_address = jsonObject.optString("node_address");
		order.mdse_id = jsonObject.optString("mdse_id");
		order.mdse_name = jsonObject.optString("mdse_name");
		order.mdse_nickname = jsonObject.optString("mdse_nickname");
		order.mdse_subgrid = jsonObject.optString("mdse_subgrid");
		order.mdse_smallgrid = jsonObject.optString("mdse_smallgrid");
		order.mdse_staplefood = jsonObject.optString("mdse_staplefood");
		order.selling_price = CommonUtil.formatNumber(jsonObject.optString("selling_price"));
		order.pay_price = CommonUtil.formatNumber(jsonObject.optString("pay_price"));
		order.coupon_id = jsonObject.optString("coupon_id");
		order.coupon_name = jsonObject.optString("coupon_name");
		order.food_code = jsonObject.optString("food_code");
		order.food_date = jsonObject.optString("food_date");
		order.created = jsonObject.optString("created");
		order.pay_type = jsonObject.optString("pay_type");
		order.pay_type_name = jsonObject.optString("pay_type_name");
		order.icon = jsonObject.optString("icon");
		order.jsonObject = JSON.parseObject(jsonObject.toString());
		return order;
	}
}
