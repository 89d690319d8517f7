// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco (its AAR does not run on a JVM):
// images are loaded by Universal Image Loader instead, so there is nothing to set up.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

	public static void initialize(Context context) {
		// SimpleDraweeView 通过 Universal Image Loader 加载图片，这里无需初始化
	}
}
