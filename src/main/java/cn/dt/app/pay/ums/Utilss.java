package cn.dt.app.pay.ums;

import android.app.Activity;

/**
 * 全民付(银联)工具
 */
public class Utilss {
	// 启动全民付收银台(Initialize)的当前页面, 由各支付页面设置
	public static Activity activity;
}
