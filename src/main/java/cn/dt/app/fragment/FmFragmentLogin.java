/*
 * Password login screen: it checks the entered name and password, posts the name and a
 * twice-MD5-hashed password to user/login, and on a 200 reply stores the user id, phone, hashed
 * password, flavor, birth month and day and nickname through AppUtil.saveParam. It then leaves by
 * popping itself and asking AppFragmentManager to pop FmFragmentRegister. setData(String) supplies
 * fromPage, the tag handed to the loading dialog.
 */
package cn.dt.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.ForgetPasswordActivity;
import cn.dt.app.R;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码登录
 */
public class FmFragmentLogin extends BaseFragment implements View.OnClickListener {

	private EditText editName;
	private EditText editPassword;
	private Button buttonLogin;
	/**
	 * Set through setData(String); null if that was never called, and passed as is to
	 * createLoadingDialog.
	 */
	private String fromPage;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentLogin"); // 统计页面

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentLogin");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("TAG", "FmFragmentLogin");
		View view = inflater.inflate(R.layout.login, null);
		initView(view);

		view.findViewById(R.id.forgetPassword).setOnClickListener(this);
		buttonLogin.setOnClickListener(this);

		return view;
	}

	private void initView(View view) {
		editName = (EditText) view.findViewById(R.id.editName);
		editPassword = (EditText) view.findViewById(R.id.editPassword);
		buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText("登录");
	}

	@Override
	protected void setData() {

	}

	public void setData(String fromPage) {
		this.fromPage = fromPage;
	}

	/**
	 * Validates in order and stops at the first problem: name non-empty, password non-empty, then
	 * at least 6 characters, so "12345" is rejected and "123456" passes.
	 */
	void buttonLoginClicked() {
		String name = editName.getText().toString();
		if (StringUtil.isEmpty(name)) {
			ToastUtil.showToastAllCustom(mMainActivity, "登录名不能为空", "tab04");
		} else {
			String password = editPassword.getText().toString();
			if (StringUtil.isEmpty(password)) {
				ToastUtil.showToastAllCustom(mMainActivity, "登录密码不能为空",
						"tab04");
			} else if (password.length() < 6) {
				ToastUtil.showToastAllCustom(mMainActivity, "登录密码为6位或以上",
						"tab04");
			} else {
				AsyncHttpClient httpClient = new AsyncHttpClient();
				RequestParams params = BaseUtil
						.getBaseRequestParams(mMainActivity);
				params.put("username", name);
				// The password is hashed with MD5 twice before sending; the same double hash of
				// the field is stored on success.
				params.put("userpass", MD5.md5(MD5.md5(password)));

				createLoadingDialog("提示", "努力登录中...", fromPage);

				httpClient.post(BaseUtil.BASE_PATH + "user/login", params,
						new JsonHttpResponseHandler() {
							// 请求失败回调
							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								cancelLoadingDialog();
								ToastUtil.showToastAllCustom(mMainActivity,
										"登录失败", "tab04");
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								// Non-JSON failures are forwarded with a null body so they get the
								// same dialog dismissal and toast.
								onFailure(statusCode, headers, throwable, (JSONObject) null);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									// Failing codes dismiss the dialog here and show the server's
									// message; the success path dismisses only after all values
									// are saved.
									if (response.getInt("code") != 200) {
										cancelLoadingDialog();
										ToastUtil.showToastAllCustom(
												mMainActivity,
												response.getString("message"),
												"tab04");
									} else {
										// Each value is read from the data object with get calls,
										// so a missing key throws and jumps to the catch before
										// the screen closes, with the earlier values already
										// saved.
										AppUtil.saveParam("LoginUID",
												Integer.valueOf(response
														.getJSONObject("data")
														.getInt("user_id")));
										AppUtil.saveParam("LoginPHONE",
												editName.getText().toString());
										AppUtil.saveParam(
												"LoginPW",
												MD5.md5(MD5
														.md5(editPassword
																.getText()
																.toString())));
										AppUtil.saveParam("LoginTaste",
												response.getJSONObject("data")
														.getString("flavor"));
										AppUtil.saveParam("LoginBMonth",
												response.getJSONObject("data")
														.getString("bmonth"));
										AppUtil.saveParam("LoginBDay", response
												.getJSONObject("data")
												.getString("bday"));
										AppUtil.saveParam(
												"LoginNickname",
												response.getJSONObject("data")
														.getString("nickname"));

										cancelLoadingDialog();
										// getFragmentManager returns null once the fragment is
										// detached, which can happen before this async reply
										// arrives.
										if (getFragmentManager() != null) {
											getFragmentManager()
													.popBackStackImmediate();
										}
										// Asks AppFragmentManager to pop FmFragmentRegister from
										// its stack as well.
										AppFragmentManager.getAppManager()
												.popBackStackFragment(
														FmFragmentRegister.class);

										FmFragmentTab02 fmtab02 = (FmFragmentTab02) AppFragmentManager
												.getAppManager()
												.getStracFragment(
														FmFragmentTab02.class);
									}
								} catch (JSONException e) {
									// The dialog is dismissed here too, since a parse error would
									// otherwise leave it showing.
									cancelLoadingDialog();
									e.printStackTrace();
								}
							}
						});
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonLogin:
			buttonLoginClicked();
			break;
		case R.id.forgetPassword:
			Intent intent = new Intent(mMainActivity,
					ForgetPasswordActivity.class);
			// The typed name is passed as LoginInputMobile so the forgot-password screen can start
			// from it.
			intent.putExtra("LoginInputMobile", editName.getText().toString());
			startActivity(intent);
			break;
		}
	}
}
