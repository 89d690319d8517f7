/*
 * Draws a vertical wheel of strings where one scroll offset, offsetY, sets both the selected index
 * (offsetY divided by itemHeight, rounded) and the sub-row shift of every drawn line. Drags change
 * offsetY directly through the GestureDetector. A fling runs the Scroller; when it ends, settle()
 * starts a short scroll to the nearest multiple of itemHeight, and only when that scroll ends does
 * scrollTask pass getSelectedItem() to the listener. In loop mode the offset may take up to half
 * the int range either way and indexes wrap by the item count; otherwise it stays between 0 and
 * (count - 1) * itemHeight.
 */
package cn.dt.app.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: 竖直排列的文字, 选中项在中间; 拖动、甩动后停在某一项上并回调onItemSelected
 */
public class LoopView extends View {

	/**
	 * onMeasure sizes the view for this many rows; onDraw paints one more row above and one below
	 * (k from -3 to 3) so rows sliding in are already drawn.
	 */
	private static final int VISIBLE_COUNT = 5; // 可见行数(奇数)

	private List<String> items = new ArrayList<String>();
	private boolean loop = true; // 是否循环
	private int itemHeight;
	/**
	 * May be negative in loop mode; the index then wraps, so -1 row selects the last item.
	 */
	private int offsetY; // 滚动距离, 选中项为 offsetY / itemHeight 四舍五入
	private Paint paintCenter;
	private Paint paintOuter;
	private Paint paintLine;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Set while a fling runs, so scrollTask snaps instead of reporting and onTouchEvent does not
	 * snap on ACTION_UP.
	 */
	private boolean flinging;
	private OnItemSelectedListener listener;

	// 滚动动画: 甩动结束后对齐到最近的一项, 对齐后回调
	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				offsetY = scroller.getCurrY();
				invalidate();
				postOnAnimation(this);
			} else if (flinging) {
				flinging = false;
				settle();
			} else if (listener != null) {
				listener.onItemSelected(getSelectedItem());
			}
		}
	};

	public LoopView(Context context) {
		this(context, null);
	}

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintCenter.setColor(0xFF313131);
		paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintOuter.setColor(0xFFAFAFAF);
		paintLine = new Paint();
		paintLine.setColor(0xFFC5C5C5);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any running fling or snap and drops its pending frame, so the
				// wheel is grabbed where it stands.
				scroller.forceFinished(true);
				removeCallbacks(scrollTask);
				flinging = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, so the offset grows and later
				// items move toward the centre.
				offsetY = clamp(offsetY + (int) distanceY);
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				flinging = true;
				// velocityY is negative for an upward fling, so it is negated to move the offset
				// the same way a drag does.
				scroller.fling(0, offsetY, 0, (int) -velocityY, 0, 0, minOffset(), maxOffset());
				removeCallbacks(scrollTask);
				postOnAnimation(scrollTask);
				return true;
			}
		});
		// Sets itemHeight, which is 0 until now; every offset calculation divides by or multiplies
		// with it.
		setTextSize(16);
	}

	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/** 不循环 */
	public void setNotLoop() {
		loop = false;
		offsetY = clamp(offsetY);
		invalidate();
	}

	public void setItems(List<String> items) {
		this.items = items == null ? new ArrayList<String>() : items;
		offsetY = clamp(offsetY);
		requestLayout();
		invalidate();
	}

	/** 初始选中项 */
	public void setInitPosition(int position) {
		// Uses the current itemHeight, so it must come after setTextSize; setItems should come
		// first for a non-looping wheel, or the clamp keeps it at 0.
		offsetY = clamp(position * itemHeight);
		invalidate();
	}

	/** 文字大小(sp) */
	public void setTextSize(float size) {
		int selected = getSelectedItem();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		paintCenter.setTextSize(px);
		paintOuter.setTextSize(px);
		itemHeight = (int) (px * 2.4f);
		// The selected index is read before itemHeight changes, so the same item stays selected at
		// the new row height.
		offsetY = selected * itemHeight;
		requestLayout();
		invalidate();
	}

	/** 当前选中项 */
	public int getSelectedItem() {
		int n = items.size();
		if (n == 0 || itemHeight == 0) {
			return 0;
		}
		// With itemHeight 40, offsetY 61 gives 1.525, rounded to 2; in loop mode with 5 items, an
		// index of -7 gives ((-2) + 5) % 5 = 3.
		int index = Math.round((float) offsetY / itemHeight);
		if (loop) {
			return ((index % n) + n) % n;
		}
		return Math.max(0, Math.min(n - 1, index));
	}

	private int minOffset() {
		// Half the int range leaves room for offsetY plus a drag step or a fling distance without
		// int overflow.
		return loop ? Integer.MIN_VALUE / 2 : 0;
	}

	private int maxOffset() {
		return loop ? Integer.MAX_VALUE / 2 : Math.max(0, (items.size() - 1) * itemHeight);
	}

	private int clamp(int offset) {
		return Math.max(minOffset(), Math.min(maxOffset(), offset));
	}

	/** 对齐到最近的一项 */
	private void settle() {
		// With itemHeight 40 and offsetY 61 the target is 80, so the 200 ms scroll moves 19 px.
		int target = clamp(Math.round((float) offsetY / itemHeight) * itemHeight);
		scroller.startScroll(0, offsetY, 0, target - offsetY, 200);
		removeCallbacks(scrollTask);
		postOnAnimation(scrollTask);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// On release the wheel snaps at once unless a fling has taken over, in which case the snap
		// follows the fling.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
			settle();
		}
		// Claims every event so the rest of the gesture keeps coming here.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		for (String item : items) {
			width = Math.max(width, (int) paintCenter.measureText(item));
		}
		// Width is the widest item in the centre paint, plus padding.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_COUNT + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = items.size();
		int centerY = getHeight() / 2;
		int top = centerY - itemHeight / 2;
		int bottom = centerY + itemHeight / 2;
		// 选中框线
		canvas.drawLine(0, top, getWidth(), top, paintLine);
		canvas.drawLine(0, bottom, getWidth(), bottom, paintLine);
		if (n == 0) {
			return;
		}
		int selected = Math.round((float) offsetY / itemHeight);
		// With itemHeight 40 and offsetY 50, selected is 1 and delta is 10, so the selected row is
		// drawn 10 px above the centre.
		int delta = offsetY - selected * itemHeight;
		for (int k = -VISIBLE_COUNT / 2 - 1; k <= VISIBLE_COUNT / 2 + 1; k++) {
			int index = selected + k;
			if (loop) {
				index = ((index % n) + n) % n;
			} else if (index < 0 || index >= n) {
				continue;
			}
			float y = centerY + k * itemHeight - delta;
			// Only the row within half a row of the centre gets the darker centre paint.
			Paint paint = Math.abs(y - centerY) < itemHeight / 2 ? paintCenter : paintOuter;
			String text = items.get(index);
			float x = Math.max(getPaddingLeft(), (getWidth() - paint.measureText(text)) / 2);
			// Shifting the baseline by half of descent plus ascent centres each text line
			// vertically on y.
			canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
