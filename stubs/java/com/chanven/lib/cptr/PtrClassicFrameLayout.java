// Stand-in for the chanven CommonPullToRefresh library's PtrClassicFrameLayout (not served by any registry):
// PtrFrameLayout with a built-in text header.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 带经典头部（进度圈 + 提示文字）的下拉刷新容器。 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

	private TextView mTitle;
	private ProgressBar mProgress;

	public PtrClassicFrameLayout(Context context) {
		this(context, null);
	}

	public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, pad, 0, pad);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(View.GONE);
		header.addView(mProgress);
		mTitle = new TextView(context);
		mTitle.setTextColor(0xFF666666);
		mTitle.setPadding(pad / 2, 0, 0, 0);
		mTitle.setText("下拉刷新");
		header.addView(mTitle);
		setHeaderView(header);
	}

	@Override
	void onPtrStateChanged(int state) {
		mProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_REFRESHING) {
			mTitle.setText("正在刷新...");
		} else if (state == STATE_RELEASE) {
			mTitle.setText("释放立即刷新");
		} else {
			mTitle.setText("下拉刷新");
		}
	}
}
