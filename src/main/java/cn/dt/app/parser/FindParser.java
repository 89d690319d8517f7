/*
 * Turns an activity-list response into FindModel entries and records whether the server reports a
 * next page.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: FindParser
 * @Description: 解析发现(活动)列表
 */
public class FindParser {

	public static class FindModel implements Serializable {
		private static final long serialVersionUID = 1L;
		private String title;//标题
		private String url;//详情地址
		private String img_url;//列表图片

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getImg_url() {
			return img_url;
		}
	}

	/**
	 * Kept between calls and updated only by a response with code 200, so a failed response leaves
	 * the previous value.
	 */
	public String hasNextPage = "yes";//判断是否有下一页

	/** code不是200时返回空列表, 解析出错时返回已解析的部分 */
	public List<FindModel> parser(JSONObject j) {
		List<FindModel> list = new ArrayList<FindModel>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject page = j.getJSONObject("page");
				// A page object without hasNextPage throws before datas is read, so an empty list
				// comes back.
				hasNextPage = page.getString("hasNextPage");
				JSONArray ja = j.getJSONArray("datas");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = ja.getJSONObject(i);
					FindModel model = new FindModel();
					// org.json getString throws when a key is missing. That ends the loop, and the
					// entries added before it are returned.
					model.title = temp.getString("title");
					model.url = temp.getString("url");
					model.img_url = temp.getString("img_url");
					list.add(model);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
