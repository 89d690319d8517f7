package cn.dt.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.stub.ApiServer;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;

/**
 * The host's part for the job tests: a fresh server stand-in per test with BaseUtil's paths
 * pointed at it, the app's static state reset, MainActivity built under SQApplication, and waits
 * for the replies that AsyncHttpClient hands to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Seeded user with balance and a usual machine (stubs/server/seed.json). */
	protected static final String PHONE = "13800000000", PASSWORD = "123456";

	protected ApiServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() {
		server = ApiServer.start();
		BaseUtil.BASE_PATH = BaseUtil.DT_PATH = BaseUtil.TRACKING_PATH = server.url();
		BaseUtil.RETURN_URL = server.url() + "api/withdraw2.html";
		AppUtil.ctx = null;
	}

	@After
	public void stopServer() {
		// the app keeps screens in static registries: close this test's activities
		for (ActivityController<?> c : controllers) {
			EventBus.getDefault().unregister(c.get());
			c.get().finish();
		}
		if (AppUtil.ctx != null) {
			MenuManager.getInstance().clearAll();
			CartManager.getInstance().clearAll();
		}
		server.stop();
	}

	/** The start: MainActivity as the launcher starts it, after its first replies. */
	protected MainActivity startMain() {
		return start(MainActivity.class, null);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		settle();
		return c.get();
	}

	/** Ends an activity that start() built, as the system does when it replaces it. */
	protected void destroy(Activity a) {
		for (ActivityController<?> c : controllers) {
			if (c.get() == a) {
				c.pause().stop().destroy();
			}
		}
	}

	/** Runs the activity that the given one started last. */
	protected Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs the seeded user in the way the app stores a login. */
	protected void loginAs(String phone, String password) {
		AppUtil.init(org.robolectric.RuntimeEnvironment.getApplication());
		AppUtil.saveParam("LoginUID", server.user(phone).getString("user_id"));
		AppUtil.saveParam("LoginPW", cn.dt.app.util.MD5.md5(cn.dt.app.util.MD5.md5(password)));
		AppUtil.saveParam("LoginPHONE", phone);
	}

	/** Lets the main looper run until no request has reached the server for a while. */
	protected void settle() {
		// Counted in real sleeps: Robolectric's clock only moves when the looper is told to.
		int seen = -1, quiet = 0;
		for (int i = 0; i < 2000 && quiet < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int n = server.calls().size();
			quiet = n == seen ? quiet + 1 : 0;
			seen = n;
			sleep(10);
		}
	}

	/** Lets the clock move on (the user takes a moment; delayed posts run), then settles. */
	protected void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	protected void waitUntil(String what, BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 2000);
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected static String lastToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		String s = ShadowToast.getTextOfLatestToast();
		if (s != null && !s.isEmpty()) {
			return s;
		}
		return t.getView() == null ? null : texts(t.getView());
	}

	/** The visible texts under a view, in order, joined by spaces. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append(' ');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The date so many days from today, as the menus write it. */
	protected static String day(int days) {
		return java.time.LocalDate.now().plusDays(days).toString();
	}

	/** The page a pager shows. */
	protected static View shownPage(ViewGroup pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	protected static <F extends Fragment> F fragment(Class<F> cls) {
		return cls.cast(AppFragmentManager.getAppManager().getStracFragment(cls));
	}

	protected void click(View v) {
		assertTrue("view not shown: " + v, v != null && v.isShown());
		v.performClick();
		settle();
	}
}
