/*
 * Builds MyVmModel lists from location responses in three ways. parser takes every entry of
 * data.vm, and parserTab02 keeps at most the first five. parserNear reads data.vms with upper-case
 * keys and keeps only the first entry. All three require code 200 and return an empty list
 * otherwise. If a JSONException escapes the loop, they return the entries already built. Each
 * model also carries a fastjson copy of its source entry in jsonObject.
 */
package cn.dt.app.parser;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVmParser {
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
					if ("1".equals(model.mType)) {
						model.isCommon = true;
					} else if ("0".equals(model.mType)) {
						model.isNoCommon = true;
					}
					model.distance = objData.getString("distance");
					
					model.created = objData.getString("created");
				    // The coordinates are parsed in their own try, so a bad or missing x or y does
				    // not drop the entry. For example, x "113.2" with y "" leaves x at 113.2 and y
				    // at 0.0, and a failing x leaves both at 0.0.
				    try { 
	              	   model.x  = Double.parseDouble(objData.getString("x"));
	                   model.y =  Double.parseDouble(objData.getString("y"));
				     } catch(NumberFormatException e) { 
				        e.printStackTrace( ); 
				     } catch(JSONException ne) { 
					    ne.printStackTrace( ); 
				     }
					model.jsonObject = JSON.parseObject(objData.toString());
					
					listVm.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listVm;
	}
    // 售货机列表，最多取前5个
	public List<MyVmModel> parserTab02(JSONObject jsonObject) {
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
					// Returning when the index reaches 5 caps the list at indexes 0 to 4, five
					// entries.
					if (i > 4) {
						return listVm;
					}
					MyVmModel model = new MyVmModel();
					JSONObject objData = listArray.getJSONObject(i);
					model.innerCode = objData.getString("inner_code");
					model.name = objData.getString("name");
					model.address = objData.getString("address");
					model.mType = objData.getString("vmtype");
					if ("1".equals(model.mType)) {
						model.isCommon = true;
					} else if ("0".equals(model.mType)) {
						model.isNoCommon = true;
					}
					model.distance = objData.getString("distance");
					
					model.created = objData.getString("created");
					// Here getDouble failures are not caught locally, so one bad coordinate ends
					// the whole list, unlike in parser.
					model.x  = objData.getDouble("x");
					model.y  = objData.getDouble("y");
					model.jsonObject = JSON.parseObject(objData.toString());
					listVm.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listVm;
	}
	// 距离最近售货机
	public List<MyVmModel> parserNear(JSONObject jsonObject) {
		List<MyVmModel> listVm = new ArrayList<MyVmModel>();

		try {
			int code = jsonObject.getInt("code");
			if (code == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
				JSONArray listArray = data.getJSONArray("vms");
				
				if (listArray == null || listArray.length() <= 0) {
					return listVm;
				}
				int m = listArray.length();

				for (int i = 0; i < m; i++) {
					// Only index 0 is kept, so the result holds zero or one entry.
					if (i > 0) {
						return listVm;
					}
					MyVmModel model = new MyVmModel();
					JSONObject objData = listArray.getJSONObject(i);
					model.innerCode = objData.getString("INNER_CODE");
					model.name = objData.getString("NODE_NAME");
					model.address = objData.getString("NODE_ADDRESS");
					model.distance = objData.getString("DISTANCE");
					// mType is fixed to "0", but isCommon and isNoCommon are not derived here and
					// stay false; created is not read either.
					model.mType = "0";
					model.x  = objData.getDouble("X");
					model.y  = objData.getDouble("Y");
					model.jsonObject = JSON.parseObject(objData.toString());
					listVm.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listVm;
	}

	/**
	 * Model shared by the three parsers; isCommon and isNoCommon reflect mType only when parser or
	 * parserTab02 set them.
	 */
	public static class MyVmModel implements Serializable {
		private static final long serialVersionUID = 1L;
		public String countMoney;
		public String innerCode; // 设备编号
		public String name; // 名称
		public String address; // 详细地址
		public String mType; // 售货机类型：1常购，0非常购
		public boolean isCommon = false; // 是否常购点
		public boolean isNoCommon = false;; // 是否非常购点
		public String distance; // 距离
		public String created; // 创建时间
		public double x;
		public double y;
		public com.alibaba.fastjson.JSONObject jsonObject;
	}
}
