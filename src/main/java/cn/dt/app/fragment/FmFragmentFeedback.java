/*
 * Lets the user type feedback and submit it. The title menu button starts the submit and the back
 * button leaves the screen. feedback() rejects empty text, then sends the text with a sign built
 * from the parameters as a POST to user/feedback, with a loading dialog shown while the request
 * runs. On a 200 code a success dialog appears and the fragment pops itself after a delay. A 401
 * code logs the user out, and any other code shows the server's message. The success dialog is
 * kept in a field, because the delayed Runnable closes it after onSuccess has returned.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentFeedback extends BaseFragment implements View.OnClickListener{
	private EditText feedbackContent;
	/**
	 * Set in onSuccess and read by the delayed Runnable, which runs after onSuccess has already
	 * returned.
	 */
	private Dialog dialog;
	
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so each visible period is
		// counted as one page view.
		MobclickAgent.onPageStart("FmFragmentFeedback");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentFeedback");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.feedback, null);
		feedbackContent=(EditText) fragmentView.findViewById(R.id.feedbackContent);
		fragmentView.findViewById(R.id.titleMenuButton).setOnClickListener(this);
		fragmentView.findViewById(R.id.titleBackButton).setOnClickListener(this);
		TextView titleText = (TextView) fragmentView.findViewById(R.id.titleText);
		titleText.setText("意见反馈");
		return fragmentView;
	}
	@Override
	protected void setData() {
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackButton: {
			// Hides the keyboard that the feedback EditText may have opened before the fragment is
			// popped.
			CommonUtil.setHideInputMethod(mMainActivity);
			getFragmentManager().popBackStackImmediate();
			break;
		}
		case R.id.titleMenuButton: {
			feedback();
			break;
		}
		default:
			break;
		}
	}
	
	private void feedback() {
		String content=feedbackContent.getText().toString();
		// Empty content only shows a toast; no request is sent and no dialog opens.
		if (StringUtil.isEmpty(content)) {
			ToastUtil.showToastAllCustom(mMainActivity, "内容不能为空", "tab04");
		}else{
			RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
			params.put("content", content);
			// Each string joins a parameter name with its value, e.g. content "hi" gives
			// "contenthi". The result of getSignNo is sent as the sign parameter.
			String[] paramsArray = new String[] { "content" + content, "clientandroid" };
			params.put("sign", BaseUtil.getSignNo(paramsArray));
			AsyncHttpClient client = new AsyncHttpClient();
			// Opened before the POST; both failure paths and onSuccess cancel it, so it closes
			// whatever the outcome.
			createLoadingDialog("提示", "努力提交中...", "tab04");
			client.post(BaseUtil.BASE_PATH + "user/feedback", params, new JsonHttpResponseHandler() {
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					cancelLoadingDialog();
					ToastUtil.showToastAllCustom(getActivity(), "反馈失败", "tab04");
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Sends text-body failures on to the JSON overload with a null body, so the
					// dialog is cancelled and the toast shown in one place.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					cancelLoadingDialog();
					try {
						// A missing code or message field throws JSONException, which is only
						// printed; the loading dialog has been cancelled already.
						if (response.getInt("code") == 200) {
							dialog=AppUtil.createLoadingBtnDialog(mMainActivity, "提示","提交成功，感谢您的宝贵意见！","OK","取消","tab04",
																							new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								},new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								},false,false);
							dialog.show();
							// The success dialog stays up for 2000 ms. Then it is closed and, unless
							// the user has left already, the fragment is popped, which returns to the
							// previous screen.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									AppUtil.cancelLoadingBtnDialog(dialog);
									if (getFragmentManager() != null) {
										getFragmentManager().popBackStackImmediate();
									}
								}
							}, 2000);
							
						} else if (response.getInt("code") == 401) {
							ToastUtil.showToastAllCustom(getActivity(),response.getString("message"), "tab04");
							// After the server's message is shown, AppUtil.exitLogin runs with the
							// host activity.
							AppUtil.exitLogin(mMainActivity);
						} else {
							// Any code other than 200 or 401 shows the server's message and leaves
							// the fragment open for the user to edit and resend.
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

}
