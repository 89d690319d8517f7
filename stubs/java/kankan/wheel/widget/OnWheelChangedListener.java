// Stand-in for the kankan "android-wheel" library's OnWheelChangedListener (not served by any registry).
package kankan.wheel.widget;

/** 当前项变化时回调（拖动、甩动或 setCurrentItem 都会触发）。 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
