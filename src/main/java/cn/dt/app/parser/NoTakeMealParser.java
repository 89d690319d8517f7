/*
 * Turns server order responses into NoTakeMealModel objects, one per order entry. The two instance
 * methods take a whole response and return entries only when its code is 200: parser reads the
 * top-level datas array and parserCurrOrder reads data.orders. The static parse maps a single
 * order object. The list methods use getString, so a missing key throws and ends the loop, whereas
 * parse uses optString and falls back to empty text. All three default isToday to "no", and icon,
 * isMerge and mergedCode to empty text, when the key is missing or null.
 */
package cn.dt.app.parser;

import cn.dt.app.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单类
 */
public class NoTakeMealParser {
	/**
	 * Serializable holder for one order with all data kept as strings; prices are passed through
	 * CommonUtil.formatNumber by parser and parse, but parserCurrOrder keeps them as received.
	 */
	public static class NoTakeMealModel implements Serializable{
		private static final long serialVersionUID = 1L;
		public String order_id;
		public String parent_id;
		public String order_status;
		public String inner_code;
		public String mdse_id;
		public String mdse_name;
		public String mdse_nickname;
		public String mdse_subgrid;
		public String mdse_smallgrid;
		public String selling_price;
		public String pay_price;
		public String coupon_id;
		public String coupon_name;
		public String food_code;
		public String food_date;
		public String created;
		public String pay_type;
		public String pay_type_name;
		public String node_address;
		public String node_name;
		public String icon;
		public String isToday;//是否是今天的取货码，缺省为"no"
		
		public String isMerge;//判断是否合并过，缺省为""
		/**
		 * The parse methods overwrite this default, and they also write empty text when mergedCode
		 * is absent.
		 */
		public String mergedCode = "";//合并后的第一条订单
		
		//选中整天订单状态
		 public boolean checkAllThisDay = false;
		//选中当前单个订单状态
		 public boolean checkThis = false;
		
			//所有订单 已选中合并订单id
		    public String order_ids;
		    /**
		     * The parse methods in this class fill neither this field, order_ids nor the two check
		     * flags, so these keep their defaults of null and false.
		     */
		    public String mdse_names;
	}
		
		/**
		 * 解析订单列表（datas）
		 */
		public List<NoTakeMealModel> parser(JSONObject j){
			 // Stays empty if code is not 200 or datas is empty, or if reading code or datas
			 // throws; entries parsed before a failing entry are kept.
			 List<NoTakeMealModel> list = new ArrayList<NoTakeMealModel>();
			 try{
				 int code=j.getInt("code");
				 if(code==200){
					 JSONArray datas=j.getJSONArray("datas");
					 if(null!=datas&&datas.length()>0){
						 int length=datas.length();
						 for(int i=0;i<length;i++){
							 NoTakeMealModel model=new NoTakeMealModel();
							 
							 JSONObject obj=datas.getJSONObject(i);
							 
							 model.parent_id = obj.getString("parent_id");
							 model.order_id = obj.getString("order_id");
							 model.order_status = obj.getString("order_status");
							 model.inner_code = obj.getString("inner_code");
							 model.mdse_id = obj.getString("mdse_id");
							 model.mdse_name = obj.getString("mdse_name");
							 model.mdse_nickname = obj.getString("mdse_nickname");
							 model.mdse_subgrid = obj.getString("mdse_subgrid");
							 model.mdse_smallgrid = obj.getString("mdse_smallgrid");
							 model.selling_price = CommonUtil.formatNumber(obj.getString("selling_price"));
							 model.pay_price = CommonUtil.formatNumber(obj.getString("pay_price"));
							 model.coupon_id = obj.getString("coupon_id");
							 model.coupon_name = obj.getString("coupon_name");
							 model.food_code = obj.getString("food_code");
							 model.food_date = obj.getString("food_date");
							 model.created = obj.getString("created");
							 model.pay_type = obj.getString("pay_type");
							 // isNull is true both for a missing key and for JSON null, so
							 // pay_type_name may be absent without throwing, unlike the plain
							 // getString fields.
							 model.pay_type_name = obj.isNull("pay_type_name") ? "" : obj.getString("pay_type_name");
							 model.node_address = obj.getString("node_address");
							 model.node_name = obj.getString("node_name");
							 // A missing or null icon, isMerged or mergedCode becomes empty text;
							 // the JSON key isMerged is stored in the isMerge field.
							 model.icon = obj.has("icon") ? (obj.isNull("icon") ? "" : obj.getString("icon")) : "";
							 model.isMerge = obj.has("isMerged") ? (obj.isNull("isMerged") ? "" : obj.getString("isMerged")) : "";
							 model.mergedCode = obj.has("mergedCode") ? (obj.isNull("mergedCode") ? "" : obj.getString("mergedCode")) : "";
							 // isToday becomes "no" both when it is absent and when it is null, so
							 // this method never leaves it null.
							 if(obj.has("isToday")){
								 model.isToday = obj.isNull("isToday") ? "no" : obj.getString("isToday");
							 }else{
								 model.isToday = "no";
							 }
							 list.add(model);
						 }
					 }
				 }
			 }catch(JSONException e){
				 e.printStackTrace();
			 }
			 return list;
		 }
		
		 
		 /**
		  * 根据单个JSONObject返回订单对象
		  */
		 public static NoTakeMealModel parse(JSONObject  obj) {
			 
			 // optString returns empty text for a missing key, so no field here throws when
			 // absent; obj itself must be non-null.
			 NoTakeMealModel model=new NoTakeMealModel();
			 
			 model.parent_id = obj.optString("parent_id");
			 model.order_id = obj.optString("order_id");
			 model.order_status = obj.optString("order_status");
			 model.inner_code = obj.optString("inner_code");
			 model.mdse_id = obj.optString("mdse_id");
			 model.mdse_name = obj.optString("mdse_name");
			 model.mdse_nickname = obj.optString("mdse_nickname");
			 model.mdse_subgrid = obj.optString("mdse_subgrid");
			 model.mdse_smallgrid = obj.optString("mdse_smallgrid");
			 // Prices go through CommonUtil.formatNumber even when optString returned empty text
			 // for a missing key.
			 model.selling_price = CommonUtil.formatNumber(obj.optString("selling_price"));
			 model.pay_price = CommonUtil.formatNumber(obj.optString("pay_price"));
			 model.coupon_id = obj.optString("coupon_id");
			 model.coupon_name = obj.optString("coupon_name");
			 model.food_code = obj.optString("food_code");
			 model.food_date = obj.optString("food_date");
			 model.created = obj.optString("created");
			 model.pay_type = obj.optString("pay_type");
			 model.pay_type_name = obj.isNull("pay_type_name") ? "" : obj.optString("pay_type_name");
			 model.node_address = obj.optString("node_address");
			 model.node_name = obj.optString("node_name");
			 model.icon = obj.has("icon") ? (obj.isNull("icon") ? "" : obj.optString("icon")) : "";
			 model.isMerge = obj.has("isMerged") ? (obj.isNull("isMerged") ? "" : obj.optString("isMerged")) : "";
			 model.mergedCode = obj.has("mergedCode") ? (obj.isNull("mergedCode") ? "" : obj.optString("mergedCode")) : "";
			 if(obj.has("isToday")){
				 model.isToday = obj.isNull("isToday") ? "no" : obj.optString("isToday");
			 }else{
				 model.isToday = "no";
			 }
			
			 return model;
		}
		 
		/**
		 * 解析当前订单列表（data.orders）
		 */
		public List<NoTakeMealModel> parserCurrOrder(JSONObject j){
			 // Same contract as parser, but the entries sit under data.orders; a missing data
			 // object throws and yields an empty list.
			 List<NoTakeMealModel> list = new ArrayList<NoTakeMealModel>();
			 try{
				 int code=j.getInt("code");
				 if(code==200){
					 JSONArray datas=j.getJSONObject("data").getJSONArray("orders");
					 if(null!=datas&&datas.length()>0){
						 int length=datas.length();
						 for(int i=0;i<length;i++){
							 NoTakeMealModel model=new NoTakeMealModel();
							 
							 JSONObject obj=datas.getJSONObject(i);
							 
							 // parent_id is not read here and stays null, unlike in parser and
							 // parse.
							 model.order_id 	 	= obj.getString("order_id");
							 model.order_status 	 = obj.getString("order_status");
							 model.inner_code 	 	= obj.getString("inner_code");
							 model.mdse_id 	 	 	= obj.getString("mdse_id");
							 model.mdse_name 	 	= obj.getString("mdse_name");
							 model.mdse_nickname 	= obj.getString("mdse_nickname");	
							 model.mdse_subgrid 	= obj.getString("mdse_subgrid");	
							 model.mdse_smallgrid 	= obj.getString("mdse_smallgrid");
							 // Prices are copied as received, without the CommonUtil.formatNumber
							 // step that the other two methods apply.
							 model.selling_price 	= obj.getString("selling_price");
							 model.pay_price 	 	= obj.getString("pay_price");
							 model.coupon_id 	 	= obj.getString("coupon_id");
							 model.coupon_name 	 	= obj.getString("coupon_name");		
							 model.food_code 	 	= obj.getString("food_code");	
							 model.food_date 	 	= obj.getString("food_date");	
							 model.created 	 	 	= obj.getString("created");	
							 model.pay_type 	 	= obj.getString("pay_type");	 
							 model.pay_type_name 	= obj.isNull("pay_type_name") ? "" : obj.getString("pay_type_name");	
							 model.node_address 	= obj.getString("node_address");		
							 model.node_name 	 	= obj.getString("node_name");	
							 model.icon 	 	 	= obj.has("icon") ? (obj.isNull("icon") ? "" : obj.getString("icon")) : "";	
							 model.isMerge 			= obj.has("isMerged") ? (obj.isNull("isMerged") ? "" : obj.getString("isMerged")) : "";	
							 model.mergedCode 		= obj.has("mergedCode") ? (obj.isNull("mergedCode") ? "" : obj.getString("mergedCode")) : "";	
							 if(obj.has("isToday")){
								 model.isToday = obj.isNull("isToday") ? "no" : obj.getString("isToday");		
							 }else{
								 model.isToday = "no";		
							 }
							 list.add(model);
						 }
					 }
				 }
			 }catch(JSONException e){
				 e.printStackTrace();
			 }
			 return list;
		 }
	
}
