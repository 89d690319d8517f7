// Stand-in for the kankan "android-wheel" library's AbstractWheelTextAdapter (not served by any registry).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** 以 TextView 显示每一项文字的滚轮适配器。 */
public abstract class AbstractWheelTextAdapter {

	protected Context context;
	private int textSize = 24;// sp

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** 默认样式：深色、居中、单行、粗体。子类可覆盖后再改颜色/字体。 */
	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF101010);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setSingleLine(true);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	/** 返回第 index 项的视图，越界返回 null。先设文字，再同步调用 configureTextView。 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// This is always a plain TextView, because this stub has no constructors taking an item
		// layout resource, which kankan's adapter inflates when given one.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		CharSequence text = getItemText(index);
		tv.setText(text == null ? "" : text);
		configureTextView(tv);
		return tv;
	}
}
