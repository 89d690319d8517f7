/*
 * Maps vending machine data into VmModel objects from two sources: an org.json response through
 * parser, or a single fastjson object through setObjectForVm. Both read uppercase keys and parse X
 * and Y into doubles, using 0.0 on failure. Both set isCommon or isNoCommon from a status of "1"
 * or "2". Each model also keeps its whole source entry as a fastjson object in jsonObject.
 * setObjectForVm then fills empty fields from lowercase keys such as inner_code, address and name.
 */
package cn.dt.app.parser;

import cn.dt.app.util.StringUtil;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动售货机
 */
public class VmParser {
	public static class VmModel implements Serializable{
		private static final long serialVersionUID = 1L;
		public String DISTANCE;//距离
		public String innerCode;//售货机编号（INNER_CODE）
		public String VT_ID;//机型id（VT_ID）
		public double x;//X坐标
		public double y;//Y坐标
		public String nodeName;//售货机名称
		public String nodeAddress;//售货机地址
		public String type;//售货机类型
		public String status;//状态：1-常用，2-不常用
		public boolean isCommon = false;//是否常用，默认false
		public boolean isNoCommon = false;//是否不常用，默认false
		public com.alibaba.fastjson.JSONObject jsonObject;
		
		/**
		 * Returns innerCode, which can be null for models built by setObjectForVm when neither key
		 * supplied it.
		 */
		public String getID(){
			return this.innerCode;
		}
		
	}
	
	/**
	 * 获取自动售货机列表
	 */
	public Object parser(JSONObject j){
		 List<VmModel> list = new ArrayList<VmModel>();
		 try{
			 int code=j.getInt("code");
			 if(code==200){
				 // Entries come from data.vms; a non-200 code or a missing key leaves the list
				 // empty.
				 JSONArray datas=j.getJSONObject("data").getJSONArray("vms");
				 if(null!=datas&&datas.length()>0){
					 int length=datas.length();
					 for(int i=0;i<length;i++){
						 VmModel model=new VmModel();
						 
						 JSONObject obj=datas.getJSONObject(i);
						 
						 model.innerCode = obj.getString("INNER_CODE");
						 model.nodeName = obj.getString("NODE_NAME");
						 model.nodeAddress = obj.getString("NODE_ADDRESS");
						 double x1 = 0.0;
						 // Catching Exception covers both a missing X and non-numeric text, so the
						 // coordinate becomes 0.0 instead of aborting the entry.
						 try{
							 x1 = Double.parseDouble(obj.getString("X"));
						 }catch (Exception e) {
							}
						 double y1 = 0.0;
						 try{
							 y1 = Double.parseDouble(obj.getString("Y"));
						 }catch (Exception e) {
							}
						 model.x = x1;
						 model.y = y1;
						 model.DISTANCE = obj.getString("DISTANCE");
						 model.VT_ID = obj.getString("VT_ID");
						 model.status = obj.getString("status");
						 
						 // Any status other than "1" or "2" leaves both flags false.
						 if("1".equals(model.status)){
							 model.isCommon = true;
						 }else if("2".equals(model.status)){
							 model.isNoCommon = true;
						 }
						 
						 // Re-parses the entry's JSON text with fastjson, so the model carries
						 // every raw field, including those not mapped above.
						 model.jsonObject = JSON.parseObject(obj.toString());
						 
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
	 * 根据fastjson返回对象，为空时返回null
	 */
	public static VmModel setObjectForVm(com.alibaba.fastjson.JSONObject obj) {
		
		// A null or empty object yields null rather than a blank model.
		if(obj == null || obj.size() == 0){
			return null;
		}
		 
		VmModel model=new VmModel();
		 
		model.jsonObject = obj;
		
		//大写字段
		model.innerCode = obj.getString("INNER_CODE");
		model.nodeName = obj.getString("NODE_NAME");
		model.nodeAddress = obj.getString("NODE_ADDRESS");
		double x = 0.0;
		 try{
			 // fastjson getString gives null for a missing key, and parseDouble(null) throws,
			 // which is caught here, leaving 0.0.
			 x = Double.parseDouble(obj.getString("X"));
		 }catch (Exception e) {
			}
		 double y = 0.0;
		 try{
			 y = Double.parseDouble(obj.getString("Y"));
		 }catch (Exception e) {
			}
		model.x = x;
		model.y = y;
		model.DISTANCE = obj.getString("DISTANCE");
		model.VT_ID = obj.getString("VT_ID");
		model.status = obj.getString("status");
		
		 if("1".equals(model.status)){
			model.isCommon = true;
		}else if("2".equals(model.status)){
			model.isNoCommon = true;
		}
		
		//缺失时改用小写字段
		if(StringUtil.isEmpty(model.innerCode)){
			model.innerCode = obj.getString("inner_code");
		}
		if(StringUtil.isEmpty(model.nodeAddress)){
			model.nodeAddress = obj.getString("address");
		}
		if(StringUtil.isEmpty(model.VT_ID)){
			model.VT_ID = obj.getString("vt_id");
		}
		if(StringUtil.isEmpty(model.nodeName)){
			model.nodeName = obj.getString("name");
		}
		if(StringUtil.isEmpty(model.DISTANCE)){
			model.DISTANCE = obj.getString("distance");
		}
		// type has no uppercase source, so it is only filled from vmtype. A vmtype of "1" or "2"
		// sets a flag on top of those from status, so status "1" with vmtype "2" leaves both
		// isCommon and isNoCommon true.
		if(StringUtil.isEmpty(model.type)){
			model.type = obj.getString("vmtype");
			
			if("1".equals(model.type)){
				model.isCommon = true;
			}else if("2".equals(model.type)){
				model.isNoCommon = true;
			}
			
		}
		// A coordinate of exactly 0.0, whether parsed or defaulted, triggers the retry with
		// lowercase x; if that also fails, x still holds 0.0.
		if(model.x == 0.0){
			 try{
				 x = Double.parseDouble(obj.getString("x"));
			 }catch (Exception e) {
				}
			model.x = x;
		}
		if(model.y == 0.0){
			try{
				 y = Double.parseDouble(obj.getString("y"));
			 }catch (Exception e) {
				}
			model.y = y;
		}
		
		 
		return model;
	}
}
