/*
 * A ListView whose top can be dragged down to refresh, and whose bottom can be dragged up, tapped
 * in the footer, or scrolled to the end to load more; both are reported through
 * IXListViewListener. onTouchEvent turns finger moves into header container height or into
 * mFooterPull, and on release decides whether to call onRefresh or startLoadMore. mPullRefreshing
 * and mPullLoading stay set until the caller clears them with stopRefresh or stopLoadMore; while
 * set, no second refresh or load of that kind starts, and no load starts during a refresh. The
 * view listens to its own scroll events and passes them on to any listener given to
 * setOnScrollListener.
 */
package cn.dt.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dt.app.R;

/**
 * 下拉刷新、上拉加载更多的ListView.
 * 头部占列表第0行, 所以点击行的position要减1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Drag distance is divided by this, so a 90 px finger move changes the header height or the
	 * footer pull by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 拉动阻尼
	/**
	 * Converted with dp(), so at a density of 2 the footer must be pulled more than 100 px.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50; // 在底部上拉超过此距离(dp)松开时加载更多

	private OnScrollListener mScrollListener; // 使用者设置的滚动监听
	private IXListViewListener mListViewListener;
	/**
	 * -1 means no gesture is being tracked; onTouchEvent takes a fresh base from the next event,
	 * and ACTION_UP and ACTION_CANCEL set it back to -1.
	 */
	private float mLastY = -1;

	// 头部
	private LinearLayout mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	/**
	 * Full header height, read once from the content's layout params; a pull past it arms a
	 * refresh, and during a refresh the container is held at exactly this height.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Upward drag gathered at the bottom, in px, never below 0; set to 0 on ACTION_DOWN and on
	 * release.
	 */
	private float mFooterPull; // 在底部上拉的距离

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Goes through super because the override below only stores the caller's listener; this
		// view must receive scroll events itself to trigger auto-load and forward them.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContainer = (LinearLayout) header.findViewById(R.id.xlistview_header);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// 头部、底部不可点选, 不会触发OnItemClickListener
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		// Hidden at first to match mEnablePullLoad starting false; setPullLoadEnable shows it.
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	/** 是否可以下拉刷新 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE rather than GONE keeps the content's space, while the container's height
		// decides how much of it shows.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/** 是否可以加载更多 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (!enable) {
			// Clearing the flag here means a later enable can start a load without waiting for
			// stopLoadMore.
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	/** 刷新完成, 收起头部 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderVisibleHeight(0);
		}
	}

	/** 加载更多完成 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	/** 设置最近更新时间 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新: " + time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	/**
	 * Also redraws the hint, arrow and progress from the new height, so every height change keeps
	 * the header text in step.
	 */
	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
		// 头部文字: 下拉 / 松开 / 刷新中
		if (mPullRefreshing) {
			mHeaderHint.setText("正在加载...");
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
		} else {
			// With mHeaderHeight 60, a height of 61 shows the release hint and turns the arrow 180
			// degrees; 60 or less shows the pull hint with the arrow at 0.
			boolean ready = height > mHeaderHeight;
			mHeaderHint.setText(ready ? "松开刷新数据" : "下拉刷新");
			mHeaderArrow.setRotation(ready ? 180 : 0);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
		}
	}

	private void setFooterLoading(boolean loading) {
		mFooterHint.setText(loading ? "正在加载..." : "查看更多");
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void startLoadMore() {
		// A footer tap, a pull release and an auto-load all come through here, so this one check
		// blocks every second load and any load during a refresh.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Takes a base when nothing is tracked, so a move that arrives without a prior ACTION_DOWN
		// measures from its own position rather than from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move when row 0 is showing and either the header is already
			// open or the finger moves down; dragging up on an open header therefore shrinks it
			// before the list scrolls.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉, 拉出头部
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO));
				// Keeps the header row at the top while its height changes under the finger.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// 在底部上拉
				mFooterPull = Math.max(0, mFooterPull - deltaY / OFFSET_RADIO);
				// An upward move gives a negative deltaY, so mFooterPull grows; a -90 px move adds
				// 50 px, and the hint switches once the total passes dp(50).
				mFooterHint.setText(mFooterPull > dp(PULL_LOAD_MORE_DELTA) ? "松开载入更多" : "查看更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// A release during a refresh leaves the header as it is; otherwise any open header
			// either arms a refresh or collapses.
			if (!mPullRefreshing && getHeaderVisibleHeight() > 0) {
				// A release above mHeaderHeight starts a refresh and snaps the header back to full
				// height; a shorter pull, or one with refresh turned off, collapses it to 0.
				if (mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderVisibleHeight(mHeaderHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			if (mFooterPull > 0) {
				// The decision is taken before mFooterPull is reset, because the reset would
				// otherwise always cancel the load.
				boolean load = mFooterPull > dp(PULL_LOAD_MORE_DELTA);
				mFooterPull = 0;
				mFooterHint.setText("查看更多");
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		// Always hands the event on, so the list still scrolls and flings normally under the pull
		// handling.
		return super.onTouchEvent(ev);
	}

	private float dp(int value) {
		return value * getResources().getDisplayMetrics().density;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动到底部(头部已滚出)时自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			// Requires the header row to be scrolled off, so a short list that fits on screen,
			// with row 0 still showing, does not load each time scrolling stops.
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/** 下拉刷新和加载更多的回调 */
	public interface IXListViewListener {
		/**
		 * Called once on a release past the header height; the header stays open until
		 * stopRefresh.
		 */
		void onRefresh();

		/**
		 * Called from startLoadMore only; the footer shows loading until stopLoadMore or until
		 * load is turned off.
		 */
		void onLoadMore();
	}
}
