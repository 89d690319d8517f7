// Stand-in for the kankan "android-wheel" library's NumericWheelAdapter (not served by any registry).
package kankan.wheel.widget.adapters;

import android.content.Context;

/** 显示 minValue..maxValue 整数的滚轮适配器，第 i 项为 minValue + i。 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	protected CharSequence getItemText(int index) {
		return String.valueOf(minValue + index);
	}
}
