/*
 * Stand-in for the WeChat SDK's WXAPIFactory: there is no WeChat app, so the IWXAPI it makes cannot
 * register (false), reports support level 0 (below the pay level 0x22000001, so the app does not
 * offer WeChat pay), and sendReq sends nothing and answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
