// Stand-in for the orhanobut "logger" library's Logger (not served by any registry):
// writes to android.util.Log under the tag given to init.
package com.orhanobut.logger;

import org.json.JSONArray;
import org.json.JSONObject;

import android.util.Log;

/** 简单日志：d/e 写到 Log，json 格式化后输出；任何线程可调用，从不抛异常。 */
public final class Logger {

	private static volatile String tag = "PRETTYLOGGER";

	private Logger() {
	}

	public static void init(String newTag) {
		if (newTag != null && newTag.length() > 0) {
			tag = newTag;
		}
	}

	public static void d(String message, Object... args) {
		Log.d(tag, format(message, args));
	}

	public static void e(String message, Object... args) {
		Log.e(tag, format(message, args));
	}

	public static void json(String json) {
		String s = json == null ? "" : json.trim();
		try {
			if (s.startsWith("{")) {
				Log.d(tag, new JSONObject(s).toString(2));
				return;
			}
			if (s.startsWith("[")) {
				Log.d(tag, new JSONArray(s).toString(2));
				return;
			}
		} catch (Exception e) {
			// 落到下面按无效 JSON 记录
		}
		Log.e(tag, "Invalid Json: " + s);
	}

	private static String format(String message, Object... args) {
		if (message == null) {
			return "null";
		}
		if (args == null || args.length == 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (Exception e) {
			return message;
		}
	}
}
