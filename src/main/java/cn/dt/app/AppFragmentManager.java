/*
 * Keeps process-wide registries of fragments and FragmentActivity instances. Both lists hold weak
 * references, so a closed page is never kept alive by them. Pages register themselves. Other code
 * can then look up the newest live instance of an exact class, or remove every live instance of a
 * class from its own FragmentManager. Lists are scanned from the end, so later registrations win,
 * and collected entries are pruned during those scans. Instance methods synchronize on the single
 * instance.
 */
package cn.dt.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面管理: 登记每个打开的BaseFragment(在onAttach里)和注册过的FragmentActivity,
 * 以便其它页面按类找到当前的那个实例(例如通知它刷新)
 */
public class AppFragmentManager {

	/**
	 * Created lazily by getAppManager and never reset.
	 */
	private static AppFragmentManager instance;

	// 弱引用, 已关闭的页面不会被这里留住
	private List<WeakReference<Fragment>> fragmentStack = new ArrayList<WeakReference<Fragment>>();
	private List<WeakReference<FragmentActivity>> activityStack = new ArrayList<WeakReference<FragmentActivity>>();

	private AppFragmentManager() {
	}

	/** 单一实例 */
	public static synchronized AppFragmentManager getAppManager() {
		if (instance == null) {
			instance = new AppFragmentManager();
		}
		return instance;
	}

	/** 页面是否还在显示(未移除、未分离、仍有所属Activity) */
	private static boolean isLive(Fragment f) {
		return f != null && f.getActivity() != null && !f.isRemoving() && !f.isDetached()
				&& !f.getActivity().isFinishing();
	}

	/** 添加页面, 已登记的不重复添加(移到最后); 同时清掉已分离的页面 */
	public synchronized void addFragment(Fragment fragment) {
		if (fragment == null) {
			return;
		}
		// Scanning backward lets remove(i) run without shifting the indices still to be visited.
		// Dropping an existing entry for the same fragment before appending moves it to the end:
		// re-adding A to [A, B] gives [B, A].
		for (int i = fragmentStack.size() - 1; i >= 0; i--) {
			Fragment f = fragmentStack.get(i).get();
			// 已分离的页面再次显示时会重新登记
			if (f == null || f == fragment || f.getActivity() == null) {
				fragmentStack.remove(i);
			}
		}
		fragmentStack.add(new WeakReference<Fragment>(fragment));
	}

	/** 获取指定类(同一个类, 不含子类)最近登记的仍在显示的页面, 没有则返回null */
	public synchronized Fragment getStracFragment(Class<?> cls) {
		// The match is f.getClass() == cls, so an instance of a subclass does not count. With [A1,
		// B, A2] the scan returns A2, or A1 if A2 is no longer live.
		for (int i = fragmentStack.size() - 1; i >= 0; i--) {
			Fragment f = fragmentStack.get(i).get();
			if (f == null) {
				fragmentStack.remove(i);
			} else if (f.getClass() == cls && isLive(f)) {
				return f;
			}
		}
		return null;
	}

	/** 关闭指定类的所有页面(从各自的FragmentManager中移除) */
	public synchronized void popBackStackFragment(Class<?> cls) {
		for (int i = fragmentStack.size() - 1; i >= 0; i--) {
			Fragment f = fragmentStack.get(i).get();
			if (f == null) {
				fragmentStack.remove(i);
			} else if (f.getClass() == cls && isLive(f)) {
				// Removal goes through the fragment's own manager. commitAllowingStateLoss lets it
				// run even after the activity state was saved, though the removal may then be lost
				// on restore.
				FragmentManager fm = f.getFragmentManager();
				if (fm != null) {
					fm.beginTransaction().remove(f).commitAllowingStateLoss();
				}
				// Only live matches leave the list here; entries of the class that are not live
				// stay.
				fragmentStack.remove(i);
			}
		}
	}

	/** 添加FragmentActivity, 已登记的不重复添加 */
	public synchronized void addFragmentActivity(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			FragmentActivity a = activityStack.get(i).get();
			if (a == null || a == activity || a.isFinishing()) {
				activityStack.remove(i);
			}
		}
		activityStack.add(new WeakReference<FragmentActivity>(activity));
	}

	/** 获取指定类最近登记的未关闭的FragmentActivity, 没有则返回null */
	public synchronized FragmentActivity getStracFragmentActivity(Class<?> cls) {
		// Unlike the fragment lookups, this scan prunes nothing; it only skips collected or
		// finishing activities.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			FragmentActivity a = activityStack.get(i).get();
			if (a != null && !a.isFinishing() && a.getClass() == cls) {
				return a;
			}
		}
		return null;
	}
}
