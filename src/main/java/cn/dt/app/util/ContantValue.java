/*
 * Holds app-wide boolean flags as public mutable statics that screens read and flip to share
 * state, such as first launch and logout status. No method guards them, so each value is whatever
 * the last writer set, and all go back to these initial values when the process restarts.
 */
package cn.dt.app.util;

public class ContantValue {
    /**
     * 是否首次启动
     */
    public static boolean isFirst = true;
    /**
     * 是否首次启动设置页面
     */
    public static boolean isFirstSettings = true;
    /**
     * 是否首次启动跳转登陆
     */
    public static boolean isConnection = false;
    /*
    是否是我的收藏
     */
    public static boolean isSC = false;
    /*
    是否是我的
     */
    public static boolean isMY = false;
    /*
   是否是推荐
    */
    public static boolean isTuiJian = false;
    //是否是第一次进入tab栏
    public static boolean isFFF = true;
    //是否是第一次进入immlist页面
    public static boolean isF = true;
    //是否是分享回调
    public static boolean isS = false;

    public static boolean isFirstL = false;

    public static boolean isResh = true;

    public static boolean isText = false;

    public static boolean isChecked = false;

    /*
   是否退出登录
     */
    public static boolean isTuiChu = true;


}
