/*
 * Converts the data.vm array of a code-200 response into MyVmModel entries. Each entry holds the
 * code, name, address, type, distance, creation time and x/y coordinates. A non-200 code or an
 * empty array returns an empty list, and a JSONException mid-loop returns the entries parsed so
 * far.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单解析类
 */
public class MyOrderInfoParser {
	public Object parser(JSONObject jsonObject) {
		List<MyVmModel> listVm = new ArrayList<MyVmModel>();

		try {
			int code = jsonObject.getInt("code");
			if (code == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
				JSONArray listArray = data.getJSONArray("vm");
				if (listArray == null || listArray.length() <= 0) {
					return listVm;
				}
				int m = listArray.length();

				for (int i = 0; i < m; i++) {
					MyVmModel model = new MyVmModel();
					JSONObject objData = listArray.getJSONObject(i);
					model.innerCode = objData.getString("inner_code");
					model.name = objData.getString("name");
					model.address = objData.getString("address");
				 	model.mType = objData.getString("vmtype");
					// vmtype "1" sets isCommon and "0" sets isNoCommon; any other value leaves
					// both false.
					if ("1".equals(model.mType)) {
						model.isCommon = true;
					} else if ("0".equals(model.mType)) {
						model.isNoCommon = true;
					}
					model.distance = objData.getString("distance");
					model.created = objData.getString("created");
					// getDouble throws when x or y is missing or not numeric, which aborts the
					// rest of the list.
					model.x  = objData.getDouble("x");
					model.y  = objData.getDouble("y");
					listVm.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listVm;
	}

	public static class MyVmModel implements Serializable {
		private static final long serialVersionUID = 1L;
		public String innerCode; // 设备编号
		public String name; // 名称
		public String address;
		public String mType; // 售货机类型：1常购，0非常购
		public boolean isCommon = false; // 是否常购点
		public boolean isNoCommon = false;; // 是否非常购点
		public String distance; // 距离
		public String created; // 创建时间
		public double x;
		public double y;
	}

}
