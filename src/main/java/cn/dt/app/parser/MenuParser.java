/*
 * Parses a code-200 menu response whose data.menus is an array of arrays of menu item objects.
 * parser keeps that nesting and returns a list of lists with a smaller field set. parserMeal
 * flattens all inner arrays into one list and also reads titles, grid and staple fields, and
 * per-payment prices with fallbacks. In both methods, each item's ICONS strings become
 * IndexItemModel entries that point back to the item. Neither method builds MenuListModel.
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
 * @ClassName: MenuParser
 * @Description: 解析菜单列表
 */
public class MenuParser {

	/**
	 * Pairs a menu item list with a MyVmModel; callers fill it through the setters.
	 */
	public static class MenuListModel implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<MenuItemModel> menuItemList;
		private MyVmParser.MyVmModel myVmModel;
		public MyVmParser.MyVmModel getMyVmModel() {
			return myVmModel;
		}
		public void setMyVmModel(MyVmParser.MyVmModel myVmModel) {
			this.myVmModel = myVmModel;
		}
		public List<MenuItemModel> getMenuItemList() {
			return menuItemList;
		}
		public void setMenuItemList(List<MenuItemModel> menuItemList) {
			this.menuItemList = menuItemList;
		}

	}

	public static class MenuItemModel implements Serializable {
		private static final long serialVersionUID = 1L;

		public static final int ITEM = 0;
		public static final int SECTION = 1;

		public String OFFER_PRICE;//优惠价格
		public String VALID_DATE;//菜单的日期
		public String MDSE_ID;//菜单的ID
		public String MDSE_NAME;//菜单名
		public String SURPLUS_SUM;//剩余数量
		public String PURCHASE_PRICE;//售价（取微信价格）
		public String YE_PRICE;//预售价格
		public String DAY_TITLE;//日期标题
		public String DISCOUNT_NAME;//折扣的表述
		public int HAS_PRAISED_NUMS;//是否点赞
		public String PRAISE_NUM;//菜单点赞
		public String MDSE_NICKNAME;//昵称
		public String MDSE_SUBGRID;//36宫格
		public String MDSE_SMALLGRID;//九宫格
		public String MDSE_STAPLEFOOD;//主食
		public String APP_WX_PRICE;//微信价格
		public String APP_ZFB_PRICE;//支付宝价格
		public String APP_YL_PRICE;//银联价格
		public String MDSE_SUBGRID_DETAIL;

		/**
		 * Starts at 0 for each parsed item, and neither parser method changes it.
		 */
		public int currSelNum = 0;//选择了多少

		/**
		 * Each entry carries one picture string in pic and a menuModel that points back to this
		 * item.
		 */
		public List<IndexParser.IndexModel.IndexItemModel> ICONS;//获取属于菜单的标签


	}

	/**
	 * Returns a List<List<MenuItemModel>> typed as Object, with the outer order following
	 * data.menus.
	 */
	public Object parser(JSONObject j) {
		List<List<MenuItemModel>> list = new ArrayList<List<MenuItemModel>>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject data = j.getJSONObject("data");
				JSONArray ja = data.getJSONArray("menus");
				if (ja != null && ja.length() > 0) {
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						JSONArray tempja = ja.getJSONArray(i);
						List<MenuItemModel> listItem = new ArrayList<MenuItemModel>();
						int len1 = tempja.length();
						for (int k = 0; k < len1; k++) {
							JSONObject temp = tempja.getJSONObject(k);
							MenuItemModel model = new MenuItemModel();
							model.OFFER_PRICE = CommonUtil.formatNumber(temp
									.getString("OFFER_PRICE"));
							model.VALID_DATE = temp.getString("VALID_DATE");
							model.MDSE_ID = temp.getString("MDSE_ID");
							model.MDSE_NAME = temp.getString("MDSE_NAME");
							model.SURPLUS_SUM = temp.getString("SURPLUS_SUM");
							// PURCHASE_PRICE comes from APP_WX_PRICE, the same source parserMeal
							// uses.
							model.PURCHASE_PRICE = CommonUtil.formatNumber(temp
									.getString("APP_WX_PRICE"));
							model.DISCOUNT_NAME = temp
									.getString("DISCOUNT_NAME");
							// Here HAS_PRAISED_NUMS and PRAISE_NUM are required, and a missing one
							// throws; in parserMeal both are optional.
							model.HAS_PRAISED_NUMS = temp.getInt("HAS_PRAISED_NUMS");
							model.PRAISE_NUM = temp.getString("PRAISE_NUM");
							//ICONS是标签属于菜单的一个
							JSONArray iconsArr = temp.getJSONArray("ICONS");
							if (iconsArr != null) {
								model.ICONS = new ArrayList<IndexParser.IndexModel.IndexItemModel>();
								for (int v = 0; v < iconsArr.length(); v++) {
									IndexParser.IndexModel.IndexItemModel indexItemModel = new IndexParser.IndexModel.IndexItemModel();
									indexItemModel
											.setPic(iconsArr.getString(v));
									indexItemModel.setMenuModel(model);
									model.ICONS.add(indexItemModel);
								}
							}
							listItem.add(model);
						}
						// A group is added only after all its items parse, so a failure mid-group
						// drops that whole group but keeps the earlier ones.
						list.add(listItem);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the same source as parser but flattened: items from every inner array go into one list
	 * in order, each added as soon as it parses.
	 */
	public List<MenuItemModel> parserMeal(JSONObject j) {
		List<MenuItemModel> list = new ArrayList<MenuItemModel>();
		try {
			if (j.getInt("code") == 200) {
				JSONObject data = j.getJSONObject("data");
				JSONArray ja = data.getJSONArray("menus");
				if (ja != null && ja.length() > 0) {
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						JSONArray tempja = ja.getJSONArray(i);
						int len1 = tempja.length();
						for (int k = 0; k < len1; k++) {
							JSONObject temp = tempja.getJSONObject(k);
							MenuItemModel model = new MenuItemModel();
							model.OFFER_PRICE = CommonUtil.formatNumber(temp.getString("OFFER_PRICE"));
							model.VALID_DATE = temp.getString("VALID_DATE");
							model.MDSE_ID = temp.getString("MDSE_ID");
							model.MDSE_NAME = temp.getString("MDSE_NAME");
							model.SURPLUS_SUM = temp.getString("SURPLUS_SUM");
							model.DAY_TITLE = temp.getString("DAY_TITLE");
							model.MDSE_NICKNAME = temp.getString("MDSE_NICKNAME");
							model.MDSE_STAPLEFOOD = temp.getString("MDSE_STAPLEFOOD");
							model.MDSE_SUBGRID = temp.getString("MDSE_SUBGRID");
							// MDSE_SUBGRID_DETAIL is read from the MDSE_SUBGRID key, so both
							// fields start with the same value.
							model.MDSE_SUBGRID_DETAIL = temp.getString("MDSE_SUBGRID");
							model.MDSE_SMALLGRID = temp.getString("MDSE_SMALLGRID");
							// A JSON null APP_WX_PRICE becomes "0" for both PURCHASE_PRICE and
							// APP_WX_PRICE.
							model.PURCHASE_PRICE = temp.isNull("APP_WX_PRICE") ? "0" : CommonUtil.formatNumber(temp.getString("APP_WX_PRICE"));
							model.DISCOUNT_NAME = temp.getString("DISCOUNT_NAME");
							model.APP_WX_PRICE = temp.isNull("APP_WX_PRICE") ? "0" : CommonUtil.formatNumber(temp.getString("APP_WX_PRICE"));
							// The ZFB, YL and YE prices fall back to APP_WX_PRICE when they are
							// null or exactly "0". For example, a WX price of "12" with
							// APP_ZFB_PRICE "0" gives the formatted WX value, while "0.00" does
							// not equal "0" and is formatted as given.
							model.APP_ZFB_PRICE = (temp.isNull("APP_ZFB_PRICE") || "0".equals(temp.getString("APP_ZFB_PRICE"))) ? model.APP_WX_PRICE : CommonUtil.formatNumber(temp.getString("APP_ZFB_PRICE"));
							model.APP_YL_PRICE = (temp.isNull("APP_YL_PRICE") || "0".equals(temp.getString("APP_YL_PRICE"))) ? model.APP_WX_PRICE : CommonUtil.formatNumber(temp.getString("APP_YL_PRICE"));
							model.YE_PRICE = (temp.isNull("YE_PRICE") || "0".equals(temp.getString("YE_PRICE"))) ? model.APP_WX_PRICE : CommonUtil.formatNumber(temp.getString("YE_PRICE"));
							// When these keys are absent, HAS_PRAISED_NUMS stays 0 and PRAISE_NUM
							// stays null.
							if (temp.has("HAS_PRAISED_NUMS")) {
								model.HAS_PRAISED_NUMS = temp.getInt("HAS_PRAISED_NUMS");
							}
							if (temp.has("PRAISE_NUM")) {
								model.PRAISE_NUM = temp.getString("PRAISE_NUM");
							}
							//ICONS是标签属于菜单的一个
							JSONArray iconsArr = temp.getJSONArray("ICONS");
							if (iconsArr != null) {
								model.ICONS = new ArrayList<IndexParser.IndexModel.IndexItemModel>();
								for (int v = 0; v < iconsArr.length(); v++) {
									IndexParser.IndexModel.IndexItemModel indexItemModel = new IndexParser.IndexModel.IndexItemModel();
									indexItemModel.setPic(iconsArr.getString(v));
									indexItemModel.setMenuModel(model);
									model.ICONS.add(indexItemModel);
								}
							}
							list.add(model);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
