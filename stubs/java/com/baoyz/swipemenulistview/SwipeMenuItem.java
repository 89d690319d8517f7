// Stand-in for the baoyz SwipeMenuListView library's SwipeMenuItem (not served by any registry).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** 侧滑菜单中的一项：背景、宽度（像素）、图标。 */
public class SwipeMenuItem {

	private Context context;
	private Drawable background;
	private Drawable icon;
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setIcon(int resId) {
		this.icon = context.getResources().getDrawable(resId, context.getTheme());
	}

	public Drawable getIcon() {
		return icon;
	}
}
