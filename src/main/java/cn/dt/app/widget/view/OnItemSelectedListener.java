/*
 * Receives the index LoopView selects once its snap scroll ends.
 */
package cn.dt.app.widget.view;

/**
 * LoopView停止滚动后回调选中的位置
 */
public interface OnItemSelectedListener {
	void onItemSelected(int index);
}
