/*
 * Turns a menu response into a list of MenuParser.MenuItemModel objects, one per entry of
 * data.menu, but only when the top-level code is 200. Each entry's fields are copied into a model,
 * and several prices go through CommonUtil.formatNumber. The channel prices fall back to the
 * APP_WX_PRICE value. Icon strings become IndexParser.IndexModel.IndexItemModel children that
 * point back at their menu item. A JSONException stops parsing, and the items built before it are
 * returned.
 */
package cn.dt.app.parser;

import cn.dt.app.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜谱列表解析类
 */
public class MenuParserL {

	public List<MenuParser.MenuItemModel> parserMeal(JSONObject jsonObject) {
		List<MenuParser.MenuItemModel> listMenuItem = new ArrayList<MenuParser.MenuItemModel>();
		try {
			int code = jsonObject.getInt("code");
			if (code == 200) {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				JSONArray listArray = dataObject.getJSONArray("menu");
				if (listArray == null || listArray.length() <= 0) {
					return listMenuItem;
				}
				int m = listArray.length();
				for (int i = 0; i < m; i++) {
					JSONObject object = listArray.getJSONObject(i);
					MenuParser.MenuItemModel itemModel = new MenuParser.MenuItemModel();
					itemModel.OFFER_PRICE = CommonUtil.formatNumber(object
							.getString("OFFER_PRICE"));
					itemModel.VALID_DATE = object.getString("VALID_DATE");
					itemModel.MDSE_ID = object.getString("MDSE_ID");
					itemModel.MDSE_NAME = object.getString("MDSE_NAME");
					itemModel.SURPLUS_SUM = object.getString("SURPLUS_SUM");
					itemModel.DAY_TITLE = object.getString("DAY_TITLE");
					itemModel.MDSE_NICKNAME = object.getString("MDSE_NICKNAME");
					itemModel.MDSE_STAPLEFOOD = object
							.getString("MDSE_STAPLEFOOD");
					itemModel.MDSE_SUBGRID = object.getString("MDSE_SUBGRID");
					itemModel.MDSE_SUBGRID_DETAIL = object.getString("MDSE_SUBGRID");
					itemModel.MDSE_SMALLGRID = object
							.getString("MDSE_SMALLGRID");
					// isNull is true for an absent key or a JSON null, so a missing APP_WX_PRICE
					// becomes the literal "0" without going through formatNumber.
					itemModel.PURCHASE_PRICE = object.isNull("APP_WX_PRICE") ? "0"
							: CommonUtil.formatNumber(object
									.getString("APP_WX_PRICE"));
					itemModel.APP_WX_PRICE = object.isNull("APP_WX_PRICE") ? "0"
							: CommonUtil.formatNumber(object
									.getString("APP_WX_PRICE"));
					// The fallback test compares the raw string, so only a missing or null value,
					// or exactly "0", reuses APP_WX_PRICE. For example, APP_WX_PRICE "12" with
					// APP_ZFB_PRICE "0" gives formatNumber("12"), while "0.00" is formatted as it
					// stands. This line must run after APP_WX_PRICE is set.
					itemModel.APP_ZFB_PRICE = (object.isNull("APP_ZFB_PRICE") || "0"
							.equals(object.getString("APP_ZFB_PRICE"))) ? itemModel.APP_WX_PRICE
							: CommonUtil.formatNumber(object
									.getString("APP_ZFB_PRICE"));
					itemModel.APP_YL_PRICE = (object.isNull("APP_YL_PRICE") || "0"
							.equals(object.getString("APP_YL_PRICE"))) ? itemModel.APP_WX_PRICE
							: CommonUtil.formatNumber(object
									.getString("APP_YL_PRICE"));
					itemModel.YE_PRICE = (object.isNull("YE_PRICE") || "0"
							.equals(object.getString("YE_PRICE"))) ? itemModel.APP_WX_PRICE
							: CommonUtil.formatNumber(object
									.getString("YE_PRICE"));
					itemModel.DISCOUNT_NAME = object.getString("DISCOUNT_NAME");
					// The praise fields are read only when present; otherwise they keep whatever
					// MenuItemModel starts them at.
					if (object.has("HAS_PRAISED_NUMS")) {
						itemModel.HAS_PRAISED_NUMS = object.getInt("HAS_PRAISED_NUMS");
					}
					
					if (object.has("PRAISE_NUM")) {
						itemModel.PRAISE_NUM = object.getString("PRAISE_NUM");
					}
					
					// getJSONArray throws when ICONS is absent, which ends the whole parse through
					// the catch below and drops this entry and all later ones.
					JSONArray iconsArr = object.getJSONArray("ICONS");
					if (iconsArr != null) {
						itemModel.ICONS = new ArrayList<IndexParser.IndexModel.IndexItemModel>();
						for (int j = 0; j < iconsArr.length(); j++) {
							IndexParser.IndexModel.IndexItemModel model = new IndexParser.IndexModel.IndexItemModel();
							model.setPic(iconsArr.getString(j));
							// Each icon model holds a reference to the menu item it belongs to.
							model.setMenuModel(itemModel);
				            itemModel.ICONS.add(model);
						}
					}
					listMenuItem.add(itemModel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listMenuItem;
	}
}
