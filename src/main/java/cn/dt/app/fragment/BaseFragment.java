/*
 * Base class for the app's fragments. On attach it records the hosting MainActivity and registers
 * itself with AppFragmentManager, and it runs the subclass's setData once, on the first onStart.
 * It also supplies image-loader option presets, a delayed progress dialog driven by a Handler
 * message with what 100, two loading dialogs that share the loadingDialog field, login checks
 * backed by the stored LoginUID, city-button styling and a one-time guide page. On destroy it
 * unregisters from EventBus and calls onResume on the fragment that MainActivity reports as
 * current.
 */
package cn.dt.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.LoginActivity;
import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.StringUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {
	/**
	 * Set only when the host activity is a MainActivity; otherwise it stays null.
	 */
	public MainActivity mMainActivity;
	/** 是否禁用fragment切换动画 */
	public static boolean sDisableFragmentAnimations = false;

	/**
	 * Set in onDestroyView and never reset here, so subclasses can check it to skip view work
	 * after the view is gone.
	 */
	protected boolean isDestoryView = false;

	//是否已加载过页面数据
	private boolean tag = false;

	/**
	 * Caches in memory and on disk, uses the three drawable ids as placeholders for loading, an
	 * empty URI and failure, and rounds corners with the given radius.
	 */
	protected DisplayImageOptions initOptions(int onLoading,
											  int forEmptyUri, int onFail, int roundedBitmapDisplayer) {
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageOnLoading(onLoading)
				.showImageForEmptyUri(forEmptyUri)
				.showImageOnFail(onFail).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(roundedBitmapDisplayer))
				.build();
		return option;
	}

	/**
	 * Same as the four-argument initOptions, but without memory or disk caching.
	 */
	protected DisplayImageOptions initOptionsNoCache(int onLoading,int forEmptyUri, int onFail, int roundedBitmapDisplayer) {
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageOnLoading(onLoading)
				.showImageForEmptyUri(forEmptyUri)
				.showImageOnFail(onFail)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(roundedBitmapDisplayer))
				.build();
		return option;
	}

	/**
	 * Uses no placeholder images, clears the view before each load, caches in memory and on disk,
	 * and uses a rounding radius of 0.
	 */
	protected DisplayImageOptions initOptions() {
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		return option;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainActivity) {
			mMainActivity = (MainActivity) activity;
		}

		// Runs on every attach, ahead of the getParam and saveParam calls used by the login, city
		// and guide-page helpers below.
		AppUtil.init(activity);
		// 保存fragment
		AppFragmentManager.getAppManager().addFragment(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes a pending delayed progress-dialog request so that its handler, which calls
		// getResources, does not run after the fragment has left its activity.
		mHandler.removeMessages(100);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Makes the root view consume touches, so taps do not fall through to a view underneath
		// it.
		view.setClickable(true);

		// In a layout without a titleBackButton, findViewById returns null; the resulting
		// exception is swallowed so such fragments still work.
		try {
			view.findViewById(R.id.titleBackButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					getFragmentManager().popBackStackImmediate();
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		isDestoryView = true;
	}

	//点击返回按钮
	public void onBackPressed(){}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// 恢复当前显示的fragment
		Fragment f= mMainActivity.getCurrentFragment(this);
		if(f!=null){
			try {
				f.onResume();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// tag stays true for the life of the instance, so setData runs only once, even when
		// onStart runs again after the view is recreated.
		if(!tag) {
			setData();
		}
		tag = true;
	}

	/*** 设置fragment页面内容 */
	protected abstract void setData();

	protected void onFail() {
	}

	ProgressDialog mProgressDialog;
	/**
	 * A message with what 100 carries string resource ids in arg1 and arg2 and opens a titled
	 * progress dialog; any other what closes both dialogs. Returning false lets the Handler's own
	 * handleMessage run too.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 100) {
				int title = msg.arg1;
				int message = msg.arg2;
				showProgressDialog(getResources().getString(title),getResources().getString(message));
			}else{
				cancelProgressDialog();
				cancelLoadingDialog();
			}
			return false;
		}
	});
	protected void showProgressDialog(String title, String message) {
		// Removes a pending what-100 message first, so the delayed request cannot open a second
		// dialog over this one.
		mHandler.removeMessages(100);
		// The two true arguments make it indeterminate and cancelable with the back key; the next
		// line stops outside touches from cancelling it.
		mProgressDialog = ProgressDialog.show(getActivity(), title, message, true, true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();
	}

	protected void showProgressDialog() {
		mHandler.removeMessages(100);
		// Uses the progress_dialog style and shows no text; outside-touch cancelling is left at
		// the dialog's default.
		mProgressDialog = new ProgressDialog(getActivity(),
				R.style.progress_dialog);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();
	}

	/** 取消等待进度框 */
	protected void cancelProgressDialog() {
		// Also withdraws a delayed request, so calling this within 500 ms of
		// showProgressDialog(int, int) means no dialog appears at all.
		mHandler.removeMessages(100);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	protected void showProgressDialog(int title, int message) {
		// Posts the request 500 ms ahead, so quick operations never flash a dialog. For example,
		// work that finishes in 300 ms and calls cancelProgressDialog removes the message before
		// it is handled.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(100, title, message), 500);
	}

	private Dialog loadingDialog;

	/** 带动画加载框 */
	public void createLoadingDialog(String titleMsg, String msg, String fromPage) {//展示加载框
		// Only one loading dialog is tracked, so the old one is dismissed before the field is
		// overwritten.
		cancelLoadingDialog();
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.loadingImg);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.loading);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息
		loadingDialog = new Dialog(getActivity(), R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);// 点击外部不能取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		loadingDialog.show();
	}

	/** 取消加载框 */
	public void cancelLoadingDialog() {
		// Clearing the field makes repeated calls do nothing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/** 带按钮加载框 */
	protected void showLoadingDialog(String titleMsg, String msg, String btn1,
									 String btn2, View.OnClickListener btn1Click,
									 View.OnClickListener btn2Click, String fromPage,
									 boolean isShowBtn1, boolean isShowBtn2) {
		// Cancels a pending delayed progress dialog and dismisses any current loading dialog
		// before replacing loadingDialog.
		mHandler.removeMessages(100);
		cancelLoadingDialog();
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.loading_dialog_btn, null);//得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);//加载布局
		Button dialogBtn1 = (Button) v.findViewById(R.id.dialogConfirmBtn);//加载布局里面的两个按钮
		Button dialogBtn2 = (Button) v.findViewById(R.id.dialogCancelBtn);
		dialogBtn1.setText(btn1);//确认键名称
		dialogBtn2.setText(btn2);//取消键名称
		dialogBtn1.setOnClickListener(btn1Click);//确认键点击事件
		dialogBtn2.setOnClickListener(btn2Click);//取消键点击事件
		// GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
		if (!isShowBtn1) {
			dialogBtn1.setVisibility(View.GONE);
		}
		if (!isShowBtn2) {
			dialogBtn2.setVisibility(View.GONE);
		}
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);//提示文字
		tipTextView.setText(msg);//设置加载信息

		loadingDialog = new Dialog(getActivity(), R.style.loading_dialog);// 创建自定义样式dialog
		// Unlike createLoadingDialog, this does not change outside-touch cancelling.
		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		loadingDialog.show();
	}

	/** 返回按钮事件 */
	protected View.OnClickListener onClickListenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			// A shared back listener for subclasses; it pops the top back-stack entry at once, the
			// same as the title back button.
			getFragmentManager().popBackStackImmediate();
		}
	};

	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
									   int nextAnim) {
		Animation anim = null;
		// While the static flag is set, a zero-length anonymous Animation replaces every enter and
		// exit transition, so fragment changes show no visible animation.
		if (sDisableFragmentAnimations) {
			anim = new Animation() {
			};
			anim.setDuration(0);
		} else {
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return anim;
	}

	/**
	 * Back键
	 */
	public boolean onBackDown() {
		return false;
	}

	/**
	 * 设置顶部title文字
	 */
	protected void setTitle(String title) {
		((TextView) getView().findViewById(R.id.titleText)).setText(title);
	}

	/** 判断有无登录 */
	public boolean isLogin() {
		String u = AppUtil.getParam("LoginUID", "");
		// A user counts as logged in when LoginUID is stored, not empty and not "0". Otherwise
		// LoginActivity is started from mMainActivity and false is returned, so callers can simply
		// stop.
		if (!StringUtil.isEmpty(u) && !"0".equals(u)) {// 已登录
			return true;
		} else {// 未登录
			Intent intent = new Intent(mMainActivity, LoginActivity.class);
			startActivity(intent);
			return false;
		}
	}

	/** 判断有无登录的状态 */
	public boolean isLoginS() {
		// Same test as isLogin, but without opening the login screen.
		String u = AppUtil.getParam("LoginUID", "");
		if (!StringUtil.isEmpty(u) && !"0".equals(u)) {// 已登录
			return true;
		} else {// 未登录
			return false;
		}
	}

	/** 设置导航栏城市 */
	public void setCity(Button cityDefault, Button bjCity, Button shCity) {
		// Any stored province other than "北京市" is shown as 上海; when nothing is stored, the default
		// selects Beijing.
		if (AppUtil.getParam("LocationProvince", "北京市").equals("北京市")) {
			cityDefault.setText("北京");// 顶部城市
			bjCity.setBackgroundResource(R.drawable.city_check);// 北京背景
			shCity.setBackgroundResource(R.drawable.city_uncheck);// 上海背景
		} else {
			cityDefault.setText("上海");
			bjCity.setBackgroundResource(R.drawable.city_uncheck);
			shCity.setBackgroundResource(R.drawable.city_check);
		}

	}

	/** 设置导航栏城市 */
	public void setCity(TextView cityDefault, Button bjCity, Button shCity) {
		// Same logic as the Button overload, with a TextView as the title.
		if (AppUtil.getParam("LocationProvince", "北京市").equals("北京市")) {
			cityDefault.setText("北京");
			bjCity.setBackgroundResource(R.drawable.city_check);
			shCity.setBackgroundResource(R.drawable.city_uncheck);
		} else {
			cityDefault.setText("上海");
			bjCity.setBackgroundResource(R.drawable.city_uncheck);
			shCity.setBackgroundResource(R.drawable.city_check);
		}

	}

	// 跳转全屏点说页面
	protected void isShowPointPage(String usedPage, int currKey) {
		// usedPage is the preference key. An empty value means the guide has not been shown, so
		// the point page for currKey is added and "1" is saved, which makes later calls do
		// nothing.
		String pointPageUsed = AppUtil.getParam(usedPage, "");
		if (StringUtil.isEmpty(pointPageUsed)) {// 如果没有使用过
			mMainActivity.addPointPageFragment(currKey);
			AppUtil.saveParam(usedPage, "1");
		}
	}
}
