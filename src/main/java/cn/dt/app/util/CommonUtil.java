package cn.dt.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.dt.app.BuildConfig;
import cn.dt.app.application.SQApplication;

/**
 * 通用工具类
 */
public class CommonUtil {

	/** 服务器以分为单位的金额转成元，保留两位小数，如 "1250" → "12.50"；不合法时为 "0.00" */
	public static String formatNumber(String cents) {
		try {
			return new BigDecimal(cents.trim()).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (Exception e) {
			return "0.00";
		}
	}

	/** 给整段文字加上 style 的字体样式 */
	public static SpannableString formatString(Context ctx, String text, int style) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new TextAppearanceSpan(ctx, style), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/** 收起软键盘 */
	public static void setHideInputMethod(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static int dip2px(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 今天，与菜单日期 menu_date 同格式 yyyy-MM-dd */
	public static String getTodayFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/** 菜单日期的显示文字：[0,10) 日期，[10,15) " 星期X "，其后为当天主题 */
	public static String coverString2Date(String date, String theme) {
		return date.substring(0, 10) + " " + DateUtil.getChinaDayOfWeek(date) + " " + (theme == null ? "" : theme);
	}

	/** acc + price × count，两位小数 */
	public static String multiply(String acc, String price, int count) {
		return decimal(acc).add(decimal(price).multiply(new BigDecimal(count))).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	public static String add(String a, String b) {
		return decimal(a).add(decimal(b)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	public static String subtract(String a, String b) {
		return decimal(a).subtract(decimal(b)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	private static BigDecimal decimal(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/** 按天比较两个日期（yyyy-MM-dd 开头），返回 -1、0、1；无法解析时按字符串比较 */
	public static int commpareDate(String date1, String date2) {
		String d1 = date1 == null ? "" : date1.length() > 10 ? date1.substring(0, 10) : date1;
		String d2 = date2 == null ? "" : date2.length() > 10 ? date2.substring(0, 10) : date2;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			return Integer.signum(f.parse(d1).compareTo(f.parse(d2)));
		} catch (Exception e) {
			return Integer.signum(d1.compareTo(d2));
		}
	}

	public static boolean isToday(String date) {
		return commpareDate(date, getTodayFormat()) == 0;
	}

	/** is_today 等标志："yes"、"true"、"1" 为真 */
	public static boolean isBoolean(String value) {
		return value != null && ("yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value));
	}

	/** 请求参数 v：客户端版本名 */
	public static String getParamV() {
		return SQApplication.getInstacne() == null ? BuildConfig.VERSION_NAME : getVersionCode(SQApplication.getInstacne(), 0);
	}

	/** 设备标识：Wi-Fi 的 MAC 地址，取不到时用 ANDROID_ID */
	public static String getDeviceMacId(Context ctx) {
		String id = null;
		try {
			WifiInfo info = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			id = info == null ? null : info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtil.isEmpty(id) || "02:00:00:00:00:00".equals(id)) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	/** type 0 为版本名，其它为版本号 */
	public static String getVersionCode(Context ctx, int type) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return type == 0 ? info.versionName : String.valueOf(info.versionCode);
		} catch (Exception e) {
			return type == 0 ? BuildConfig.VERSION_NAME : String.valueOf(BuildConfig.VERSION_CODE);
		}
	}
}
