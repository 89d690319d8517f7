// Stand-in for the chanven CommonPullToRefresh library's PtrDefaultHandler (not served by any registry).
package com.chanven.lib.cptr;

import android.view.View;

/** 默认判断：内容不能再向上滚（已在顶部）时允许下拉。 */
public abstract class PtrDefaultHandler implements PtrHandler {

	public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
		return content != null && !content.canScrollVertically(-1);
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return checkContentCanBePulledDown(frame, content, header);
	}
}
