/*
 * Stand-in for the UMS pay SDK's Utils: keeps the package name and the text result of the last UMS
 * pay screen (null = nothing to report). The Initialize stand-in only ever stores a non-success text.
 */
package com.lanvilio.umspay.util;

public class Utils {

	private static String packageName;
	private static String payResult;

	private Utils() {
	}

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static String getPayResult() {
		return payResult;
	}

	public static void setPayResult(String result) {
		payResult = result;
	}

	public static void initPayResult() {
		payResult = null;
	}
}
