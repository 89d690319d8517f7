/*
 * Settings screen with a toggle for accepting anonymous gifts, links to the about and agreement
 * web pages, and a logout action. setData shows the toggle from the locally stored "AnonymousGift"
 * value. Tapping the toggle posts the new value to the server, stores it only on success, and
 * otherwise resets or flips the toggle depending on the failure.
 */
package cn.dt.app.fragment.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment {

	private ToggleButton check_box;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_layout, null);
		
		// ToggleButton has already flipped its checked state when this listener fires, so
		// setSwitch reads the newly chosen value.
		check_box = (ToggleButton) view.findViewById(R.id.check_box);
		check_box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSwitch();
			}
		});
		
		view.findViewById(R.id.aboutus).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMainActivity.addFmWebViewFragment("关于我们", BaseUtil.DT_PATH + "about.html", "tab04");
			}
		});
		
		view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMainActivity.addFmWebViewFragment("用户协议条款", BaseUtil.DT_PATH + "agree.html", "tab04");
				
			}
		});
	
		view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logout first pops all fragments and returns to tab 0, then clears the menu and
				// cart singletons and ends the login. Finally it posts the "vmRefresh" string
				// event so that EventBus subscribers can reload.
				mMainActivity.popBackAllFragments();
				mMainActivity.tabHost.setCurrentTab(0);
				MenuManager.getInstance().clearAll();
				CartManager.getInstance().clearAll();
				AppUtil.exitLogin(mMainActivity);
				EventBus.getDefault().post("vmRefresh");
			}
		});
		
		return view;
	}

	@Override
	protected void setData() {
		((TextView) getView().findViewById(R.id.titleText)).setText("设置");
		
		// Only an exact "1" shows the toggle as on. A missing value (the default) or anything else
		// shows it as off.
		if (AppUtil.getParam("AnonymousGift", "").equals("1")) {
			check_box.setChecked(true);
		} else {
			check_box.setChecked(false);
		}
		
	}
	
	private void setSwitch() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		// The chosen value is captured once as final for the callback. The sign input joins the
		// key and value, for example "accept_anonymous1", together with "clientandroid".
		final String acceptAnonymous = check_box.isChecked() ? "1" : "0";
		params.put("accept_anonymous", check_box.isChecked() 
				? "1" : "0");
		params.put("sign", BaseUtil.getSignNo(new String[]{"accept_anonymous" + (check_box.isChecked() ? "1" :
			"0"), "clientandroid"}));
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/setSwitch", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// On a network or parse failure the toggle is restored from the stored value
				// rather than simply flipped back.
				String anonymousGift = AppUtil.getParam("AnonymousGift", "");
				if ("1".equals(anonymousGift)) {
					check_box.setChecked(true);
				} else {
					check_box.setChecked(false);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failure with a string body is routed to the JSON overload with a null body, so
				// both failure kinds restore the toggle the same way.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// For code 401 the message is shown and the user is logged out with the toggle
					// left as tapped. Any other non-200 code shows the message and flips the
					// toggle back.
					if (response.getInt("code") != 200) {
						if (response.getInt("code") == 401) {
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
							AppUtil.exitLogin(mMainActivity);
						} else {
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
							check_box.setChecked(!check_box.isChecked());
						}
					} else {
						// 成功
						// Success stores the value the server accepted.
						AppUtil.saveParam("AnonymousGift", acceptAnonymous);
						
					}
				} catch (JSONException e) {
					// If "code" or "message" is missing, the exception is only printed, so the
					// toggle stays as tapped and the stored value is unchanged.
					e.printStackTrace();
				}
			}
		});

	}

}
