/*
 * Runs a sign-up form: the user enters a phone number, SMS code, nickname and password, and can
 * optionally pick a month/day birthday on two wheels and a taste option from a sliding panel.
 * Clicks on all interactive views go through one onClick switch, which toggles the panels, starts
 * the SMS-code request, or validates the form and posts it. A 60-second countdown disables the
 * code button after each request, and onDestroy cancels it. On a successful sign-up the returned
 * user id and the form values are saved with AppUtil, and the fragment pops itself off the back
 * stack.
 */
package cn.dt.app.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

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

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentRegister extends BaseFragment implements
		View.OnClickListener {

	private EditText editName;
	private LinearLayout layoutBirthdayWheel;
	private EditText editPassword;
	private EditText editTelephone;
	private EditText editPhoneVeriCode;
	/**
	 * While the countdown runs, this button shows the remaining seconds and is not clickable.
	 */
	Button buttonGetPhoneVeriCode;
	Button buttonRegister,buttonLogin;

	private String birthday;
	private WheelView wheelDay;
	private WheelView wheelMonth;
	TextView textBirthdayVal,textValTaste,agreeText;
	RadioGroup radioGroupTaste;
	CheckBox isAgree;
	ScrollView scrollviewTaste;
	/**
	 * Static, so the month it reports is fixed when the class loads; wheelDateInit highlights that
	 * month on the month wheel.
	 */
	static Calendar cal = Calendar.getInstance();	
	/**
	 * Set through setData(String) and passed along to the toast, loading-dialog, login and
	 * web-view calls.
	 */
	private String fromPage;

	/**
	 * Sent as "no" with each code request and then incremented, so the first request sends 1 and
	 * the second sends 2.
	 */
	private int getVeriCodeNum=1;
	private MyCountDownTime myTime;
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page start and end to analytics under a fixed page name.
		MobclickAgent.onPageStart("FmFragmentRegister");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentRegister");
	}
	private void initView(View view) {
		wheelDay = (WheelView) view.findViewById(R.id.wheelDay);
		wheelMonth = (WheelView) view.findViewById(R.id.wheelMonth);
		editName = (EditText) view.findViewById(R.id.editName);
		editPassword = (EditText) view.findViewById(R.id.editPassword);
		editTelephone = (EditText) view.findViewById(R.id.editTelephone);
		editPhoneVeriCode = (EditText) view.findViewById(R.id.editPhoneVeriCode);
		agreeText=(TextView) view.findViewById(R.id.agreeText);
		radioGroupTaste=(RadioGroup) view.findViewById(R.id.radioGroupTaste);
		textBirthdayVal=(TextView) view.findViewById(R.id.textBirthdayVal);
		textValTaste=(TextView) view.findViewById(R.id.textValTaste);
		isAgree=(CheckBox) view.findViewById(R.id.isAgree);
		scrollviewTaste=(ScrollView) view.findViewById(R.id.scrollviewTaste);
		buttonRegister=(Button) view.findViewById(R.id.buttonRegister);
		buttonLogin=(Button) view.findViewById(R.id.buttonLogin);
		buttonGetPhoneVeriCode=(Button) view.findViewById(R.id.buttonGetPhoneVeriCode);
		layoutBirthdayWheel=(LinearLayout) view.findViewById(R.id.layoutBirthdayWheel);
		TextView titleText=(TextView) view.findViewById(R.id.titleText);
		// The title view is not kept in a field; its text is set once here.
		titleText.setText("注册会员");
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout params from a container are not applied to the root.
		View view = inflater.inflate(R.layout.register, null);
		Log.e("TAG","fragmentRegister");
		initView(view);
		// Must run after initView, because it uses the wheel fields that initView assigns.
		wheelDateInit();
		radioGroupTaste.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is -1 when the group's selection is cleared, and nothing is updated
				// then.
				if(checkedId!=-1){
					RadioButton  radioButton = (RadioButton) group.findViewById(checkedId);
					if(radioButton.isChecked()){
						scrollviewTaste.setVisibility(View.GONE);
						scrollviewTaste.startAnimation(AnimationUtils.loadAnimation(
								mMainActivity, R.anim.umspay_slide_down_out));
						// The label text copied here is what buttonRegisterClicked sends as
						// "flavor" and saves as "LoginTaste".
						textValTaste.setText(radioButton.getText().toString());
					}
				}
			}
		});
		buttonGetPhoneVeriCode.setOnClickListener(this);
		buttonLogin.setOnClickListener(this);
		buttonRegister.setOnClickListener(this);
		textValTaste.setOnClickListener(this);
		textBirthdayVal.setOnClickListener(this);
		agreeText.setOnClickListener(this);
		// setFlags replaces every paint flag rather than adding one, so anti-aliasing has to be
		// switched back on in the next line.
		agreeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		agreeText.getPaint().setAntiAlias(true);
		view.findViewById(R.id.confirmBirthday).setOnClickListener(this);
		return view;}

	@Override
	protected void setData() {

	}
	
	/**
	 * This overload takes the source page; the no-argument setData override does nothing.
	 */
	public void setData(String fromPage){
		this.fromPage=fromPage;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonGetPhoneVeriCode://获取手机验证码
			buttonGetPhoneVeriCodeClicked();
			break;
		case R.id.buttonLogin:
			mMainActivity.addFmFragmentLogin(fromPage);
			break;
		case R.id.textBirthdayVal:
			// When hiding, the slide-out animation starts before the view becomes GONE. When
			// showing, the view is made VISIBLE before the push-up animation starts.
			if(layoutBirthdayWheel.getVisibility()==View.VISIBLE){
				layoutBirthdayWheel.startAnimation(AnimationUtils.loadAnimation(mMainActivity,
						R.anim.umspay_slide_down_out));
				layoutBirthdayWheel.setVisibility(View.GONE);
			}else{
				layoutBirthdayWheel.setVisibility(View.VISIBLE);
				layoutBirthdayWheel.startAnimation(AnimationUtils.loadAnimation(mMainActivity,
						R.anim.umspay_push_up_in));
			}
			break;
		case R.id.textValTaste:
			if(scrollviewTaste.getVisibility()==View.VISIBLE){
				scrollviewTaste.startAnimation(AnimationUtils.loadAnimation(mMainActivity,
						R.anim.umspay_slide_down_out));
				scrollviewTaste.setVisibility(View.GONE);
			}else{
				scrollviewTaste.setVisibility(View.VISIBLE);
				scrollviewTaste.startAnimation(AnimationUtils.loadAnimation(mMainActivity,
						R.anim.umspay_push_up_in));
			}
			break;
		case R.id.confirmBirthday:
			// Wheel indices start at 0, so month index 2 and day index 14 produce "3月15日". This
			// label text later decides whether a birthday is sent at all.
			textBirthdayVal.setText((wheelMonth.getCurrentItem()+1)+"月"+(wheelDay.getCurrentItem()+1)+"日");
			layoutBirthdayWheel.startAnimation(AnimationUtils.loadAnimation(mMainActivity,
					R.anim.umspay_slide_down_out));
			layoutBirthdayWheel.setVisibility(View.GONE);
			break;
		case R.id.buttonRegister:
			buttonRegisterClicked();
			break;
		case R.id.agreeText:
			mMainActivity.addFmWebViewFragment("用户协议条款", BaseUtil.DT_PATH+"agree.html",fromPage);
			break;
		default:
			break;
		}

	}


	public void wheelDateInit() {
		// Calendar.MONTH is zero-based, which matches the month wheel's item indices.
		final int curMonth = cal.get(Calendar.MONTH);
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Any change on the month wheel rebuilds the day wheel, so its range follows the
				// selected month.
				updateDays(wheelMonth, wheelDay);
			}
		};

		// month
		String months[] = new String[] {"1", "2", "3", "4", "5","6", "7", "8", "9", "10", "11", "12" };
		wheelMonth.setViewAdapter(new DateArrayAdapter(mMainActivity, months, curMonth));
		// The month wheel always starts on January and the day wheel on its first item; the
		// highlight only marks the current month.
		wheelMonth.setCurrentItem(0);
		wheelMonth.addChangingListener(listener);

		// day
		updateDays(wheelMonth, wheelDay);
		wheelDay.setCurrentItem(0);
	}

	void updateDays(WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		// This calendar is today's date moved to the selected month. Its day-of-month, minus one,
		// becomes the day index to highlight.
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		int maxDays = 30;
		int currentMonth=month.getCurrentItem() + 1;
		switch (currentMonth) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			maxDays=31;
			break;
		case 2:
			maxDays=29;//2月按闰年天数
			break;
		}
		
		day.setViewAdapter(new DateNumericAdapter(mMainActivity, 1, maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1));
		// Keeps the selection inside the new range. With day index 30 (the 31st) selected,
		// switching to month index 1 (February, 29 days) gives min(29, 31) = 29, so index 28 is
		// selected.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
	}


	/**
	 * Month-wheel adapter that draws in sans-serif at size 16 and colors the item whose index
	 * equals currentValue.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(16);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The index is stored before the superclass builds the view, so configureTextView sees
			// which item it is styling when it is called during that build.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Day-wheel counterpart of DateArrayAdapter, showing the numbers minValue through maxValue.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(16);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Checks the fields in a fixed order: an 11-character phone number, a non-empty code, nickname
	 * and password, a password of at least six characters, and the agreement box. The first
	 * failure shows a toast and returns without a request.
	 */
	private void buttonRegisterClicked() {
		String mobile = editTelephone.getText().toString();// 手机号码
		if (StringUtil.isEmpty(mobile) || mobile.length()!=11) {
			ToastUtil.showToastAllCustom(mMainActivity, "手机号码不能为空或手机号码格式不正确",fromPage);
			return;
		}
		String veriCode = editPhoneVeriCode.getText().toString();
		if(StringUtil.isEmpty(veriCode)){
			ToastUtil.showToastAllCustom(mMainActivity, "验证码不能为空",fromPage);
			return;
		}
		String name = editName.getText().toString();
		if (StringUtil.isEmpty(name)) {
			ToastUtil.showToastAllCustom(mMainActivity, "用户名不能为空",fromPage);
			return;
		}
		String password = editPassword.getText().toString();
		if (StringUtil.isEmpty(password)) {
			ToastUtil.showToastAllCustom(mMainActivity, "用户密码不能为空",fromPage);
			return;
		}
		if (password.length()<6) {
			ToastUtil.showToastAllCustom(mMainActivity, "用户密吗为6位或以上",fromPage);
			return;
		}
		if(!isAgree.isChecked()){
			ToastUtil.showToastAllCustom(mMainActivity, "需要勾选同意条款",fromPage);
			return;
		}
		birthday=textBirthdayVal.getText().toString();//把生日拿出来
		//开始注册了
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = BaseUtil.getBaseRequestParams(mMainActivity);
		params.put("mobileno", mobile);
		// The password is MD5-hashed twice before sending, and the same double hash is saved on
		// success as "LoginPW".
		params.put("password", MD5.md5(MD5.md5(password)));
		params.put("vcode", veriCode);
		params.put("nickname", name);
		params.put("flavor", textValTaste.getText().toString());
		// If the birthday label is empty or exactly "--", empty strings are sent for bmonth and
		// bday. Otherwise the one-based wheel selections are sent.
		params.put("bmonth", !StringUtil.isEmpty(birthday)&&!"--".equals(birthday) ? wheelMonth.getCurrentItem() + 1 : "");
		params.put("bday", !StringUtil.isEmpty(birthday)&&!"--".equals(birthday) ? wheelDay.getCurrentItem() + 1 : "");
		// Every outcome of the post below, including a JSON parse error, calls
		// cancelLoadingDialog.
		createLoadingDialog("提示", "努力提交中...",fromPage);
		client.post(BaseUtil.BASE_PATH + "user/signup", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(mMainActivity, "注册失败",fromPage);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				// The text-response failure delegates to the JSON overload with a null body, so
				// both failure kinds dismiss the dialog and show the same toast.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// An HTTP success can still carry a non-200 "code"; in that case the server's
					// "message" is shown and the form stays open.
					if (response.getInt("code") != 200) {
						cancelLoadingDialog();
						ToastUtil.showToastAllCustom(mMainActivity, response.getString("message"),fromPage);
					} else {
						AppUtil.saveParam("RegisterUID", response.getJSONObject("data").getInt("user_id")); //注册成功	
						AppUtil.saveParam("LoginUID", response.getJSONObject("data").getInt("user_id")); 
						// These saved values are read from the fields again when the response
						// arrives, not from the locals used to build the request.
						AppUtil.saveParam("LoginPW", MD5.md5(MD5.md5(editPassword.getText().toString())));
						AppUtil.saveParam("LoginPHONE", editTelephone.getText().toString());
						AppUtil.saveParam("LoginTaste", textValTaste.getText().toString());
						// Stores "-" when no birthday was chosen, whereas the request sent an
						// empty string.
						AppUtil.saveParam("LoginBMonth", !StringUtil.isEmpty(birthday)&& !"--".equals(birthday) ? (wheelMonth.getCurrentItem() + 1) + "" : "-");
						AppUtil.saveParam("LoginBDay",  !StringUtil.isEmpty(birthday)&&!"--".equals(birthday) ?(wheelDay.getCurrentItem() + 1) + "" : "-");
						AppUtil.saveParam("LoginNickname", editName.getText().toString());
						cancelLoadingDialog();
						// The fragment manager is null-checked because the response may arrive
						// after the fragment is detached.
						if (getFragmentManager() != null) {
							getFragmentManager().popBackStackImmediate();//结束
						}
					}
				} catch (JSONException e) {
					// A missing "code", "data" or "user_id" key ends up here and is reported as a
					// failed sign-up.
					e.printStackTrace();
					cancelLoadingDialog();
					ToastUtil.showToastAllCustom(mMainActivity, "注册失败",fromPage);
				}

			}
		});
	}

	private void buttonGetPhoneVeriCodeClicked() {
		String mobile = editTelephone.getText().toString();// 手机号码
		if (StringUtil.isEmpty(mobile) || mobile.length()!=11) {
			ToastUtil.showToastAllCustom(mMainActivity, "手机号码不能为空或手机号码格式不正确",fromPage);
			return;
		}
		// The countdown starts before the request is sent and runs whatever the outcome, so the
		// button stays locked for 60 seconds even after a failure.
		myTime = new MyCountDownTime(60000, 1000);
		myTime.start();
		//获取验证码
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = BaseUtil.getBaseRequestParams(mMainActivity);
		params.put("mobileno", mobile);
		params.put("no", getVeriCodeNum++);//第几次获取
		client.post(BaseUtil.BASE_PATH+"sms/sendAuthCode", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.showToastAllCustom(mMainActivity, "获取验证码失败",fromPage);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Only a non-200 code is reported. A successful send shows nothing, and a JSON
					// parse error is only printed.
					if (response.getInt("code") != 200) {
						ToastUtil.showToastAllCustom(mMainActivity, response.getString("message"),fromPage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * Runs for the given duration and ticks once per interval, changing only the code button's
	 * text and clickability.
	 */
	class  MyCountDownTime extends CountDownTimer {
		public MyCountDownTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			buttonGetPhoneVeriCode.setText("获取验证码");
			buttonGetPhoneVeriCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The integer division truncates, so 59400 ms left shows as 59.
			buttonGetPhoneVeriCode.setText(millisUntilFinished /1000+"秒后重新获取");
			buttonGetPhoneVeriCode.setClickable(false);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks, so the timer does not keep updating the button after the
		// fragment is destroyed.
		if(myTime!=null){
			myTime.cancel();
		}
	}
	
}
