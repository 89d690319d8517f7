/*
 * Stand-in for the UMS pay SDK's pay screen: there is no UMS service, so it records "支付取消" as the
 * pay result, returns RESULT_CANCELED and finishes at once (never "paid").
 */
package com.lanvilio.umspay.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanvilio.umspay.util.Utils;

public class Initialize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setPayResult("支付取消");
		setResult(RESULT_CANCELED);
		finish();
	}
}
