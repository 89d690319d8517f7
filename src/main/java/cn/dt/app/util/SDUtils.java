/*
 * Reports whether external storage is mounted; any state other than MEDIA_MOUNTED returns false.
 */
package cn.dt.app.util;

import android.os.Environment;

public class SDUtils {

    public static boolean hasSDCard() {//判断手机是否拥有SD存储卡

        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {

            return true;

        } else {

            return false;

        }
    }
}
