/*
 * Returns absolute paths for the app's private files directory and for the root of external
 * storage.
 */
package cn.dt.app.util;

import android.content.Context;
import android.os.Environment;

/**
 * 程序各类型数据占用存储空间位置工具
 */

public class AppSDUtil 
{
	/**
	 * app的本地空间,数据库等 越重要的数据应该存放在这里
	 * @param cxt
	 * @return
	 */
	public static String appLocation(Context cxt)
	{
		return cxt.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * 存放图片文件・音频文件・视频文件・javascript 及其他前端数据,可随时删除，重新下载得到的数据
	 * @return
	 */	
	public static String sdLocation()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
