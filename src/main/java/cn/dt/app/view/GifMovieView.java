package cn.dt.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放GIF资源的View(android.graphics.Movie)
 */
public class GifMovieView extends View {

	private Movie mMovie;
	private long mMovieStart; // 开始播放的时间
	private int mMovieTime = -1; // 播放时长(毫秒), 到时停在最后一帧; -1为一直循环

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie不支持硬件加速
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** 设置GIF资源并从头播放 */
	public void setMovieResource(int movieResId) {
		InputStream is = getResources().openRawResource(movieResId);
		try {
			mMovie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// 忽略
			}
		}
		mMovieStart = 0;
		requestLayout();
		invalidate();
	}

	/** 设置播放时长(毫秒) */
	public void setMovieTime(int time) {
		mMovieTime = time;
		mMovieStart = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
				resolveSize(mMovie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		if (duration == 0) {
			duration = 1000;
		}
		long played = now - mMovieStart;
		boolean finished = mMovieTime >= 0 && played >= mMovieTime;
		mMovie.setTime(finished ? duration - 1 : (int) (played % duration));
		// 居中缩放显示
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		if (!finished && getVisibility() == View.VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
