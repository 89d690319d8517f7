/*
 * Builds the common request parameters and signatures the app sends to its server, plus small
 * helpers for image paths and connectivity. Each request builder stamps the current Unix time in
 * seconds, the client tag and the version from CommonUtil.getParamV(), then adds a user id and a
 * sign depending on the variant. getSign derives a sign from the timestamp alone. getSignNo hashes
 * sorted strings wrapped in the stored login password hash read through AppUtil. The address,
 * image path and page size fields are public, mutable statics shared with the rest of the app.
 */
package cn.dt.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.Arrays;

/**
 * 共用的工具类
 *
 */
public class BaseUtil {

    /**
     * 分享访问路径
     */
    public static String titleUrl = "http://app.mall.example/download/index/3";

    /**
     * 基地址
     */
    public static String BASE_PATH = "http://api.mall.example/";

    /**
     * 微信分享基地址
     */
    public static String TRACKING_PATH = "http://app.mall.example/interface/";

    /**
     * 基地址
     */
    public static String DT_PATH = "http://app.mall.example/";

    /**
     * 社交分享图片
     */
    public static String SHARE_PATH = "http://app.mall.example/Content/Images/share.jpg";

    /**
     * 用于跳转的路径
     */
    public static String RETURN_URL = "http://h5.mall.example/api/withdraw2.html";


    /**
     * 每页请求商品的条数
     */
    public static int pageSize = 20;

    /**
     * 系统未加密部分生成签名的方法
     *
     * @param ts
     * @return
     */
    public static String getSign(long ts) {
        /**
         * 生成签名规则
         1．	签名=md5( md5( (当前Unix时间戳+最后2位) / 最后3位 ))，最后3位为0时取0
         2．  Unix时间戳不参与加密，直接传递过
         */
        String tss = ts + "";
        // Worked example: ts = 12345 gives cc = 45 and cc1 = 345, so oot = (12345 + 45) / 345 =
        // 12390 / 345 = 35 by integer division, and the sign is md5(md5("35")). ts needs at least
        // three digits, or substring throws.
        long cc = Long.parseLong(tss.substring(tss.length() - 2, tss.length()));//取后面两位数
        long cc1 = Long.parseLong(tss.substring(tss.length() - 3, tss.length()));//取后面三位数
        long oot = 0;
        // When the last three digits are 000, as with ts = 12000, the division is skipped and oot
        // stays 0, so the sign becomes md5(md5("0")).
        if (cc1 != 0) {
            oot = (ts + cc) / cc1;
        }
        return MD5.md5(MD5.md5("" + oot));
    }

    /**
     * 元部分加密的签名
     *
     * @param s
     * @return
     */
    public static String getSignNo(String[] s) {

        // Falls back to a double MD5 of a fixed default when no LoginPW is stored, so a sign is
        // still produced before login.
        String LoginPW = AppUtil.getParam("LoginPW", MD5.md5(MD5.md5("123456")));//获取登陆密码

        // 签名=大写(md5(密码 + 排序后拼接的参数 + 密码))
        Arrays.sort(s);
        // Arrays.sort above reorders the caller's array in place. The sorted strings are joined
        // with no separator, so {"ts123", "clientandroid"} becomes "clientandroidts123".
        StringBuilder sb = new StringBuilder();
        if (null != s && s.length > 0) {
            for (String key : s) {
                sb.append(key);
            }
        }

        // The same password value sits on both sides of the joined strings before hashing, and the
        // hex digest is uppercased.
        return MD5.md5(LoginPW + sb.toString() + LoginPW).toUpperCase();
    }

    /**
     * 生成基本的参数带签名
     *
     * @return
     */
    public static RequestParams getBaseRequestParams(Context context) {
        RequestParams params = new RequestParams();

        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        // The same ts goes into both the timestamp field and getSign, so the two always match.
        params.put("timestamp", ts);
        String v = CommonUtil.getParamV();
        params.put("v", v);
        params.put("client", "android");
        params.put("sign", getSign(ts));
        return params;
    }

    /**
     * 元部分加密的信息
     *
     * @param context
     * @return
     */
    public static RequestParams getBaseRequestParamsL(Context context) {
        RequestParams params = new RequestParams();

        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        params.put("timestamp", ts);
        // Uses an empty string when no LoginUID is stored, unlike the other builders, which
        // default to "0".
        String uLoginUID = AppUtil.getParam("LoginUID", "");
        Log.e("ll", "uLoginUID:" + uLoginUID);
        params.put("u", uLoginUID);
        String v = CommonUtil.getParamV();
        params.put("v", v);
        params.put("client", "android");

        // Only the client pair is signed here, so this sign depends on the stored password but not
        // on the timestamp or the user id.
        String[] ss = {"client" + "android"};

        params.put("sign", getSignNo(ss));
        return params;
    }

    /**
     * 生成基本参数带u，以及签名
     *
     * @param context
     * @return
     */
    public static RequestParams getBaseRequestVmParams(Context context) {
        RequestParams params = new RequestParams();

        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        params.put("timestamp", ts);
        //登陆的id
        String u = AppUtil.getParam("LoginUID", "0");
        params.put("u", u);
        String v = CommonUtil.getParamV();
        params.put("v", v);
        params.put("client", "android");
        params.put("sign", getSign(ts));
        return params;
    }

    /**
     * 在地址后拼接uid、client、v、签名和时间戳
     *
     * @param context
     * @return
     */
    public static String getFindAddTsAgin(Context context, String url) {
        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        // Each signed string is a name followed by its value with no separator. The same ts value
        // is appended below as ts=.
        String[] s = {"ts" + ts, "client" + "android"};
        // Appends with "?", so url must not already carry a query string. The user id goes out
        // here as uid rather than u.
        url += "?uid=" + AppUtil.getParam("LoginUID", "0") + "&client=android" + "&v=" + CommonUtil.getParamV() + "&sign=" + getSignNo(s) + "&ts=" + ts;
        return url;
    }

    /**
     * 生成基本的参数不带签名
     *
     * @return
     */
    public static RequestParams getBaseRequestParamsNoSign(Context context) {
        RequestParams params = new RequestParams();

        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        params.put("timestamp", ts);
        //登陆的id
        String u = AppUtil.getParam("LoginUID", "0");
        // u is only added for a logged-in user, and this builder adds no sign in either case.
        if (AppUtil.isLogin()) {

            params.put("u", u);
        }
        String v = CommonUtil.getParamV();
        params.put("v", v);
        params.put("client", "android");
        return params;
    }

    /**
     * @param context
     * @return
     */
    public static RequestParams getBaseRequestParamsNoSignS(Context context) {
        // Builds exactly the same fields as getBaseRequestParamsNoSign: timestamp, v and client,
        // plus u only when logged in.
        RequestParams params = new RequestParams();

        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        params.put("timestamp", ts);
        //登陆的id
        String u = AppUtil.getParam("LoginUID", "0");
        if (AppUtil.isLogin()) {

            params.put("u", u);
        }
        String v = CommonUtil.getParamV();
        params.put("v", v);
        params.put("client", "android");
        return params;
    }

    /**
     * @param context
     * @return
     */
    public static RequestParams getBaseRequestParamsNoLogin(Context context) {
        // Same fields and login rule as getBaseRequestParamsNoSign.
        RequestParams params = new RequestParams();

        //当前时间戳
        long ts = System.currentTimeMillis() / 1000;
        params.put("timestamp", ts);
        //登陆的id
        String u = AppUtil.getParam("LoginUID", "0");
        if (AppUtil.isLogin()) {

            params.put("u", u);
        }
        String v = CommonUtil.getParamV();
        params.put("v", v);
        params.put("client", "android");
        return params;
    }

//压缩图片的方法
    public static String replaceIconPath(String old, String rStr) {
        // Stays empty when the bounds are invalid, for example a '.' before the first '_'. In that
        // case substring throws, the catch prints the exception and "" is returned.
        String ims = "";
        try {
            // Replaces the text between the first '_' and the last '.' with rStr. For example,
            // "img_100-100.jpg" with "140-140_general_order3" gives
            // "img_140-140_general_order3.jpg". With no '_', indexOf is -1 and everything before
            // the last '.' is replaced.
            int indexOf = old.indexOf("_");//截取第一个“_”
            int i = old.lastIndexOf(".");//截取.jpg
            String substring = old.substring(indexOf + 1, i);

            // String.replace swaps every occurrence of that segment, not only the one between the
            // two markers.
            old = old.replace(substring, rStr);
            ims = old;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ims;
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns true as soon as any network reports CONNECTED. It returns false when the
            // service is unavailable, the array is empty or none is connected.
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
