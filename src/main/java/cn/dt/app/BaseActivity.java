/*
 * Base for the app's activities. On creation it runs AppUtil.init and registers itself with
 * AppManager, and it reports resume and pause to Umeng analytics. It also manages at most one
 * loading dialog and offers helpers for the shared universal-image-loader instance.
 */
package cn.dt.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.dt.app.util.AppUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类: 加载框、图片加载配置、友盟统计
 */
public class BaseActivity extends FragmentActivity {

	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.init(this);
		// 保存activity
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This call and the one in onPause report to Umeng as a pair for each activity.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 带动画加载框 */
	public void createLoadingDialog(String titleMsg, String msg) {
		createLoadingDialog(titleMsg, msg, "");
	}

	/** 带动画加载框, 先关闭正在显示的 */
	public void createLoadingDialog(String titleMsg, String msg, String fromPage) {
		// Dismissing first keeps at most one dialog in loadingDialog. Otherwise the previous
		// dialog would stay on screen with no reference left to dismiss it.
		cancelLoadingDialog();
		loadingDialog = AppUtil.createLoadingDialog(this, titleMsg, msg, fromPage);
		loadingDialog.show();
	}

	/** 取消加载框 */
	public void cancelLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Nulling the field makes repeated calls harmless.
			loadingDialog = null;
		}
	}

	/** 关闭加载框并结束页面 */
	public void defaultFinish() {
		cancelLoadingDialog();
		finish();
	}

	/** universal-image-loader图片加载类, 未初始化时用默认配置初始化 */
	protected ImageLoader initImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so the default configuration is applied only if
		// nothing has initialized it yet.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		return imageLoader;
	}

	/** 图片显示配置(同BaseFragment.initOptions) */
	protected DisplayImageOptions initOptions(int onLoading, int forEmptyUri, int onFail, int roundedBitmapDisplayer) {
		// roundedBitmapDisplayer is the corner radius in pixels for RoundedBitmapDisplayer. Images
		// are cached in memory and on disk and rotated according to their EXIF data.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(onLoading)
				.showImageForEmptyUri(forEmptyUri)
				.showImageOnFail(onFail).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(roundedBitmapDisplayer))
				.build();
	}
}
