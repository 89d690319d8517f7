/*
 * Shows an intro panel and an application form, sends the form as a signed POST, and reports the
 * server's answer. The back and go buttons switch the intro and form panels, and the back button
 * leaves the fragment only when the intro panel is showing. On submit, six required fields are
 * checked in order, then every field plus a checkbox flag goes into the request, with a sign value
 * computed from the same values. The response callback clears the form and opens a two-button
 * dialog on success, logs out on 401, and otherwise toasts the server message.
 */
package cn.dt.app.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentTab03 extends BaseFragment implements OnClickListener, OnTouchListener {

	private RelativeLayout titleBackButton;
	/**
	 * Exactly one of these two panels is meant to be visible at a time; onClick and changeUI
	 * always hide one and show the other.
	 */
	private RelativeLayout helloLayout, formLayout;
	private CheckBox isShowRecommendCheckBox;
	
	
	/**
	 * Kept as a field so the dialog's own button listeners can dismiss it; it is assigned before
	 * show(), so it is set by the time a button is pressed.
	 */
	private Dialog dialog;
	/**
	 * These nine inputs are read on submit, all cleared after a successful reply, and each has its
	 * keyboard hidden when the scroll view is touched.
	 */
	EditText companyEdit,sizeEdit,addressEdit,contactDeptEdit,contactPersonEdit,contactPhoneEdit,recommendPersonEdit,recommendAddressEdit,recommendPhoneEdit;
	
	
	

	/**
	 * Paired with onPause under the same page name, so the analytics library can time how long
	 * this screen is shown.
	 */
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("FmFragmentTab03");
	}

	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("FmFragmentTab03");

	}

	/**
	 * Binds every view the other methods use and registers this fragment as click listener for
	 * three buttons and as touch listener for the scroll view; the fields are null until this
	 * runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.machine, null);
		companyEdit = (EditText) view.findViewById(R.id.companyEdit);
		sizeEdit = (EditText) view.findViewById(R.id.sizeEdit);
		addressEdit = (EditText) view.findViewById(R.id.addressEdit);
		contactDeptEdit = (EditText) view.findViewById(R.id.contactDeptEdit);
		contactPersonEdit = (EditText) view.findViewById(R.id.contactPersonEdit);
		contactPhoneEdit = (EditText) view.findViewById(R.id.contactPhoneEdit);
		recommendPersonEdit = (EditText) view.findViewById(R.id.recommendPersonEdit);
		recommendAddressEdit = (EditText) view.findViewById(R.id.recommendAddressEdit);
		recommendPhoneEdit = (EditText) view.findViewById(R.id.recommendPhoneEdit);
		helloLayout = (RelativeLayout) view.findViewById(R.id.helloLayout);
		formLayout = (RelativeLayout) view.findViewById(R.id.formLayout);
		isShowRecommendCheckBox = (CheckBox) view.findViewById(R.id.isShowRecommendCheckBox);
		
		view.findViewById(R.id.submitFormButton).setOnClickListener(this);
		view.findViewById(R.id.goFormButton).setOnClickListener(this);

		titleBackButton = (RelativeLayout) view.findViewById(R.id.titleBackButton);
		titleBackButton.setOnClickListener(this);
		((TextView)view.findViewById(R.id.titleText)).setText("抢鲜机");
		
		view.findViewById(R.id.scrollView).setOnTouchListener(this);

		return view;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// If the intro is showing the fragment is popped; otherwise the form is hidden and the
		// intro animates back in, staying on this fragment.
		case R.id.titleBackButton:
			// 返回按钮
			if(helloLayout.getVisibility() == View.VISIBLE){
				getFragmentManager().popBackStackImmediate();
			}else{
				formLayout.setVisibility(View.GONE);
				helloLayout.setVisibility(View.VISIBLE);
				helloLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_in1));
			}
			break;
		case R.id.goFormButton:
			// The back button is made visible here and hidden again only by changeUI.
			titleBackButton.setVisibility(View.VISIBLE);
			helloLayout.setVisibility(View.GONE);
			formLayout.setVisibility(View.VISIBLE);
			formLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity,R.anim.umspay_push_up_in));
			break;
		case R.id.submitFormButton:
			confirmButtonClicked() ;
			break;

		default:
			break;
		}
	}

	/**
	 * Returns at the first empty required field with a toast and sends nothing; the three
	 * recommend fields are optional and may be sent empty.
	 */
	private void confirmButtonClicked() {
		String company = companyEdit.getText().toString();
		if(StringUtil.isEmpty(company)){
			ToastUtil.showToastAllCustom(mMainActivity,"公司名称不能为空","tab03");
			return ;
		}
		String size = sizeEdit.getText().toString();
		if(StringUtil.isEmpty(size)){
			ToastUtil.showToastAllCustom(mMainActivity,"公司人数不能为空","tab03");
			return ;
		}
		String address = addressEdit.getText().toString();
		if(StringUtil.isEmpty(address)){
			ToastUtil.showToastAllCustom(mMainActivity,"地址邮编不能为空","tab03");
			return ;
		}
		String contactDept = contactDeptEdit.getText().toString();
		if(StringUtil.isEmpty(contactDept)){
			ToastUtil.showToastAllCustom(mMainActivity,"接洽部门不能为空","tab03");
			return ;
		}
		String contactPerson = contactPersonEdit.getText().toString();
		if(StringUtil.isEmpty(contactPerson)){
			ToastUtil.showToastAllCustom(mMainActivity,"接洽人不能为空","tab03");
			return ;
		}
		String contactPhone = contactPhoneEdit.getText().toString();
		if(StringUtil.isEmpty(contactPhone)){
			ToastUtil.showToastAllCustom(mMainActivity,"接洽人联系方式不能为空","tab03");
			return ;
		}
		String recommendPerson = recommendPersonEdit.getText().toString();
		String recommendAddress = recommendAddressEdit.getText().toString();
		String recommendPhone = recommendPhoneEdit.getText().toString();

		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("Company", company);
		params.put("Size", size) ;
		params.put("Address", address) ;
		params.put("ContactDept", contactDept) ;
		params.put("ContactPerson", contactPerson) ;
		params.put("ContactPhone", contactPhone) ;
		params.put("RecommendPerson",recommendPerson) ;
		params.put("RecommendAddress", recommendAddress) ;
		params.put("RecommendPhone",recommendPhone) ;
		// Flag is 1 when the checkbox is ticked, else 0; for example a ticked box adds the sign
		// entry "IsShowRecommend1".
		int i = 0 ;
		if(isShowRecommendCheckBox.isChecked()) i = 1 ;
		params.put("IsShowRecommend", i) ;

		// Each entry joins a key sent above with its value, in ASCII order of the keys, followed
		// by one fixed entry; a field added to params without a matching entry here is left out of
		// the sign input.
		String[] paramsArray = new String[] { "Address"+address, "Company"+company,"ContactDept"+contactDept,"ContactPerson"+contactPerson,"ContactPhone"+contactPhone,"IsShowRecommend"+i,"RecommendAddress"+recommendAddress,"RecommendPerson"+recommendPerson,"RecommendPhone"+recommendPhone, "Size"+size, "clientandroid" };
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		// The loading dialog opens before the post, and every callback closes it first, so it is
		// dismissed even when the JSON cannot be parsed.
		createLoadingDialog("提示", "努力提交中...", "tab03");
		client.post(BaseUtil.BASE_PATH + "user/applyVm",params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(getActivity(),
						"申请失败", "tab03");
			}

			// The cast picks the JSONObject overload, so a failure with a plain-text body shares
			// the same dialog dismissal and toast as a JSON failure.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					// Only code 200 counts as success; the checkbox keeps its state while the text
					// fields are cleared.
					if (response.getInt("code") == 200) {
						// 成功
						companyEdit.setText("");
						sizeEdit.setText("");
						addressEdit.setText("");
						contactDeptEdit.setText("");
						contactPersonEdit.setText("");
						contactPhoneEdit.setText("");
						recommendPersonEdit.setText("");
						recommendAddressEdit.setText("");
						recommendPhoneEdit.setText("");
						dialog() ;
					} else if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(getActivity(),
								response.getString("message"), "tab04");
						AppUtil.exitLogin(mMainActivity);
					} else {
						ToastUtil.showToastAllCustom(getActivity(),
								response.getString("message"), "tab03");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The first button only dismisses, leaving the now-empty form open for another application;
	 * the second dismisses, switches the host to tab 0 and pops this fragment.
	 */
	protected void dialog() {
		dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示",
				"申请成功", "再申请一台", "查看其他活动", "tab03",
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AppUtil.cancelLoadingBtnDialog(dialog);
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AppUtil.cancelLoadingBtnDialog(dialog);
						mMainActivity.tabHost.setCurrentTab(0) ;
						getFragmentManager().popBackStackImmediate();
					}
				}, true, true);
		dialog.show();

	}

	@Override
	protected void setData() {
		
	}

	/**
	 * Resets to the intro state with the back button hidden, the same state the back button's form
	 * branch returns to, except that branch leaves the back button visible.
	 */
	public void changeUI() {
		titleBackButton.setVisibility(View.GONE);
		formLayout.setVisibility(View.GONE);
		helloLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Any touch on the scroll view hides the soft keyboard for each input; returning false leaves
	 * the event unconsumed so the view can still scroll.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(companyEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(sizeEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(contactDeptEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(contactPersonEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(contactPhoneEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(recommendPersonEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(recommendAddressEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(recommendPhoneEdit.getWindowToken(), 0);

		return false;
	}

}
