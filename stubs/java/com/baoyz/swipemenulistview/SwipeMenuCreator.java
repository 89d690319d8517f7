// Stand-in for the baoyz SwipeMenuListView library's SwipeMenuCreator (not served by any registry).
package com.baoyz.swipemenulistview;

/** 为每一行填充侧滑菜单项。 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
