// Stand-in for the chanven CommonPullToRefresh library's PtrFrameLayout (not served by any registry):
// a frame around one content view with pull-down refresh and list load-more.
package com.chanven.lib.cptr;

import java.util.ArrayList;
import java.util.List;

import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新容器：内容在顶部（由 PtrHandler 判断）时可下拉，超过头部高度 1.2 倍开始刷新，
 * refreshComplete() 收起。内容是 ListView 时支持加载更多（滚到底或点页脚）。
 */
public class PtrFrameLayout extends ViewGroup {

	static final int STATE_IDLE = 0;
	static final int STATE_PULL = 1;
	static final int STATE_RELEASE = 2;
	static final int STATE_REFRESHING = 3;

	private View mHeaderView;
	private View mContent;
	private PtrHandler mPtrHandler;
	private boolean mPullToRefresh;
	private boolean mDisableWhenHorizontalMove;
	private int mOffsetToKeepHeaderWhileLoading = -1;
	private float mResistance = 1.7f;
	private int mState = STATE_IDLE;
	/** 头部露出的高度（像素）。 */
	private float mPos;
	private int mTouchSlop;
	private float mDownX, mDownY, mLastY;
	private boolean mPulling, mHorizontal, mRefreshedThisTouch;

	private boolean mLoadMoreEnable, mLoading, mFooterAdded;
	private OnLoadMoreListener mOnLoadMoreListener;
	private LoadMoreView mLoadMoreView;

	public PtrFrameLayout(Context context) {
		this(context, null);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 由子类提供头部视图。 */
	void setHeaderView(View header) {
		if (mHeaderView != null) {
			removeView(mHeaderView);
		}
		mHeaderView = header;
		addView(header);
	}

	/** 状态变化时通知头部（子类覆盖）。 */
	void onPtrStateChanged(int state) {
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (mContent == null && child != mHeaderView) {
			mContent = child;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		List<View> others = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != mHeaderView) {
				others.add(getChildAt(i));
			}
		}
		if (mHeaderView == null && others.size() >= 2) {
			mHeaderView = others.remove(0);
		}
		mContent = others.isEmpty() ? null : others.get(0);
	}

	public void setPtrHandler(PtrHandler handler) {
		mPtrHandler = handler;
	}

	public void setPullToRefresh(boolean pullToRefresh) {
		mPullToRefresh = pullToRefresh;
	}

	public void setOffsetToKeepHeaderWhileLoading(int offset) {
		mOffsetToKeepHeaderWhileLoading = offset;
	}

	public void disableWhenHorizontalMove(boolean disable) {
		mDisableWhenHorizontalMove = disable;
	}

	/** 结束刷新，头部收起；没有在刷新时什么也不做。 */
	public void refreshComplete() {
		if (mState != STATE_REFRESHING) {
			return;
		}
		changeState(STATE_IDLE);
		if (!mPulling) {
			setPos(0);
		}
	}

	// ---------------------------------------------------------------- 布局

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxW = 0;
		int maxH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			if (child != mHeaderView) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				maxW = Math.max(maxW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
				maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
			}
		}
		maxW = Math.max(maxW + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		maxH = Math.max(maxH + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(maxW, widthMeasureSpec), resolveSize(maxH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		int pos = (int) mPos;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			int top = getPaddingTop() + lp.topMargin + pos;
			if (child == mHeaderView) {
				top -= child.getMeasuredHeight();
			}
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	// ---------------------------------------------------------------- 下拉

	private int getHeaderHeight() {
		return mHeaderView == null ? 0 : mHeaderView.getMeasuredHeight();
	}

	private int getOffsetToRefresh() {
		return Math.max((int) (getHeaderHeight() * 1.2f), mTouchSlop * 2);
	}

	private int getOffsetToKeep() {
		return mOffsetToKeepHeaderWhileLoading >= 0 ? mOffsetToKeepHeaderWhileLoading : getHeaderHeight();
	}

	private void changeState(int state) {
		if (mState != state) {
			mState = state;
			onPtrStateChanged(state);
		}
	}

	private void setPos(float pos) {
		mPos = Math.max(0, pos);
		if (mState == STATE_IDLE && mPos > 0) {
			changeState(STATE_PULL);
		} else if ((mState == STATE_PULL || mState == STATE_RELEASE) && mPos == 0) {
			changeState(STATE_IDLE);
		}
		layoutChildren();
		invalidate();
	}

	private void startRefresh() {
		mRefreshedThisTouch = true;
		changeState(STATE_REFRESHING);
		if (mPtrHandler != null) {
			mPtrHandler.onRefreshBegin(this);
		}
	}

	private void onRelease() {
		if (mState == STATE_RELEASE) {
			startRefresh();
		}
		setPos(mState == STATE_REFRESHING ? getOffsetToKeep() : 0);
	}

	private void sendToChildren(MotionEvent e, int action) {
		MotionEvent copy = MotionEvent.obtain(e);
		copy.setAction(action);
		super.dispatchTouchEvent(copy);
		copy.recycle();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (!isEnabled() || mContent == null) {
			return super.dispatchTouchEvent(e);
		}
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = mLastY = y;
			mPulling = false;
			mHorizontal = false;
			mRefreshedThisTouch = false;
			super.dispatchTouchEvent(e);
			return true;
		case MotionEvent.ACTION_MOVE:
			float step = y - mLastY;
			mLastY = y;
			float dx = Math.abs(x - mDownX);
			if (mDisableWhenHorizontalMove && !mPulling && !mHorizontal && dx > mTouchSlop
					&& dx > Math.abs(y - mDownY)) {
				mHorizontal = true;
			}
			if (mHorizontal) {
				return super.dispatchTouchEvent(e);
			}
			if (!mPulling) {
				float dy = y - mDownY;
				boolean pullDown = dy > mTouchSlop && mPtrHandler != null
						&& mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView);
				boolean pushUp = mPos > 0 && dy < -mTouchSlop;
				if (!pullDown && !pushUp) {
					return super.dispatchTouchEvent(e);
				}
				mPulling = true;
				sendToChildren(e, MotionEvent.ACTION_CANCEL);
			}
			setPos(mPos + step / mResistance);
			if (mState != STATE_REFRESHING && !mRefreshedThisTouch && mPos >= getOffsetToRefresh()) {
				if (mPullToRefresh) {
					startRefresh();
				} else {
					changeState(STATE_RELEASE);
				}
			} else if (mState == STATE_RELEASE && mPos < getOffsetToRefresh()) {
				changeState(STATE_PULL);
			}
			if (mPos == 0 && step < 0) {
				// 头部已收起还在上推：手势交还给内容
				mPulling = false;
				mDownX = x;
				mDownY = y;
				sendToChildren(e, MotionEvent.ACTION_DOWN);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				onRelease();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(e);
	}

	// ---------------------------------------------------------------- 加载更多

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	/** 打开/关闭加载更多：内容是 ListView 时加上/去掉页脚。 */
	public void setLoadMoreEnable(boolean enable) {
		mLoadMoreEnable = enable;
		if (!(mContent instanceof ListView)) {
			return;
		}
		final ListView list = (ListView) mContent;
		if (mLoadMoreView == null) {
			mLoadMoreView = new LoadMoreView(getContext());
			mLoadMoreView.footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tryLoadMore();
				}
			});
			list.setOnScrollChangeListener(new OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if (isAtListEnd(list)) {
						post(new Runnable() {
							@Override
							public void run() {
								if (isAtListEnd(list)) {
									tryLoadMore();
								}
							}
						});
					}
				}
			});
		}
		if (enable && !mFooterAdded) {
			list.addFooterView(mLoadMoreView.footerView, null, false);
			mFooterAdded = true;
		} else if (!enable && mFooterAdded) {
			list.removeFooterView(mLoadMoreView.footerView);
			mFooterAdded = false;
		}
		mLoadMoreView.show(mLoading);
	}

	/** 本页加载结束；hasMore 为 false 时不再加载更多。 */
	public void loadMoreComplete(boolean hasMore) {
		mLoading = false;
		setLoadMoreEnable(hasMore);
	}

	private boolean isAtListEnd(ListView list) {
		int count = list.getCount();
		return mLoadMoreEnable && mFooterAdded && !mLoading && mState != STATE_REFRESHING
				&& mOnLoadMoreListener != null
				&& count > list.getHeaderViewsCount() + list.getFooterViewsCount()
				&& list.getLastVisiblePosition() >= count - 1;
	}

	private void tryLoadMore() {
		if (!mLoadMoreEnable || mLoading || mOnLoadMoreListener == null) {
			return;
		}
		mLoading = true;
		mLoadMoreView.show(true);
		mOnLoadMoreListener.loadMore();
	}

	/** 页脚：文字 footerTv 和进度圈。 */
	private static class LoadMoreView {
		LinearLayout footerView;
		TextView footerTv;
		ProgressBar progress;

		LoadMoreView(Context context) {
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			footerView = new LinearLayout(context);
			footerView.setGravity(Gravity.CENTER);
			footerView.setPadding(0, pad, 0, pad);
			progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			footerView.addView(progress);
			footerTv = new TextView(context);
			footerTv.setTextColor(0xFF888888);
			footerTv.setPadding(pad, 0, 0, 0);
			footerView.addView(footerTv);
		}

		void show(boolean loading) {
			footerTv.setText(loading ? "正在加载..." : "点击加载更多");
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}
}
