/*
 * Defines the app's internal broadcast codes and turns each into an action string by appending the
 * number to ACTION_PREFIX. registerReceiver subscribes a receiver to every code from ACTION_BASE
 * up to ACTION_MAX. sendBroadcast sends one code through AppUtil.ctx, and the tag helpers mark and
 * test startup intents with boolean extras.
 */
package cn.dt.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dt.app.util.AppUtil;

public class ActionUtil {

	public static final String ACTION_PREFIX = "cn.dt.app_ACTION";
	
	public static final int ACTION_BASE = 100;
	
	public static final int ACTION_RESET_ZERO = ACTION_BASE +0;
	
	public static final int ACTION_FMVM_SEARCH_AND_VM_SETTING_BACK = ACTION_BASE + 1;

	public static final int ACTION_FMVM_ALL_BACK = ACTION_BASE + 2;

	
	/**
	 * This is the exclusive upper bound, 103, so codes 100 to 102 are registered. A new code has
	 * to stay below ACTION_MAX, or registered receivers never hear it.
	 */
	public static final int ACTION_MAX = ACTION_FMVM_ALL_BACK + 1;

	
	public static final String IS_AUTO_STARTUP_TAG = "isAutoStartup";
	
	public static final String IS_PLUGIN_STARTUP_TAG = "isPluginStartup";

	/**
	 * 生成intent
	 * @param action
	 * @return
	 */
	public static Intent getActionIntent(int action){
		return new Intent(getAction(action));
	}
	
	/**
	 * 获取action的api字符串
	 * @param action
	 * @return
	 */
	public static String getAction(int action){
		// No separator is added, so code 101 becomes "cn.dt.app_ACTION101".
		return ACTION_PREFIX+ action;
	}
	
	/**
	 * 注册广播事件
	 * @param ctx
	 * @param receiver
	 */
	public static void registerReceiver(Context ctx, BroadcastReceiver receiver){
		IntentFilter filter = new IntentFilter();
		for(int i = ACTION_BASE; i< ACTION_MAX; i++){
			filter.addAction(getAction(i));
		}
		ctx.registerReceiver(receiver, filter);
	}
	
	/**
	 * 发送广播
	 * @param action
	 */
	public static void sendBroadcast(int action)
	{
		Intent it = getActionIntent(action);
		// AppUtil.ctx is used directly, so AppUtil.init must have run first.
		AppUtil.ctx.sendBroadcast(it);
	}
	
	/**
	 * 给intent 加入自启动的标识
	 * @param intent
	 */
	public static void addAutoStartupTag(Intent intent){
		intent.putExtra(IS_AUTO_STARTUP_TAG, Boolean.TRUE);
	}
	
	/**
	 * 判断intent 是否是自启动的请求
	 * @param intent
	 * @return
	 */
	public static boolean isAutoStartup(Intent intent){
		// An intent without the extra reads as false, and so does isPluginStartup.
		return intent.getBooleanExtra(IS_AUTO_STARTUP_TAG, Boolean.FALSE);
	}
	/**
	 * 给intent 加入插件模块自启动的标识
	 * @param intent
	 */
	public static void addPluginStartupTag(Intent intent){
		intent.putExtra(IS_PLUGIN_STARTUP_TAG, Boolean.TRUE);
	}
	
	/**
	 * 判断intent 是否是插件模块自启动的请求
	 * @param intent
	 * @return
	 */
	public static boolean isPluginStartup(Intent intent){
		return intent.getBooleanExtra(IS_PLUGIN_STARTUP_TAG, Boolean.FALSE);
	}
	
	

}
