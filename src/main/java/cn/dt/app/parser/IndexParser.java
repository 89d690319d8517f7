/*
 * Builds the home-screen model from a code-200 response: a head list of title, picture and link
 * entries, and a body list whose entries take one of two shapes chosen by their flag. The result
 * is a list holding at most one IndexModel, added only when either array has entries, so callers
 * treat an empty list as no data. IndexItemModel is shared with MenuParser, which uses it to wrap
 * menu icon pictures and link them back to their menu item.
 */
package cn.dt.app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: IndexParser
 * @Description: 解析首页数据
 */
public class IndexParser {

	/**
	 * Either list stays null when its JSON array is empty.
	 */
	public static class IndexModel implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<IndexItemModel> headList;
		private List<IndexItemModel> bodyList;

		public List<IndexItemModel> getHeadList() {
			return headList;
		}

		public void setHeadList(List<IndexItemModel> headList) {
			this.headList = headList;
		}

		public List<IndexItemModel> getBodyList() {
			return bodyList;
		}

		public void setBodyList(List<IndexItemModel> bodyList) {
			this.bodyList = bodyList;
		}

		@Override
		public String toString() {
			return "IndexModel [headList=" + headList + ", bodyList="
					+ bodyList + "]";
		}

		/**
		 * The fields that get filled depend on the source: head entries set title, pic and url;
		 * body entries set flag plus either the picture fields or the dish fields; menu icons set
		 * only pic and menuModel.
		 */
		public static class IndexItemModel implements Serializable {
			private static final long serialVersionUID = 1L;
			private String pic;//首页图片地址
			private String title;//首页菜单的名字
			private String flag;//首页图标状态0(图片地址连接到) 1（图片连接到内部）
			private String url;
			private String mdse_id;//首页跳转的那个菜单的ID
			private String mdse_url;
			private String inner_code;//内码
			private String node_name;//所属店铺
			private String node_address;//所在店铺地址

			/**
			 * Back-reference to the menu item that owns this icon; in this code it is set only by
			 * MenuParser.
			 */
			private MenuParser.MenuItemModel menuModel;

			public MenuParser.MenuItemModel getMenuModel() {
				return menuModel;
			}

			public void setMenuModel(MenuParser.MenuItemModel menuModel) {
				this.menuModel = menuModel;
			}

			public String getPic() {
				return pic;
			}

			public void setPic(String pic) {
				this.pic = pic;
			}

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public String getMdse_url() {
				return mdse_url;
			}

			public void setMdse_url(String mdse_url) {
				this.mdse_url = mdse_url;
			}

			public String getTitle() {
				return title;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public String getFlag() {
				return flag;
			}

			public void setFlag(String flag) {
				this.flag = flag;
			}

			public String getMdse_id() {
				return mdse_id;
			}

			public void setMdse_id(String mdse_id) {
				this.mdse_id = mdse_id;
			}

			public String getInner_code() {
				return inner_code;
			}

			public void setInner_code(String inner_code) {
				this.inner_code = inner_code;
			}

			public String getNode_name() {
				return node_name;
			}

			public void setNode_name(String node_name) {
				this.node_name = node_name;
			}

			public String getNode_address() {
				return node_address;
			}

			public void setNode_address(String node_address) {
				this.node_address = node_address;
			}

			@Override
			public String toString() {
				return "IndexItemModel [pic=" + pic + ", title=" + title
						+ ", flag=" + flag + ", url=" + url + ", mdse_id="
						+ mdse_id + ", mdse_url=" + mdse_url + ", inner_code="
						+ inner_code + ", node_name=" + node_name
						+ ", node_address=" + node_address + ", menuModel="
						+ menuModel + "]";
			}
		}
	}

	/**
	 * Returns a List<IndexModel> typed as Object, so callers must cast.
	 */
	public Object parser(JSONObject j) {
		List<IndexModel> list = new ArrayList<IndexModel>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject ja = j.getJSONObject("data");
				if (ja != null) {
					IndexModel model = new IndexModel();

					// The data object must hold both head and body arrays; a missing key throws
					// and the method returns an empty list, even if head entries were already
					// parsed, because the model is added only at the end.
					JSONArray headArray = ja.getJSONArray("head");
					if (headArray != null && headArray.length() > 0) {
						List<IndexModel.IndexItemModel> headList = new ArrayList<IndexModel.IndexItemModel>();
						for (int h = 0; h < headArray.length(); h++) {
							IndexModel.IndexItemModel headModel = new IndexModel.IndexItemModel();
							headModel.setTitle(headArray.getJSONObject(h)
									.getString("title"));
							headModel.setPic(headArray.getJSONObject(h)
									.getString("pic"));
							headModel.setUrl(headArray.getJSONObject(h)
									.getString("url"));
							headList.add(headModel);
						}
						model.setHeadList(headList);
					}

					JSONArray bodyArray = ja.getJSONArray("body");
					if (bodyArray != null && bodyArray.length() > 0) {
						List<IndexModel.IndexItemModel> bodyList = new ArrayList<IndexModel.IndexItemModel>();
						for (int b = 0; b < bodyArray.length(); b++) {
							IndexModel.IndexItemModel bodyModel = new IndexModel.IndexItemModel();
							//======请注意这里，因为两种不同的图标状态在一个列表中
							//所以这里使用单类
							String flag = bodyArray.getJSONObject(b)
									.getString("flag");
							// Flag "0" means a picture entry with pic and url; any other value,
							// including one that is neither 0 nor 1, is read as a dish entry with
							// mdse_url, mdse_id, inner_code and the shop name and address, leaving
							// pic and url null.
							if ("0".equals(flag)) {
								bodyModel.setFlag(bodyArray.getJSONObject(b)
										.getString("flag"));
								bodyModel.setTitle(bodyArray.getJSONObject(b)
										.getString("title"));
								bodyModel.setPic(bodyArray.getJSONObject(b)
										.getString("pic"));
								bodyModel.setUrl(bodyArray.getJSONObject(b)
										.getString("url"));
							} else {
								bodyModel.setFlag(bodyArray.getJSONObject(b)
										.getString("flag"));
								bodyModel.setTitle(bodyArray.getJSONObject(b)
										.getString("title"));
								bodyModel
										.setMdse_url(bodyArray.getJSONObject(b)
												.getString("mdse_url"));
								bodyModel.setMdse_id(bodyArray.getJSONObject(b)
										.getString("mdse_id"));
								bodyModel.setInner_code(bodyArray
										.getJSONObject(b)
										.getString("inner_code"));
								bodyModel.setNode_name(bodyArray
										.getJSONObject(b).getString("node_name"));
								bodyModel.setNode_address(bodyArray
										.getJSONObject(b).getString(
												"node_address"));
							}
							bodyList.add(bodyModel);
						}
						model.setBodyList(bodyList);
					}

					// Example: a head with two entries and an empty body still yields one model,
					// with bodyList left null.
					if ((headArray != null && headArray.length() > 0)
							|| (bodyArray != null && bodyArray.length() > 0)) {
						list.add(model);
					}
				}
			}
		} catch (JSONException e) {
			// A missing field in any entry lands here, and in that case nothing is added to the
			// list.
			e.printStackTrace();
		}
		return list;
	}
}
