// Stand-in for the chanven CommonPullToRefresh library's PtrHandler (not served by any registry).
package com.chanven.lib.cptr;

import android.view.View;

/** 下拉刷新回调：能否开始下拉、开始刷新。 */
public interface PtrHandler {
	boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

	void onRefreshBegin(PtrFrameLayout frame);
}
