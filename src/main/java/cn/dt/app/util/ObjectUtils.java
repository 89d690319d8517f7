package cn.dt.app.util;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象序列化到应用私有文件
 */
public class ObjectUtils {

	public static void setSave(Context ctx, String fileName, Object obj) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(ctx.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				oos.writeObject(obj);
			} finally {
				oos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读不到时返回 null */
	public static Object read(Context ctx, String fileName) {
		try {
			ObjectInputStream ois = new ObjectInputStream(ctx.openFileInput(fileName));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
