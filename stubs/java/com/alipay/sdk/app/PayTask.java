/*
 * Stand-in for the Alipay SDK's PayTask: there is no Alipay app or service, so pay() answers at once,
 * in Alipay's result format, with a status that is not 9000 (paid): by default 6001 (cancelled) with
 * memo "支付服务不可用". The main code never changes resultStatus; only code among the tests may set it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** 9000 = 支付成功, 8000 = 处理中, 4000 = 失败, 6001 = 用户取消, 6002 = 网络错误 */
	public static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String status = resultStatus;
		String memo = "9000".equals(status) ? "" : "支付服务不可用";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}
}
