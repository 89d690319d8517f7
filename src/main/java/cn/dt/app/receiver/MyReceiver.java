package cn.dt.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.dt.app.MainActivity;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush自定义接收器: 自定义消息转发给MainActivity, 点开通知时打开MainActivity
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 自定义消息: 交给MainActivity.MessageReceiver处理
			Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.setPackage(context.getPackageName());
			msgIntent.putExtra(MainActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			if (!ExampleUtil.isEmpty(extras)) {
				msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
			}
			context.sendBroadcast(msgIntent);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// 点开通知: 打开MainActivity, 它从extras里读EXTRA_EXTRA
			Intent i = new Intent(context, MainActivity.class);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				i.putExtras(bundle);
			}
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}

	/** 清除通知栏里的推送通知 */
	public static void clearNotification(Context context) {
		JPushInterface.clearAllNotifications(context);
	}
}
