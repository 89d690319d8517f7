package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息: 显示usercenter/info的资料(先显示已保存的Login*值, 再从服务器刷新)
 */
public class FmFragmentPersonInfo extends BaseFragment {
	private ImageView headImage;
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
		options = initOptions(R.drawable.head, R.drawable.head, R.drawable.head, 130);
		return view;
	}

	@Override
	protected void setData() {
		showInfo();
		getUserInfo();
	}

	/** 显示已保存的个人信息 */
	private void showInfo() {
		nickName.setText(text(AppUtil.getParam("LoginNickname", "游客")));
		phone.setText(text(AppUtil.getParam("LoginPHONE", "")));
		sex.setText(text(AppUtil.getParam("LoginSex", "")));
		age.setText(text(AppUtil.getParam("LoginAge", "")));
		String month = AppUtil.getParam("LoginBMonth", "");
		String day = AppUtil.getParam("LoginBDay", "");
		if ("-".equals(text(month)) || "-".equals(text(day))) {
			birthday.setText("-");
		} else {
			birthday.setText(month + "月" + day + "日");
		}
		taste.setText(text(AppUtil.getParam("LoginTaste", "")));
		address.setText(text(AppUtil.getParam("LoginAdress", "")));
		mMainActivity.imageLoader.displayImage(AppUtil.getParam("LoginAvatar", ""), headImage, options);
	}

	/** 空值显示为"-" */
	private String text(String value) {
		return StringUtil.isEmpty(value) || "null".equals(value) ? "-" : value;
	}

	/** 获取个人信息 */
	private void getUserInfo() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		String[] paramsArray = { "clientandroid" };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "usercenter/info", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						AppUtil.exitLogin(mMainActivity);
					} else if (response.getInt("code") == 200) {
						JSONObject data = response.getJSONObject("data");
						AppUtil.saveParam("LoginPHONE", data.isNull("username") ? "" : data.getString("username"));
						AppUtil.saveParam("LoginTaste", data.getString("flavor"));
						AppUtil.saveParam("LoginBMonth", data.getString("bmonth"));
						AppUtil.saveParam("LoginBDay", data.getString("bday"));
						AppUtil.saveParam("LoginNickname", data.isNull("nickname") ? "游客" : data.getString("nickname"));
						AppUtil.saveParam("LoginAvatar", data.getString("avatar"));
						AppUtil.saveParam("LoginAge", data.getString("age"));
						AppUtil.saveParam("LoginAdress", data.getString("location"));
						AppUtil.saveParam("LoginSex", data.getString("sex"));
						if (getView() != null) {
							showInfo();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
