package cn.dt.app.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.dt.app.R;
import cn.dt.app.parser.IndexParser;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 轮播图: ViewPager显示图片, 底部圆点指示, 可自动播放, 点击回调所点的图片
 */
public class SlideShowView extends FrameLayout {

	private static final int PLAY_INTERVAL = 4000; // 自动播放间隔(毫秒)

	private ViewPager viewPager;
	private LinearLayout dotLayout;
	private SlidePagerAdapter adapter = new SlidePagerAdapter();
	private List<IndexParser.IndexModel.IndexItemModel> items; // 调用者的列表
	private List<IndexParser.IndexModel.IndexItemModel> showItems = new ArrayList<IndexParser.IndexModel.IndexItemModel>();
	private BannerOnClickListener listener;
	private Context ctx;
	private boolean autoPlay;
	private int type; // 1首页广告 2菜品图片
	private DisplayImageOptions options;
	private Handler handler = new Handler();

	private Runnable playTask = new Runnable() {
		@Override
		public void run() {
			if (showItems.size() > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % showItems.size());
			}
			handler.postDelayed(this, PLAY_INTERVAL);
		}
	};

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = dp(8);
		addView(dotLayout, lp);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/**
	 * 设置数据
	 * @param listener 点击回调
	 * @param ctx 上下文
	 * @param items 图片列表(getPic)
	 * @param autoPlay 是否自动播放
	 * @param type 1首页广告 2菜品图片
	 */
	public void initData(BannerOnClickListener listener, Context ctx,
			List<IndexParser.IndexModel.IndexItemModel> items, boolean autoPlay, int type) {
		this.listener = listener;
		this.ctx = ctx;
		this.items = items;
		this.autoPlay = autoPlay;
		this.type = type;
		int empty = type == 1 ? R.drawable.image_empty_640_260 : R.drawable.image_empty_640_640;
		options = new DisplayImageOptions.Builder().showImageOnLoading(empty)
				.showImageForEmptyUri(empty).showImageOnFail(empty)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		copyItems();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		initDots();
		startPlay();
	}

	/** 列表内容变化后刷新 */
	public void nofi() {
		copyItems();
		adapter.notifyDataSetChanged();
		initDots();
	}

	private void copyItems() {
		showItems.clear();
		if (items != null) {
			showItems.addAll(items);
		}
	}

	private void initDots() {
		dotLayout.removeAllViews();
		if (showItems.size() <= 1) {
			return;
		}
		for (int i = 0; i < showItems.size(); i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
			lp.leftMargin = dp(3);
			lp.rightMargin = dp(3);
			dotLayout.addView(dot, lp);
		}
		selectDot(viewPager.getCurrentItem());
	}

	private void selectDot(int position) {
		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(i == position ? 0xFFFFFFFF : 0x80FFFFFF);
			dotLayout.getChildAt(i).setBackgroundDrawable(d);
		}
	}

	private void startPlay() {
		handler.removeCallbacks(playTask);
		if (autoPlay) {
			handler.postDelayed(playTask, PLAY_INTERVAL);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startPlay();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(playTask);
		super.onDetachedFromWindow();
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private class SlidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return showItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// 数据变化后重建页面
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final IndexParser.IndexModel.IndexItemModel item = showItems.get(position);
			ImageView imageView = new ImageView(ctx);
			imageView.setScaleType(type == 1 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(item.getPic(), imageView, options);
			} else if (item.getPic() != null && item.getPic().startsWith("drawable://")) {
				imageView.setImageResource(Integer.parseInt(item.getPic().substring("drawable://".length())));
			} else {
				imageView.setImageResource(type == 1 ? R.drawable.image_empty_640_260 : R.drawable.image_empty_640_640);
			}
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.click(item);
					}
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** 点击图片回调 */
	public interface BannerOnClickListener {
		void click(IndexParser.IndexModel.IndexItemModel model);
	}
}
