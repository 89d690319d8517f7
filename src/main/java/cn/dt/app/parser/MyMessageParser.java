/*
 * Turns a message-list response into MyMessageModel entries and records whether the server reports
 * a next page.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MyMessageParser
 * @Description: 解析我的消息列表
 */
public class MyMessageParser {

	public static class MyMessageModel implements Serializable {
		private static final long serialVersionUID = 1L;
		private String id;//消息ID(数字)
		private String type;//消息类型 1新增贩售机 2新菜上市 3、4未补货 5退款成功 6、7活动结果 8服务通知
		private String content;//消息内容
		private String send_time;//发送时间

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public String getContent() {
			return content;
		}

		public String getSend_time() {
			return send_time;
		}
	}

	/**
	 * Kept between calls and updated only by a response with code 200, so a failed response leaves
	 * the previous value.
	 */
	public String hasNextPage = "yes";//判断是否有下一页

	/** code不是200时返回空列表, 解析出错时返回已解析的部分 */
	public List<MyMessageModel> parser(JSONObject j) {
		List<MyMessageModel> list = new ArrayList<MyMessageModel>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject page = j.getJSONObject("page");
				hasNextPage = page.getString("hasNextPage");
				JSONArray ja = j.getJSONArray("datas");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = ja.getJSONObject(i);
					MyMessageModel model = new MyMessageModel();
					// id, type, content and send_time are all required: a missing key throws
					// JSONException, which ends the loop with the messages parsed so far. Values
					// stay strings even where they are numeric.
					model.id = temp.getString("id");
					model.type = temp.getString("type");
					model.content = temp.getString("content");
					model.send_time = temp.getString("send_time");
					list.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
