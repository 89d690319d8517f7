// Stand-in for Fresco's GenericDraweeHierarchy (its AAR does not run on a JVM): holds a
// SimpleDraweeView's placeholder image.
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** SimpleDraweeView 的显示层级：这里只有占位图。 */
public class GenericDraweeHierarchy {

	private final ImageView view;
	private Drawable placeholder;
	private boolean showingImage;

	public GenericDraweeHierarchy(ImageView view, Drawable placeholder) {
		this.view = view;
		this.placeholder = placeholder;
	}

	public void setPlaceholderImage(int resourceId) {
		placeholder = view.getResources().getDrawable(resourceId, view.getContext().getTheme());
		if (!showingImage) {
			view.setImageDrawable(placeholder);
		}
	}

	/** 显示占位图（还没有真正的图片时）。 */
	public void showPlaceholder() {
		showingImage = false;
		view.setImageDrawable(placeholder);
	}

	public void setShowingImage(boolean showingImage) {
		this.showingImage = showingImage;
	}
}
