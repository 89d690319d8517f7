/*
 * Reads one page of coupons from a code-200 response into CouponModel objects and records whether
 * the server reports another page. Callers read hasNextPage after parser returns, and the value
 * stays on the instance between calls.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: CouponParser
 * @Description: 解析优惠券列表
 */
public class CouponParser {

	public static class CouponModel implements Serializable {
		private static final long serialVersionUID = 1L;
		public String coupon_id;//卡劵的主键
		public String start_time;//生效日期
		public String name;//优惠券的名字
		public String end_time;//失效日
		public String money;//优惠券默认价格
		public String channel;//优惠券的类型
		public String created;//领取时间

		@Override
		public String toString() {
			return "CouponModel [coupon_id=" + coupon_id + ", start_time="
					+ start_time + ", name=" + name + ", end_time=" + end_time
					+ ", money=" + money + ", channel=" + channel
					+ ", created=" + created + "]";
		}
	}

	/**
	 * Starts as yes and keeps its last value when a response is not code 200 or fails before the
	 * page object is read.
	 */
	public String hasNextPage = "yes";//判断是否有下一页

	public List<CouponModel> parser(JSONObject j) {
		List<CouponModel> list = new ArrayList<CouponModel>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject page = j.getJSONObject("page");
				hasNextPage = page.getString("hasNextPage");
				JSONArray ja = j.getJSONArray("datas");
				if (ja != null && ja.length() > 0) {
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						CouponModel model = new CouponModel();
						JSONObject temp = ja.getJSONObject(i);
						model.coupon_id = temp.getString("coupon_id");
						model.start_time = temp.getString("start_time");
						model.name = temp.getString("name");
						model.end_time = temp.getString("end_time");
						// Money arrives in cents: "1250" becomes 12.5f and then the string "12.5";
						// a non-numeric value throws NumberFormatException, which the catch below
						// does not handle.
						model.money = (Float.parseFloat(temp
								.getString("money")) / 100) + "";
						model.channel = temp.getString("channel");
						model.created = temp.getString("created");
						list.add(model);
					}
				}
			}
		} catch (JSONException e) {
			// When an entry fails, the coupons parsed before it are still returned.
			e.printStackTrace();
		}
		return list;
	}
}
