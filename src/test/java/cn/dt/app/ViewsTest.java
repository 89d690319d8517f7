package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dt.app.dialog.PickerDialog;
import cn.dt.app.view.ElasticScrollView;
import cn.dt.app.view.MyListView;
import cn.dt.app.view.PPWebView;
import cn.dt.app.view.SlideShowView;
import cn.dt.app.view.XListView;
import cn.dt.app.widget.view.LoopView;
import cn.dt.app.widget.view.OnItemSelectedListener;

/** The app's own views where no running screen reaches them, and the rules a user's touch drives. */
public class ViewsTest extends AppTestBase {

	// The layouts of the screens nothing opens any more still inflate their views.
	@Test
	public void layoutsNoScreenShowsInflate() {
		MainActivity main = startMain();
		LayoutInflater inflater = LayoutInflater.from(main);
		View tab11 = inflater.inflate(R.layout.tab11, null);
		assertNotNull(find(tab11, SlideShowView.class));
		assertNotNull(find(tab11, MyListView.class));
		assertNotNull(find(inflater.inflate(R.layout.tab02_list_item, null), SlideShowView.class));
		View tab01 = inflater.inflate(R.layout.tab01, null);
		assertNotNull(find(tab01, ElasticScrollView.class));
		assertNotNull(find(tab01, XListView.class));
		assertNotNull(find(inflater.inflate(R.layout.webview01, null), PPWebView.class));
	}

	// The coupon picker's wheel (as CartListFragment builds it): a drag stops on the item under
	// the centre, a fling runs to the end; each stop is reported to the listener.
	@Test
	public void loopViewReportsTheItemItStopsOn() {
		MainActivity main = startMain();
		final List<Integer> reported = new ArrayList<Integer>();
		LoopView loop = new LoopView(main);
		loop.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				reported.add(index);
			}
		});
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			items.add(i == 0 ? "不使用优惠券" : "￥" + i + "  券" + i);
		}
		loop.setNotLoop();
		loop.setItems(items);
		loop.setInitPosition(0);
		loop.setTextSize(14);
		PickerDialog picker = new PickerDialog(main);
		picker.getContent().addView(loop, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		picker.show();
		idle(100);

		int item = loop.getHeight() / 5;
		// a slow drag up by two rows and a bit
		drag(loop, 150, 150 - 2 * item - item / 4, 300);
		assertEquals(2, loop.getSelectedItem());
		assertEquals(Arrays.asList(2), reported);

		// a quick flick up runs to the last coupon
		drag(loop, 150, 20, 30);
		assertEquals(9, loop.getSelectedItem());
		assertEquals(Arrays.asList(2, 9), reported);
	}

	// XListView (as in the Discover layout): a pull down past the header refreshes, a pull up at
	// the end loads more; a short pull does neither.
	@Test
	public void xListViewPullRefreshesAndPullUpLoadsMore() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(R.layout.find);
		XListView list = (XListView) host.findViewById(R.id.find_listView);
		list.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, Arrays.asList("一", "二", "三")));
		list.setPullLoadEnable(true);
		final List<String> fired = new ArrayList<String>();
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				fired.add("refresh");
			}

			@Override
			public void onLoadMore() {
				fired.add("more");
			}
		});
		idle(100);

		drag(list, 100, 150, 300);
		drag(list, 300, 250, 300);
		assertEquals(Arrays.asList(), fired);

		drag(list, 100, 300, 300);
		assertEquals(Arrays.asList("refresh"), fired);
		assertEquals("正在加载...", texts(host.findViewById(R.id.xlistview_header_hint_textview)));
		// no load-more while refreshing
		drag(list, 300, 100, 300);
		assertEquals(Arrays.asList("refresh"), fired);

		list.stopRefresh();
		drag(list, 300, 100, 300);
		assertEquals(Arrays.asList("refresh", "more"), fired);
		assertEquals("正在加载...", texts(host.findViewById(R.id.xlistview_footer_hint_textview)));
	}

	/** A finger down at fromY, moved in steps to toY over the given time, then lifted. */
	private static void drag(View v, float fromY, float toY, long ms) {
		long down = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			idle(ms / 10);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		if (ms > 100) {
			// held still before lifting: no fling
			idle(200);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, toY, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		idle(3000);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static <V extends View> V find(View v, Class<V> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
