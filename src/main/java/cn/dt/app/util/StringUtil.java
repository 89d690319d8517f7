package cn.dt.app.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** null、空串、空白和 "null" 都算空 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0 || "null".equals(s.trim());
	}

	/** 11位手机号码 */
	public static boolean isMobile(String s) {
		return !isEmpty(s) && MOBILE.matcher(s.trim()).matches();
	}
}
