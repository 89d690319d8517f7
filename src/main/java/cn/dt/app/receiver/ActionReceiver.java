/*
 * Receives the app's numbered broadcasts and passes each one to a Callback as an int code. The
 * constructor registers the receiver for every code ActionUtil defines. It uses the callback as
 * the Context when the callback is one, and otherwise AppUtil.ctx, which AppUtil.init must already
 * have set.
 */
package cn.dt.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dt.app.util.AppUtil;

/**
 * 监听应用内广播
 */
 
public class ActionReceiver extends BroadcastReceiver{
	
	ActionReceiver.Callback callback;
	
	public ActionReceiver(ActionReceiver.Callback callback){
		Context ctx;
		this.callback = callback;
		if(callback instanceof Context){
			ctx = (Context)callback;
		}else{
			ctx = AppUtil.ctx;
		}	
		ActionUtil.registerReceiver(ctx, this);
	}

	@Override
	public void onReceive(Context context, Intent it) {
		String actionStr= it.getAction(); //获取广播的action
		int action = -1 ;
		// The prefix is stripped and the rest parsed, so "cn.dt.app_ACTION101" gives 101. Other
		// actions pass -1, and a non-numeric suffix throws NumberFormatException.
		if( actionStr.startsWith(ActionUtil.ACTION_PREFIX)){
			String str = actionStr.substring(ActionUtil.ACTION_PREFIX.length());
			action = Integer.parseInt(str);
		}
		
		//回调
		callback.dispatchAtBk(context, it, action);
	}
	
	public interface Callback{
		/**
		 * 通过 intent中的参数以及Action code判断正在响应那个请求
		 * @param context
		 * @param it
		 * @param action
		 */
		public void dispatchAtBk(Context context, Intent it, int action);	
		public void dispatchAction(Context context, Intent it, int action);	
	}

}
