/*
 * Shows the signed-in user's profile from values saved under Login* keys in AppUtil. onCreateView
 * looks up the views and builds the rounded avatar options, then setData() fills them, showing a
 * dash for any empty value.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.StringUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

/**
 * 个人信息: 显示我的鲜食从usercenter/info保存的Login*资料
 */
public class FmFragmentPersonInfo extends BaseFragment {
	private ImageView headImage;
	/**
	 * Assigned in onCreateView, so setData() must not run before the view exists.
	 */
	private TextView nickName, phone, sex, age, birthday, taste, address;
	private DisplayImageOptions options;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentPersonInfo");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentPersonInfo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.person_info, null);
		((TextView) view.findViewById(R.id.titleText)).setText("个人信息");
		headImage = (ImageView) view.findViewById(R.id.headImage);
		nickName = (TextView) view.findViewById(R.id.nickName);
		phone = (TextView) view.findViewById(R.id.phone);
		sex = (TextView) view.findViewById(R.id.sex);
		age = (TextView) view.findViewById(R.id.age);
		birthday = (TextView) view.findViewById(R.id.birthday);
		taste = (TextView) view.findViewById(R.id.taste);
		address = (TextView) view.findViewById(R.id.address);
		// A radius of 130 pixels rounds the avatar. The head drawable is shown while loading, for
		// an empty URI and on failure.
		options = initOptions(R.drawable.head, R.drawable.head, R.drawable.head, 130);
		return view;
	}

	@Override
	protected void setData() {
		showInfo();
	}

	/** 显示已保存的个人信息 */
	private void showInfo() {
		// An unset nickname shows the default 游客 instead of a dash.
		nickName.setText(text(AppUtil.getParam("LoginNickname", "游客")));
		phone.setText(text(AppUtil.getParam("LoginPHONE", "")));
		sex.setText(text(AppUtil.getParam("LoginSex", "")));
		age.setText(text(AppUtil.getParam("LoginAge", "")));
		String month = AppUtil.getParam("LoginBMonth", "");
		String day = AppUtil.getParam("LoginBDay", "");
		// Both parts must be present. Month "5" and day "12" give "5月12日", while a missing day
		// turns the whole birthday into "-".
		if ("-".equals(text(month)) || "-".equals(text(day))) {
			birthday.setText("-");
		} else {
			birthday.setText(month + "月" + day + "日");
		}
		taste.setText(text(AppUtil.getParam("LoginTaste", "")));
		address.setText(text(AppUtil.getParam("LoginAdress", "")));
		// With no saved avatar, the empty URI makes the loader show the head drawable.
		mMainActivity.imageLoader.displayImage(AppUtil.getParam("LoginAvatar", ""), headImage, options);
	}

	/** 空值显示为"-" */
	private String text(String value) {
		// Unlike the order page's helper, the literal text "null" is shown as it is.
		return StringUtil.isEmpty(value) ? "-" : value;
	}
}
