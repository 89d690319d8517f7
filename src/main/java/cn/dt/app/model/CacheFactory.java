/*
 * Keeps one string payload per cache type in a FinalDb table of CacheData rows, keyed by the
 * integer constants below.
 */
package cn.dt.app.model;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * @Description: 缓存工厂
 */

public class CacheFactory {
	public static final int CACHE_TYPE_CITY = 1;// 城市列表缓存
	public static final int CACHE_TYPE_TASTE = 2;// 口味列表缓存
	public static final int CACHE_TYPE_VM = 3;// 自己VM的微店列表
	public static final int CACHE_TYPE_TAB01 = 4;//首页获取不改变的信息

	public static final int CACHE_LOGIN_UID = 5;//用户登录主键
	public static final int CACHE_LOGIN_PW = 6;//用户登录密码

	public static void saveCache(FinalDb fb, String t, int type) {
		// Deleting this type's rows first leaves one row after the save, so getCache's first match
		// is the latest value.
		fb.deleteByWhere(CacheData.class, "cachetype=" + type);
		CacheData cacheData = new CacheData();
		cacheData.setCachetype(type);
		cacheData.setCacheData(t);
		fb.save(cacheData);
	}

	public static CacheData getCache(FinalDb fb, int type) {
		List<CacheData> list = fb.findAllByWhere(CacheData.class, "cachetype="
				+ type);
		return (list.size() > 0) ? list.get(0) : null;
	}
}
