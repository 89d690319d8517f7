package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MyUsParser
 * @Description: 解析鲜食币消费明细列表
 */
public class MyUsParser {

	public static class MyUsModel implements Serializable {
		private static final long serialVersionUID = 1L;
		private String flag_desc;//类型说明, 如充值、消费
		private String money;//金额(分)
		private String created;//时间

		public String getFlag_desc() {
			return flag_desc;
		}

		public String getMoney() {
			return money;
		}

		public String getCreated() {
			return created;
		}
	}

	public String hasNextPage = "yes";//判断是否有下一页

	/** code不是200时返回空列表, 解析出错时返回已解析的部分 */
	public List<MyUsModel> parser(JSONObject j) {
		List<MyUsModel> list = new ArrayList<MyUsModel>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject page = j.getJSONObject("page");
				hasNextPage = page.getString("hasNextPage");
				JSONArray ja = j.getJSONArray("datas");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = ja.getJSONObject(i);
					MyUsModel model = new MyUsModel();
					model.flag_desc = temp.getString("flag_desc");
					model.money = temp.getString("money");
					model.created = temp.getString("created");
					list.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
