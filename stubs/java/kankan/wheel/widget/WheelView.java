// Stand-in for the kankan "android-wheel" library's WheelView (not served by any registry):
// a small vertical picker that draws its adapter's item views, centre item marked.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 竖直滚轮选择器：显示 5 项，当前项居中；上下拖动/甩动换项并对齐到整项，点击上下项直接选中。
 */
public class WheelView extends View {

	/**
	 * This stub fixes the count at five, while the kankan wheel lets setVisibleItems change it.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem;
	/** 当前项相对中线的拖动偏移（像素），向下为正。 */
	private int offset;
	private int itemHeight;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final View[] itemCache = new View[VISIBLE_ITEMS + 2];
	private LinearLayout itemsParent;

	private float downY, lastY;
	private boolean moved;
	private VelocityTracker velocityTracker;
	private int touchSlop, minFling;
	private Paint linePaint, bandPaint;
	private GradientDrawable topShadow, bottomShadow;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 4;
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		linePaint = new Paint();
		linePaint.setColor(0xFF9E9E9E);
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		bandPaint = new Paint();
		bandPaint.setColor(0x14000000);
		int[] fade = new int[] { 0xEEFFFFFF, 0x00FFFFFF };
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, fade);
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, fade);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		viewAdapter = adapter;
		for (int i = 0; i < itemCache.length; i++) {
			itemCache[i] = null;
		}
		itemHeight = 0;
		offset = 0;
		int count = getCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** 越界的 index 被忽略；animated 时也直接跳到该项。 */
	public void setCurrentItem(int index, boolean animated) {
		// There is no cyclic mode here, so the bounds in this method and in dragBy stop at the
		// first and last item, whereas kankan's WheelView wraps around after setCyclic(true).
		if (index < 0 || index >= getCount()) {
			return;
		}
		offset = 0;
		changeTo(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void changeTo(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
	}

	private View itemView(int slot, int index) {
		View v = viewAdapter.getItem(index, itemCache[slot], itemsParent);
		itemCache[slot] = v;
		return v;
	}

	private int getItemHeight() {
		if (itemHeight > 0) {
			return itemHeight;
		}
		int h = 0;
		if (getCount() > 0) {
			View v = viewAdapter.getItem(0, null, itemsParent);
			if (v != null) {
				v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				h = v.getMeasuredHeight();
			}
		}
		float density = getResources().getDisplayMetrics().density;
		itemHeight = Math.max(h + (int) (12 * density), (int) (24 * density));
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int count = getCount();
		if (count > 0) {
			int[] probes = { 0, count - 1 };
			for (int index : probes) {
				View v = viewAdapter.getItem(index, null, itemsParent);
				if (v != null) {
					v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					w = Math.max(w, v.getMeasuredWidth());
				}
			}
		}
		w += (int) (20 * getResources().getDisplayMetrics().density) + getPaddingLeft() + getPaddingRight();
		int h = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	private int centerY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		if (count == 0 || right <= left || bottom <= top) {
			return;
		}
		int h = getItemHeight();
		int cy = centerY();
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		canvas.drawRect(left, cy - h / 2, right, cy + h / 2, bandPaint);
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int k = -half; k <= half; k++) {
			int index = currentItem + k;
			if (index < 0 || index >= count) {
				continue;
			}
			View v = itemView(k + half, index);
			if (v == null) {
				continue;
			}
			v.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			v.layout(0, 0, right - left, h);
			canvas.save();
			canvas.translate(left, cy - h / 2 + k * h + offset);
			v.draw(canvas);
			canvas.restore();
		}
		// 上下渐隐，中间两条分隔线
		int shade = Math.max(0, cy - h / 2 - top);
		topShadow.setBounds(left, top, right, top + shade);
		topShadow.draw(canvas);
		bottomShadow.setBounds(left, bottom - shade, right, bottom);
		bottomShadow.draw(canvas);
		canvas.drawLine(left, cy - h / 2, right, cy - h / 2, linePaint);
		canvas.drawLine(left, cy + h / 2, right, cy + h / 2, linePaint);
		canvas.restore();
	}

	/** 拖动 dy 像素：越过半项就换项，首尾不越界。 */
	private void dragBy(int dy) {
		int h = getItemHeight();
		int count = getCount();
		offset += dy;
		while (offset > h / 2 && currentItem > 0) {
			offset -= h;
			changeTo(currentItem - 1);
		}
		while (offset < -h / 2 && currentItem < count - 1) {
			offset += h;
			changeTo(currentItem + 1);
		}
		offset = Math.max(-h / 2, Math.min(h / 2, offset));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = y;
			moved = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(y - downY) > touchSlop) {
				moved = true;
			}
			if (moved) {
				int dy = (int) (y - lastY);
				lastY += dy;
				dragBy(dy);
			}
			break;
		case MotionEvent.ACTION_UP:
			int h = getItemHeight();
			if (moved) {
				velocityTracker.computeCurrentVelocity(1000);
				float vy = velocityTracker.getYVelocity();
				offset = 0;
				// A fling jumps straight to its target item and a slow release snaps back with
				// offset 0, while the kankan wheel animates both with a scroller.
				if (Math.abs(vy) > minFling) {
					// 甩动：按速度多走若干项
					int target = currentItem - Math.round(vy * 0.15f / h);
					changeTo(Math.max(0, Math.min(getCount() - 1, target)));
				}
			} else {
				int k = Math.round((y - centerY()) / (float) h);
				setCurrentItem(currentItem + k);
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		invalidate();
	}
}
