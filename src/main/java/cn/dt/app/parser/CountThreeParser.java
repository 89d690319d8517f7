/*
 * Turns a response with code 200 into one CountThree holding the coupon, order and message counts
 * as strings, or returns null otherwise.
 */
package cn.dt.app.parser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: CountThreeParser
 * @Description: 显示三个数量 优惠券、订单、消息
 */
public class CountThreeParser {

	public static class CountThree implements Serializable {
		private static final long serialVersionUID = 1L;
		public String coupon_nums;//优惠券
		public String order_nums;//订单
		public String news_nums;//消息

		@Override
		public String toString() {
			return "CountThree [coupon_nums=" + coupon_nums + ", order_nums="
					+ order_nums + ", news_nums=" + news_nums + "]";
		}
	}

	public Object parser(JSONObject j) {
		CountThree model = null;
		try {
			if (j.getInt("code") == 200) {
				JSONArray ja = j.getJSONArray("data");
				if (ja != null && ja.length() > 0) {
					int len = ja.length();
					// Each pass replaces model, so with several array entries the returned counts
					// come from the last one; an empty array returns null.
					for (int i = 0; i < len; i++) {
						model = new CountThree();
						JSONObject temp = ja.getJSONObject(i);
						model.coupon_nums = temp.getString("coupon_nums");
						model.order_nums = temp.getString("order_nums");
						model.news_nums = temp.getString("news_nums");
					}
				}
			}
		} catch (JSONException e) {
			// A missing key ends parsing here, and the last model assigned, possibly only partly
			// filled, is returned.
			e.printStackTrace();
		}
		return model;
	}
}
