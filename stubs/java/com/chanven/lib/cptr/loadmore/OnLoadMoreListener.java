// Stand-in for the chanven CommonPullToRefresh library's OnLoadMoreListener (not served by any registry).
package com.chanven.lib.cptr.loadmore;

/** 列表滚到底（或点页脚）时加载下一页。 */
public interface OnLoadMoreListener {
	void loadMore();
}
