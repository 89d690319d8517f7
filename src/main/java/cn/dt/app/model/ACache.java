/*
 * Stores values as files under a named folder in the app's cache directory, one file per key.
 * Values are read back as text, fastjson objects or Java-serialized objects. get returns one
 * shared instance per folder path. Every typed put ends in the byte writer and every typed get
 * starts from the byte reader, and both share the instance lock. Failures are swallowed: writes
 * print a stack trace, reads return null.
 */
package cn.dt.app.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 磁盘缓存：应用缓存目录下以 cacheName 命名的文件夹，每个 key 一个文件。
 * 字符串与 fastjson 对象按文本保存，其它对象按 Java 序列化保存。
 */
public class ACache {

	/**
	 * Keyed by absolute folder path, so two get calls with the same name share one instance and
	 * its lock.
	 */
	private static final Map<String, ACache> caches = new HashMap<String, ACache>();
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static synchronized ACache get(Context ctx, String cacheName) {
		File dir = new File(ctx.getCacheDir(), cacheName);
		ACache cache = caches.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			caches.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	public void put(String key, String value) {
		try {
			// Overloads are picked by static type. A String typed as Serializable or Object goes
			// to the serialized form, and getAsString would then return the serialized bytes as
			// text.
			put(key, value.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void put(String key, JSONObject value) {
		put(key, value.toJSONString());
	}

	public void put(String key, JSONArray value) {
		put(key, value.toJSONString());
	}

	public void put(String key, Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(value);
			// Closing flushes the object stream's buffer before toByteArray is read.
			oos.close();
			put(key, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void put(String key, byte[] data) {
		// Created again here in case the folder was removed after construction.
		dir.mkdirs();
		try {
			// The key is used directly as the file name, and an existing file is overwritten.
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized byte[] getBytes(String key) {
		File file = new File(dir, key);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int n = 0;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends.
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				return data;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** 没有时为 null */
	public String getAsString(String key) {
		byte[] data = getBytes(key);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String s = getAsString(key);
			return s == null ? null : JSON.parseObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		try {
			String s = getAsString(key);
			return s == null ? null : JSON.parseArray(s);
		} catch (Exception e) {
			return null;
		}
	}

	public Object getAsObject(String key) {
		byte[] data = getBytes(key);
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deletes only the files in this folder; the folder itself stays.
	 */
	public synchronized void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
