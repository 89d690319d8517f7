// Stand-in for the kankan "android-wheel" library's ArrayWheelAdapter (not served by any registry).
package kankan.wheel.widget.adapters;

import android.content.Context;

/** 以数组为数据的滚轮适配器。 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = items[index];
		return item == null ? null : item.toString();
	}
}
