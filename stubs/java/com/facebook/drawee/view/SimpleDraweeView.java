// Stand-in for Fresco's SimpleDraweeView (its AAR does not run on a JVM): an ImageView that shows a
// placeholder and loads setImageURI's image through Universal Image Loader.
package com.facebook.drawee.view;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 网络图片视图：先显示占位图（默认取布局里的 android:src），http(s) 地址交给 ImageLoader
 * 异步加载；空地址只留占位图。setAspectRatio 按宽高比补出未定的一边。
 */
public class SimpleDraweeView extends ImageView {

	private GenericDraweeHierarchy hierarchy;
	private float aspectRatio;

	public SimpleDraweeView(Context context) {
		super(context);
		init(null);
	}

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		hierarchy = new GenericDraweeHierarchy(this, getDrawable());
		// 与 Fresco 默认一致用 centerCrop，布局里写了 android:scaleType 则保留
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	public GenericDraweeHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public void setImageURI(Uri uri) {
		String url = uri == null ? "" : uri.toString().trim();
		String scheme = uri == null ? null : uri.getScheme();
		boolean remote = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.cancelDisplayTask(this);
		}
		hierarchy.showPlaceholder();
		if (url.length() == 0 || scheme == null) {
			return;
		}
		if (!remote) {
			super.setImageURI(uri);
			hierarchy.setShowingImage(getDrawable() != null);
			return;
		}
		// If ImageLoader was never initialised, the placeholder stays and nothing is loaded,
		// whereas Fresco throws when the view is built before Fresco.initialize.
		if (loader.isInited()) {
			loader.displayImage(url, this, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					hierarchy.setShowingImage(loadedImage != null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					hierarchy.showPlaceholder();
				}
			});
		}
	}

	public void setAspectRatio(float aspectRatio) {
		if (aspectRatio != this.aspectRatio) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (aspectRatio <= 0 || lp == null) {
			return;
		}
		int hPad = getPaddingLeft() + getPaddingRight();
		int vPad = getPaddingTop() + getPaddingBottom();
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		if (lp.height == 0 || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			h = (int) ((w - hPad) / aspectRatio + vPad);
			h = resolveSize(h, heightMeasureSpec);
		} else if (lp.width == 0 || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			w = (int) ((h - vPad) * aspectRatio + hPad);
			w = resolveSize(w, widthMeasureSpec);
		} else {
			return;
		}
		setMeasuredDimension(w, h);
	}
}
