/*
 * Parses a paged activity list response into Tab01Model objects and records whether the server
 * reports another page. parser fills the list only for code 200, reading page.hasNextPage first
 * and then each datas entry by its capitalised keys. The result is typed as Object but is a List
 * of Tab01Model. hasNextPage is instance state, so it reflects the latest response whose page
 * object was read.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动列表解析
 */
public class Tab01Parser {
	
	/**
	 * Starts at "yes" and keeps its previous value when the code is not 200 or page cannot be
	 * read.
	 */
	public String hasNextPage = "yes";//判断是否还有下一页
	
	public static class Tab01Model implements Serializable{
		private static final long serialVersionUID = 1L;
		public String activityId;
		public String activityName;
		public String activityType;
		public String startTime;
		public String endTime;
		public String remark;
		public String iconName;
		public String iconPath;
		public String contentLink;
		public String area;
		public String city;
		public String machineType;
		public String machineName;
		public String addTime;
	}
	
	public Object parser(JSONObject jsonObject) {
		 List<Tab01Model> pList = new ArrayList<Tab01Model>();
		 JSONArray tab01Array;
		 try {
			 int code = jsonObject.getInt("code");
			 if(code == 200){
				 JSONObject obj = jsonObject.getJSONObject("page");
				 // Read before datas, so a response with a valid page but a bad datas array still
				 // updates hasNextPage while the list stays empty.
				 hasNextPage = obj.getString("hasNextPage");
				 tab01Array=jsonObject.getJSONArray("datas");
				 if(null!=tab01Array && tab01Array.length()>0){
					 int len=tab01Array.length();
					 for(int i=0;i<len;i++){
						 Tab01Model p = new Tab01Model();
						 JSONObject temp = tab01Array.getJSONObject(i);
						 p.activityId = temp.getString("ActivityId");
						 p.activityName = temp.getString("ActivityName");
						 p.activityType = temp.getString("ActivityType");
						 p.startTime = temp.getString("StartTime");
						 p.endTime = temp.getString("EndTime");
						 p.remark = temp.getString("Remark");
						 p.iconName = temp.getString("IconName");
						 p.iconPath = temp.getString("IconPath");
						 p.contentLink = temp.getString("ContentLink");
						 p.area = temp.getString("Area");
						 p.city = temp.getString("City");
						 p.machineType = temp.getString("MachineType");
						 p.machineName = temp.getString("MachineName");
						 p.addTime = temp.getString("AddTime");
						 pList.add(p);
					 }
				 }
			 }
		 } catch (JSONException e) {
			 // Any missing key aborts parsing, and entries added earlier stay in the returned
			 // list.
			 e.printStackTrace();
		 }
		 
		 return pList;
	}
	

}
