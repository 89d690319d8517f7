/*
 * Schedules and cancels the one-shot reminder alarm that NoticeBroadcaseReciver turns into a
 * notification. openAlarm saves the chosen time as text and sets the alarm for the next occurrence
 * of that hour and minute. It then stores a showtip row of "1" through the given DBHelper.
 */
package cn.dt.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cn.dt.app.receiver.NoticeBroadcaseReciver;

import java.util.Calendar;

public class AlarmUtil {
	public static void openAlarm(Context context,String title,String content,int id,int hour,int min,DBHelper helper){
		// Both parts are zero-padded, so hour 9 and min 5 are saved as "09:05". saveParam needs
		// AppUtil.init to have run.
		AppUtil.saveParam("AlarmTakeTime",""+(hour<10?"0"+hour:hour)+":"+(min<10?"0"+min:min));
		Calendar calendar = Calendar.getInstance(); 
        // Uses today's date. If that time has already passed, the alarm is moved to tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, hour);   // 控制闹铃提醒的时间
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, at 14:30 a request for 09:00 fires at 09:00 tomorrow, while 18:00 fires
        // today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Intent intent = new Intent();
        intent.setClass(context,NoticeBroadcaseReciver.class);
        intent.putExtra("contentTitle", title);
        intent.putExtra("contentText", content);
        intent.putExtra("id", id);
        // FLAG_CANCEL_CURRENT cancels any pending intent with the same id, so the new title and
        // text take effect. Alarms with different ids stay scheduled side by side.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
        // RTC_WAKEUP fires at wall-clock time and wakes the device; the alarm fires once and does
        // not repeat.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        ContentValues values=new ContentValues();
        values.put("showtip", "1");
        helper.insert(values);
	}
	
	public static void closeAlarm(Context context){
		Intent i = new Intent(context, NoticeBroadcaseReciver.class);
		// Cancellation matches the receiver component and request code 0 and ignores extras, so it
		// targets the alarm opened with id 0.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0); 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		am.cancel(sender); 
	}
}
