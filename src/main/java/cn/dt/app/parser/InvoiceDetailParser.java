/*
 * Parses the datas array of a code-200 response into invoice detail rows, one per entry, and
 * returns them as a List typed as Object. Every listed key must be present; the first missing one
 * stops parsing, and the rows read before it are returned.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: InvoiceDetailParser
 * @Description: 解析发票明细列表
 */
public class InvoiceDetailParser {

	public static class InvoiceDetailModel implements Serializable {
		private static final long serialVersionUID = 1L;
		public String parent_id;
		public String order_id;
		public String mdse_id;
		public String mdse_name;
		public double pay_price;
		public String created;
		public String pay_type;
		public String pay_type_name;
		public String node_name;
		public String node_address;
		public String inner_code;

		/**
		 * The parser fills none of the fields from here to theOrderMoney, so they stay null or 0.0
		 * until other code assigns them.
		 */
		public String discount_name;
		public String icon;
		public String selling_price;

		public String ids;

		public String theOrderMdseNames;
		public double theOrderMoney;

		/**
		 * Starts true for every parsed row, and the parser never changes it.
		 */
		public boolean checkThis = true;
	}

	public Object parser(JSONObject j) {
		List<InvoiceDetailModel> list = new ArrayList<InvoiceDetailModel>();
		try {
			if (j.getInt("code") == 200) {

				JSONArray ja = j.getJSONArray("datas");
				if (ja != null && ja.length() > 0) {
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						InvoiceDetailModel model = new InvoiceDetailModel();
						JSONObject temp = ja.getJSONObject(i);
						model.parent_id = temp.getString("parent_id");
						model.order_id = temp.getString("order_id");
						model.mdse_id = temp.getString("mdse_id");
						model.mdse_name = temp.getString("mdse_name");
						// Cents become yuan, for example "1250" gives 12.5 and "99" gives 0.99. A
						// non-integer string throws NumberFormatException, which is not caught
						// below.
						model.pay_price = (Integer.parseInt(temp
								.getString("pay_price")) / 100.0);
						model.created = temp.getString("created");
						model.pay_type = temp.getString("pay_type");
						model.pay_type_name = temp.getString("pay_type_name");
						model.node_name = temp.getString("node_name");
						model.node_address = temp.getString("node_address");
						model.inner_code = temp.getString("inner_code");
						list.add(model);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns an empty list when code is not 200 or when datas is empty.
		return list;
	}

}
