/*
 * Turns the alarm broadcast scheduled by AlarmUtil.openAlarm into a status-bar notification that
 * opens MainActivity when tapped. It reads the title, text and id extras that openAlarm put on the
 * intent. It calls DBHelper.delete with "1" before posting. The notification is built through the
 * field-based Notification API.
 */
package cn.dt.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.util.DBHelper;

public class NoticeBroadcaseReciver extends BroadcastReceiver {
	private NotificationManager notificationManager;
	private Notification notification;
	@Override
	public void onReceive(Context context, Intent intent) {
		DBHelper helper=new DBHelper(context);
		helper.delete("1");
		
		notification=new Notification();
		notificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.icon=R.drawable.ic_launcher;
		notification.tickerText="三全鲜食取餐提醒";
		notification.flags=Notification.FLAG_AUTO_CANCEL;
		// Sound, vibration and lights all use the system defaults, and FLAG_AUTO_CANCEL removes
		// the notification once it is tapped.
		notification.defaults |= Notification.DEFAULT_SOUND;      //获取默认铃声
		notification.defaults |= Notification.DEFAULT_VIBRATE;       //让手机震动
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.when=System.currentTimeMillis();
		
		Context mContext=context.getApplicationContext();
		Intent intentRestart = new Intent(Intent.ACTION_MAIN);
        intentRestart.addCategory(Intent.CATEGORY_LAUNCHER);
        intentRestart.setClass(mContext, MainActivity.class);
        // ACTION_MAIN with the launcher category starts MainActivity the way the home screen
        // would. NEW_TASK is required because a receiver's context is not an Activity.
        intentRestart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The id extra, 0 when absent, is both the PendingIntent request code and the notification
        // id. A later alarm with the same id therefore replaces the notification already shown.
        PendingIntent contentIntent=PendingIntent.getActivity(mContext, intent.getIntExtra("id", 0), intentRestart, 0);
		notification.setLatestEventInfo(mContext, intent.getStringExtra("contentTitle"), intent.getStringExtra("contentText"), contentIntent);
		notificationManager.notify(intent.getIntExtra("id", 0), notification);
	}
}
