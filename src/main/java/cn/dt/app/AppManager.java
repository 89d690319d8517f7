/*
 * Keeps a weakly referenced list of opened activities, so one can be looked up by exact class and
 * all of them can be finished on exit.
 */
package cn.dt.app;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈管理: 保存打开的Activity, 退出应用时全部关闭
 */
public class AppManager {

	private static AppManager instance;

	// 弱引用, 已关闭的Activity不会被这里留住
	private List<WeakReference<Activity>> activityStack = new ArrayList<WeakReference<Activity>>();

	private AppManager() {
	}

	/** 单一实例 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/** 添加Activity到栈, 已在栈中的不重复添加 */
	public synchronized void addActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		// The backward scan prunes collected and finishing entries until it meets this activity.
		// An activity already present keeps its old position, and entries below it are not pruned
		// on that call.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity a = activityStack.get(i).get();
			if (a == null || a.isFinishing()) {
				activityStack.remove(i);
			} else if (a == activity) {
				return;
			}
		}
		activityStack.add(new WeakReference<Activity>(activity));
	}

	/** 获取栈中最后加入的指定类的Activity, 没有则返回null */
	public synchronized Activity getStracActivity(Class<?> cls) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity a = activityStack.get(i).get();
			if (a != null && !a.isFinishing() && a.getClass() == cls) {
				return a;
			}
		}
		return null;
	}

	/** 退出应用: 关闭所有Activity */
	public synchronized void AppExit(Context context) {
		// Finishes activities from the newest to the oldest, then empties the list.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity a = activityStack.get(i).get();
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
		activityStack.clear();
	}
}
