/*
 * Drives a user-centre screen that fills avatar, nickname, balance and red count badges from
 * signed form posts to several server endpoints. Counts of new coupons, messages and uncollected
 * orders are judged against per-phone "last seen id" values kept through AppUtil, and the coupon
 * and order counts are also pushed to the FmFragmentTab01 instance in fm1. Two toggles are cached
 * locally and rolled back if the server refuses them. A reminder toggle plus hour and minute
 * wheels open or close an alarm through AlarmUtil. From onCreateView until onDestroyView the
 * fragment observes the WaitNumber singleton and mirrors its number on the uncollected-order
 * badge.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.model.WaitNumber;
import cn.dt.app.parser.CouponParser;
import cn.dt.app.parser.MyMessageParser;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.AlarmUtil;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.BigDecimalUtil;
import cn.dt.app.util.DBHelper;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的鲜食
 */
public class FmFragmentTab04 extends BaseFragment implements OnClickListener, Observer {
	/**
	 * Which switch the last tap came from: 1 for the message board toggle, 2 for the anonymous
	 * gift toggle; setSwitch copies it into a final before posting.
	 */
	private int type = 1;
	private ToggleButton messageBroadCheck;
	private TextView noTakeMealImagePop;
	private TextView noPMealLayoutPop;
	private TextView myMessageImagePop;
	private TextView myCouponPop;
	private TextView noTakeBoardTime;
	private ToggleButton noTakeBoardCheck;
	private ToggleButton anonymousGiftCheck;
	private LinearLayout birthdayLayout;
	/**
	 * One shared dialog reference; every method that shows a dialog first cancels whatever is
	 * stored here, then replaces it, so only the newest prompt is tracked.
	 */
	private Dialog dialog;
	/**
	 * Coordinates taken from a type "1" push in refreshUI and handed on when the user taps the
	 * settings button in responseSettingVmDialog.
	 */
	private String nearX, nearY;
	private ImageView headImgBut;
	private TextView nickName;
	private static final int THUMB_SIZE = 150;
	private TextView userMoney;
	private DisplayImageOptions options;
	private ImageView	menuImageView;

	/**
	 * Static and created once when the class loads, so wheelDateInit starts the wheels at that
	 * load-time hour and minute, not at the moment the view is built.
	 */
	static Calendar cal = Calendar.getInstance();
	private WheelView wheelHours;
	private WheelView wheelMinutes;

	/**
	 * Looked up once when this fragment is constructed; the badge handlers call into it without a
	 * null check, so that fragment must already be registered with AppFragmentManager.
	 */
	FmFragmentTab01 fm1 = (FmFragmentTab01) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab01.class);
	/**
	 * Created in onCreateView; initView queries it for the reminder state, and the confirm button
	 * passes it to AlarmUtil.openAlarm.
	 */
	private DBHelper dbHelper;

	

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so each visible period is
		// reported as one page view.
		MobclickAgent.onPageStart("FmFragmentTab04");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentTab04");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the addObserver in onCreateView; without it the singleton would keep calling
		// update() on badge views that no longer exist.
		WaitNumber.getWait().deleteObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters here: dbHelper must exist before initView queries it, and initView must
		// assign the wheel fields before wheelDateInit configures them.
		View view = inflater.inflate(R.layout.tab04, null);
		WaitNumber number = WaitNumber.getWait();
		number.addObserver(this);
		dbHelper = new DBHelper(mMainActivity);
		initView(view);
		wheelDateInit();
		// The head drawable is used for the loading, empty and failure images of the avatar;
		// setData and getUserInfo pass these options when loading it.
		options = initOptions(R.drawable.head, R.drawable.head, R.drawable.head, 130);
		return view;
	}

	/**
	 * Looks up every view and makes this fragment the click handler for the rows, so all
	 * navigation is routed through the single switch in onClick.
	 */
	private void initView(View view) {
		birthdayLayout = (LinearLayout) view.findViewById(R.id.birthdayLayout);
		birthdayLayout.setOnClickListener(this);
		view.findViewById(R.id.return_link_text).setOnClickListener(this);
		view.findViewById(R.id.confirmDateButton).setOnClickListener(this);
		view.findViewById(R.id.myCouponLayout).setOnClickListener(this);
		view.findViewById(R.id.myVm).setOnClickListener(this);
		view.findViewById(R.id.myFeedback).setOnClickListener(this);
		view.findViewById(R.id.myInvoice).setOnClickListener(this);
		view.findViewById(R.id.returnOrderList).setOnClickListener(this);
		view.findViewById(R.id.myOrderList).setOnClickListener(this);
		view.findViewById(R.id.noTakeMealLayout).setOnClickListener(this);
		view.findViewById(R.id.callClientServerLayout).setOnClickListener(this);
		view.findViewById(R.id.noPMealLayout).setOnClickListener(this);
		view.findViewById(R.id.myMessageLayout).setOnClickListener(this);
		wheelHours = (WheelView) view.findViewById(R.id.wheelHours);
		wheelMinutes = (WheelView) view.findViewById(R.id.wheelMinutes);
		view.findViewById(R.id.myMessageLayout).setOnClickListener(this);
		view.findViewById(R.id.us_layout).setOnClickListener(this);
		view.findViewById(R.id.user_money).setOnClickListener(this);
		userMoney = (TextView) view.findViewById(R.id.user_money);
		userMoney.setOnClickListener(this);
		headImgBut = (ImageView) view.findViewById(R.id.headImgBut);
		headImgBut.setOnClickListener(this);
		nickName = (TextView) view.findViewById(R.id.nick_name);
		noTakeBoardTime = (TextView) view.findViewById(R.id.noTakeBoardTime);
		noTakeMealImagePop = (TextView) view.findViewById(R.id.noTakeMealImagePop);
		myMessageImagePop = (TextView) view.findViewById(R.id.myMessageImagePop);
		myCouponPop = (TextView) view.findViewById(R.id.myCouponPop);
		noPMealLayoutPop = (TextView) view.findViewById(R.id.noPMealLayoutPop);
		menuImageView = (ImageView) view.findViewById(R.id.titleMenuButton);
		menuImageView.setOnClickListener(this);
		menuImageView.setImageResource(R.drawable.setting_icon);
		((TextView) view.findViewById(R.id.titleText)).setText("我的鲜食");
		messageBroadCheck = (ToggleButton) view.findViewById(R.id.messageBoardCheck);
		anonymousGiftCheck = (ToggleButton) view.findViewById(R.id.anonymousGiftCheck);
		noTakeBoardCheck = (ToggleButton) view.findViewById(R.id.noTakeBoardCheck);

		// Turning the reminder on only reveals the time text and the picker; the alarm itself is
		// set later by the confirm button. Turning it off closes the alarm at once and hides both
		// views.
		noTakeBoardCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					noTakeBoardTime.setVisibility(View.VISIBLE);
					birthdayLayout.setVisibility(View.VISIBLE);
				} else {
					AlarmUtil.closeAlarm(mMainActivity);
					noTakeBoardTime.setVisibility(View.GONE);
					birthdayLayout.setVisibility(View.GONE);
				}
			}
		});

		noTakeBoardTime.setOnClickListener(this);
		messageBroadCheck.setOnClickListener(this);
		anonymousGiftCheck.setOnClickListener(this);
		// setChecked fires the listener above only when the state actually changes. When a
		// reminder is stored, the saved time is shown, with "16:00" when none was saved; the
		// switch itself is not set here.
		if (!dbHelper.queryByshowtip("1")) {
			noTakeBoardCheck.setChecked(false);
		} else {
			noTakeBoardTime.setVisibility(View.VISIBLE);
			noTakeBoardTime.setText(AppUtil.getParam("AlarmTakeTime", "16:00"));
		}
		// Counts are fetched only for a logged-in user.
		if (isLoginS())
			getCount();
	}

	/**
	 * Builds three "last seen" ids, each read under the key of the login phone followed by a fixed
	 * suffix. With phone "" and a stored coupon id "12", the key is "LastMyCouponId", the post
	 * carries max_coupon_id=12 and the sign list holds "max_coupon_id12". A stored value that is
	 * not a number makes Integer.parseInt throw before any request is sent.
	 */
	public void getCount() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("max_coupon_id",
				Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0")));
		params.put("max_news_id",
				Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0")));
		params.put("max_order_id",
				Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0")));
		String max_coupon_id = "max_coupon_id"
				+ Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0"));
		String max_news_id = "max_news_id"
				+ Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0"));
		String max_order_id = "max_order_id"
				+ Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0"));
		// Each signed parameter appears as its name joined to its value, plus "clientandroid";
		// changing a posted value without changing its string here would make the sign disagree
		// with the request.
		String[] paramsArray = { max_coupon_id, max_news_id, "clientandroid", max_order_id };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/getNotifyNums", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 取消loading对话框
				cancelLoadingDialog();
				Log.e("TAG", "response :" + response.toString());
				try {
					// All four counts are read as strings before the null check below, so a
					// missing key throws JSONException into the catch. Any non-"0" count shows the
					// main pop image. A badge whose count is "0" is not hidden here and keeps
					// whatever visibility it had.
					if (response.getInt("code") == 200) {
						JSONObject jsonObject = response.getJSONObject("data");
						String coupon_nums = jsonObject.getString("coupon_nums");
						String news_nums = jsonObject.getString("news_nums");
						String order_nums = jsonObject.getString("order_nums");
						String unEvaluated_nums = jsonObject.getString("unEvaluated_nums");
						if (jsonObject != null) {
							if (!"0".equals(coupon_nums) || !"0".equals(news_nums) || !"0".equals(unEvaluated_nums)|| !"0".equals(order_nums)) {
								mMainActivity.showPopImage();
							}
							if (!"0".equals(coupon_nums)) {
								myCouponPop.setText(coupon_nums);
								myCouponPop.setVisibility(View.VISIBLE);
								// The coupon and order counts are parsed to int only for fm1; a
								// non-numeric count throws into the catch after this badge has
								// already been shown.
								fm1.setCouponCount(Integer.parseInt(coupon_nums));
							}
							if (!"0".equals(news_nums)) {
								myMessageImagePop.setText(news_nums);
								myMessageImagePop.setVisibility(View.VISIBLE);
							}
							if (!"0".equals(unEvaluated_nums)) {
								noPMealLayoutPop.setText(unEvaluated_nums);
								noPMealLayoutPop.setVisibility(View.VISIBLE);
							}
							if (!"0".equals(order_nums)) {
								noTakeMealImagePop.setText(order_nums);
								noTakeMealImagePop.setVisibility(View.VISIBLE);
								fm1.setNoTakeMealCount(Integer.parseInt(order_nums));
							}

						} else {
							noTakeMealImagePop.setVisibility(View.GONE);
							myMessageImagePop.setVisibility(View.GONE);
							myCouponPop.setVisibility(View.GONE);
							noPMealLayoutPop.setVisibility(View.GONE);
							mMainActivity.hidePopImage();
							
						}
					} else if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						AppUtil.exitLogin(mMainActivity);
					} else {
						// Any other code hides all four badges and the main pop image.
						noTakeMealImagePop.setVisibility(View.GONE);
						myMessageImagePop.setVisibility(View.GONE);
						myCouponPop.setVisibility(View.GONE);
						noPMealLayoutPop.setVisibility(View.GONE);
						mMainActivity.hidePopImage();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

	}
	
	/**
	 * Hides only three badges; the evaluation badge and the main pop image are left as they are.
	 */
	public void cancelCount(){
		noTakeMealImagePop.setVisibility(View.GONE);
		myMessageImagePop.setVisibility(View.GONE);
		myCouponPop.setVisibility(View.GONE);
	}

	/**
	 * Initializes wheel time picker
	 */
	public void wheelDateInit() {
		// Both wheels start at zero, so an item index equals its value: for 16:05,
		// setCurrentItem(16) and setCurrentItem(5) select those values directly.
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);

		// One listener is shared by both wheels, so turning either one rewrites the whole time
		// text.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wheelHours.setViewAdapter(new DateNumericAdapter(mMainActivity, 0, 23, curHour));
		wheelHours.setCurrentItem(curHour);
		wheelHours.addChangingListener(listener);

		wheelMinutes.setViewAdapter(new DateNumericAdapter(mMainActivity, 0, 59, curMinute));
		wheelMinutes.setCurrentItem(curMinute);
		wheelMinutes.addChangingListener(listener);
	}

	/**
	 * Shows the selected hour and minute as HH:mm in the reminder time text
	 */
	void updateDays() {
		// Pads each part below 10 with a leading zero: hour 7 and minute 5 give "07:05", hour 16
		// and minute 30 give "16:30".
		noTakeBoardTime.setText(
				(wheelHours.getCurrentItem() < 10 ? "0" + wheelHours.getCurrentItem() : wheelHours.getCurrentItem())
						+ ":" + (wheelMinutes.getCurrentItem() < 10 ? "0" + wheelMinutes.getCurrentItem()
								: wheelMinutes.getCurrentItem()));

	}

	/**
	 * 获取未取餐数量
	 */
	public void reloadNoTakeMealCount() {
		// Asks for page 1 with up to 300 orders under flag 4 and uses the list size as the
		// uncollected count, so a larger backlog shows at most 300, the page size.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("limit", 300);
		params.put("flag", 4);
		String[] paramsArray = { "limit300", "page1", "clientandroid", "flag4" };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "usercenter/orderList", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A failed request hides the badge rather than leaving a stale count.
				noTakeMealImagePop.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 取消loading对话框
				cancelLoadingDialog();
				try {
					if (response.getInt("code") == 200) {
						NoTakeMealParser parser = new NoTakeMealParser();
						List<NoTakeMealParser.NoTakeMealModel> listModel = (List<NoTakeMealParser.NoTakeMealModel>) parser
								.parser(response);
						// A null or empty list hides the badge; otherwise the size goes both to
						// the badge and to fm1.
						if (listModel != null && listModel.size() > 0) {
							noTakeMealImagePop.setText("" + listModel.size());
							noTakeMealImagePop.setVisibility(View.VISIBLE);
							fm1.setNoTakeMealCount(listModel.size());
						} else {
							noTakeMealImagePop.setVisibility(View.GONE);
						}
					} else if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						AppUtil.exitLogin(mMainActivity);
					} else {
						noTakeMealImagePop.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	protected void setData() {
		// Missing MessageBroad or AnonymousGift values default to "1" and are saved, so both
		// switches start on the first time. setChecked here posts nothing, because setSwitch runs
		// from onClick, not from a checked-change listener.
		String m = AppUtil.getParam("MessageBroad", "");
		String a = AppUtil.getParam("AnonymousGift", "");
		if (StringUtil.isEmpty(m)) {
			AppUtil.saveParam("MessageBroad", "1");
			m = "1";
		}
		if (StringUtil.isEmpty(a)) {
			AppUtil.saveParam("AnonymousGift", "1");
			a = "1";
		}
		if (m.equals("1")) {
			messageBroadCheck.setChecked(true);
		} else {
			messageBroadCheck.setChecked(false);
		}
		if (a.equals("1")) {
			anonymousGiftCheck.setChecked(true);
		} else {
			anonymousGiftCheck.setChecked(false);
		}
		String u = AppUtil.getParam("LoginUID", "");
		// Cached avatar and nickname are shown only for a non-empty LoginUID other than "0".
		// getUserInfo then refreshes both from the server either way.
		if (!StringUtil.isEmpty(u) && !"0".equals(u)) {
			mMainActivity.imageLoader.displayImage(AppUtil.getParam("LoginAvatar", ""), headImgBut, options);
			nickName.setText(AppUtil.getParam("LoginNickname", "游客"));
		}
		getUserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headImgBut:
			mMainActivity.addFmFragmentPersonInfo();
			break;
		case R.id.birthdayLayout:
		// The time text and the picker row share one handler. Hiding the picker this way also
		// unchecks the reminder switch; if it was on, its listener closes the alarm and hides the
		// time text.
		case R.id.noTakeBoardTime: {
			if (birthdayLayout.getVisibility() == View.VISIBLE) {
				birthdayLayout.setVisibility(View.GONE);
				noTakeBoardCheck.setChecked(false);
			} else {
				birthdayLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.us_layout:
		case R.id.user_money:
			mMainActivity.addUsmainActivity();
			break;
		case R.id.noTakeMealLayout: {
			mMainActivity.addFmFragmentNoTakeMeal("tab04", "-1");
			break;
		}
		// Opening messages clears this badge and the main pop image, even if coupon or order
		// counts are still non-zero.
		case R.id.myMessageLayout: {
			mMainActivity.addFmFragmentMyMessage();
			myMessageImagePop.setVisibility(View.GONE);
			mMainActivity.hidePopImage();
			break;
		}
		// Clears the coupon badge both here and on fm1 so the two screens agree.
		case R.id.myCouponLayout: {
			mMainActivity.addFmFragmentCoupon();
			myCouponPop.setVisibility(View.GONE);
			fm1.setCouponCountGONE();
			break;
		}
		case R.id.noPMealLayout: {
			mMainActivity.addFmFragmentEvalOrder();
			noPMealLayoutPop.setVisibility(View.GONE);
			break;
		}
		case R.id.returnOrderList: {
			mMainActivity.addFmFragmentReturnOrder();
			break;
		}
		case R.id.return_link_text: {
			mMainActivity.addFmWebViewFragment("退订须知", BaseUtil.RETURN_URL, "tab04");
			break;
		}
		case R.id.myOrderList: {
			mMainActivity.addFmFragmentMyOrder();
			break;
		}
		case R.id.myVm: {
			mMainActivity.addFmFragmentMyVm();
			break;
		}
		case R.id.myInvoice: {
			mMainActivity.addFmFragmentInvoice();
			break;
		}
		case R.id.callClientServerLayout: {

			// Any earlier dialog is cancelled first, so a second tap never stacks a second prompt.
			// The confirm button places the call with ACTION_CALL, which dials directly and needs
			// the CALL_PHONE permission.
			AppUtil.cancelLoadingBtnDialog(dialog);
			dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "400-000-0000", "呼叫", "取消", "tab04",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
							startActivity(intent);
							AppUtil.cancelLoadingBtnDialog(dialog);
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtil.cancelLoadingBtnDialog(dialog);
						}
					}, true, true);
			dialog.show();
			break;
		}
		// By the time onClick runs, the ToggleButton has already flipped its checked state, so
		// setSwitch reads and posts the new value. type must be set first because setSwitch reads
		// it to know which toggle to roll back or save.
		case R.id.messageBoardCheck: {
			type = 1;
			setSwitch();
			break;
		}
		case R.id.anonymousGiftCheck: {
			type = 2;
			setSwitch();
			break;
		}
		case R.id.myFeedback: {
			mMainActivity.addFmFragmentFeedback();
			break;
		}
		// Hides the picker, refreshes the shown time and schedules the reminder at the chosen hour
		// and minute, passing 99 and dbHelper along to AlarmUtil.
		case R.id.confirmDateButton:
			birthdayLayout.setVisibility(View.GONE);
			updateDays();
			AlarmUtil.openAlarm(mMainActivity, "取餐提醒", "取餐提醒", 99, wheelHours.getCurrentItem(),
					wheelMinutes.getCurrentItem(), dbHelper);
			
			break;
		case R.id.titleMenuButton:
			mMainActivity.addFmFragmentSetting();
			break;
		default:

			break;
		}
	}

	/**
	 * Appends the current time in milliseconds to the given prefix, or returns the milliseconds
	 * alone when the prefix is null, giving a string that differs from call to call.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Dispatches a push payload on its "type": "1" stores x and y, then offers the settings
	 * dialog; "3", "4" and "5" show the message dialog; any other type is ignored. A missing key
	 * throws JSONException, which is logged.
	 */
	public void refreshUI(JSONObject obj) {
		try {
			String type = obj.getString("type");
			if ("1".equals(type)) {
				nearX = obj.getString("x");
				nearY = obj.getString("y");
				responseSettingVmDialog(obj.getString("alert"));
			} else if ("3".equals(type) || "4".equals(type)) {
				responseMyMessageDialog(obj.getString("alert"));
			} else if ("5".equals(type)) {
				responseMyMessageDialog(obj.getString("alert"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 响应设置提示dialog
	 */
	public void responseSettingVmDialog(String message) {
		// Cancels any previous dialog. The set button opens the default-location screen with the
		// nearX and nearY stored by refreshUI, so refreshUI must run first.
		AppUtil.cancelLoadingBtnDialog(dialog);
		dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", message, "设置", "忽略", "tab02", new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.cancelLoadingBtnDialog(dialog);
				mMainActivity.addFmFragmentDefaultLocal("tab04", nearX, nearY);
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);
		dialog.show();
	}

	/**
	 * Fetches up to 1000 coupons and counts those whose id is above the stored last-seen id. With
	 * a last id of 10 and coupons 9, 11 and 12, number is 2 and the badge shows "2". A null or
	 * empty list changes nothing.
	 */
	public void getCouponNum() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("limit", 1000);
		String[] paramsArray = { "clientandroid", "limit1000", "page1" };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "coupon/couponList", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						CouponParser parser = new CouponParser();
						List<CouponParser.CouponModel> tempList = (List<CouponParser.CouponModel>) parser
								.parser(response);
						if (tempList != null && tempList.size() > 0) {
							int lastCouponId = Integer.parseInt(
									AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0"));
							int number = 0;
							for (int i = 0, length = tempList.size(); i < length; i++) {
								if (Integer.parseInt(tempList.get(i).coupon_id) > lastCouponId)
									number++;
							}
							if (number != 0) {
								myCouponPop.setVisibility(View.VISIBLE);
								myCouponPop.setText("" + number);
								// Shows the count on the local badge, on fm1 and through the main
								// pop image together.
								fm1.setCouponCount(number);
								mMainActivity.showPopImage();
							} else {
								myCouponPop.setVisibility(View.GONE);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});

	}

	/**
	 * 响应我的消息dialog
	 */
	public void responseMyMessageDialog(String message) {
		// OK clears the message badge before opening the message list; "忽略" (ignore) only closes
		// the dialog.
		AppUtil.cancelLoadingBtnDialog(dialog);
		dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", message, "OK", "忽略", "tab02", new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.cancelLoadingBtnDialog(dialog);
				myMessageImagePop.setVisibility(View.GONE);
				mMainActivity.addFmFragmentMyMessage();

			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);
		dialog.show();
	}

	/**
	 * 查询未读消息中心
	 */
	public void compareMyMessage() {
		// Requests a single message per page, so when the server honours limit 1 the count below
		// is 0 or 1 and only says whether the newest message is unseen.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("limit", 1);
		String[] paramsArray = { "limit1", "page1", "clientandroid" };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/messageList", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						MyMessageParser parser = new MyMessageParser();
						List<MyMessageParser.MyMessageModel> tempList = (List<MyMessageParser.MyMessageModel>) parser
								.parser(response);
						if (tempList != null && tempList.size() > 0) {
							int lastMyMessageId = Integer.parseInt(
									AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0"));
							int number = 0;
							for (int i = 0, length = tempList.size(); i < length; i++) {
								// Counts a message as new when its id is above the last-seen id
								// stored under the current login phone.
								if (Integer.parseInt(tempList.get(i).getId()) > lastMyMessageId)
									number++;
							}
							if (number != 0) {
								myMessageImagePop.setVisibility(View.VISIBLE);
								myMessageImagePop.setText("" + number);
								mMainActivity.showPopImage();
							} else {
								myMessageImagePop.setVisibility(View.GONE);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 获取个人信息
	 */
	public void getUserInfo() {
		// Only "clientandroid" is signed because no extra parameters are posted. On 200, the
		// balance request is chained after the profile is saved; 401 logs the user out; any other
		// code clears the views and every cached profile field.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		String[] paramsArray = { "clientandroid" };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "usercenter/info", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200 || response.getInt("code") == 401) {
						if (response.getInt("code") == 401) {
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
							AppUtil.exitLogin(mMainActivity);
						} else {
							JSONObject data = response.getJSONObject("data");
							// A JSON null nickname falls back to the guest name. The other fields
							// use getString, so a missing key throws partway through and leaves
							// the saves made so far in place.
							nickName.setText(data.isNull("nickname") ? "游客" : data.getString("nickname"));
							mMainActivity.imageLoader.displayImage(data.getString("avatar"), headImgBut, options);
							// Saving LoginPHONE changes the prefix of the last-seen-id keys read
							// by getCount, getCouponNum and compareMyMessage.
							AppUtil.saveParam("LoginPHONE", data.isNull("username") ? "" : data.getString("username"));
							AppUtil.saveParam("LoginTaste", response.getJSONObject("data").getString("flavor"));
							AppUtil.saveParam("LoginBMonth", response.getJSONObject("data").getString("bmonth"));
							AppUtil.saveParam("LoginBDay", response.getJSONObject("data").getString("bday"));
							AppUtil.saveParam("LoginNickname", data.isNull("nickname") ? "游客" : data.getString("nickname"));
							AppUtil.saveParam("LoginAvatar", data.getString("avatar"));
							AppUtil.saveParam("LoginAge", response.getJSONObject("data").getString("age"));
							AppUtil.saveParam("LoginAdress", response.getJSONObject("data").getString("location"));
							AppUtil.saveParam("LoginSex", response.getJSONObject("data").getString("sex"));
							AppUtil.saveParam("LoginIsReward", response.getJSONObject("data").getString("isReward"));
							getUserMoney();
							
						}
					} else {
						// Resets the visible profile and blanks every cached login field, so later
						// reads fall back to their defaults.
						nickName.setText("");
						userMoney.setText("鲜食币 ");
						mMainActivity.imageLoader.displayImage("drawable://2130837653", headImgBut, options);
						AppUtil.saveParam("LoginPHONE", "");
						AppUtil.saveParam("LoginTaste", "");
						AppUtil.saveParam("LoginBMonth", "");
						AppUtil.saveParam("LoginBDay", "");
						AppUtil.saveParam("LoginNickname","");
						AppUtil.saveParam("LoginAvatar", "");
						AppUtil.saveParam("LoginAge", "");
						AppUtil.saveParam("LoginAdress", "");
						AppUtil.saveParam("LoginSex", "");
						AppUtil.saveParam("LoginIsReward","");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * 获取鲜币信息
	 */
	public void getUserMoney() {
		// Only code 200 changes anything; otherwise the previous balance text stays.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		String[] paramsArray = {"clientandroid"};
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH+"usercenter/moneyInfo", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						JSONObject data = response.getJSONObject("data");
						// optLong gives 0 when money is absent, so a missing field shows a zero
						// balance instead of throwing. The same figure is cached as LoginMoney and
						// shown after the label.
						AppUtil.saveParam("LoginMoney", BigDecimalUtil.divString(data.optLong("money"), 100.0, 2));
						userMoney.setText("鲜食币 "+BigDecimalUtil.divString(data.optLong("money"), 100.0, 2));
					} 
				}catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	
	/**
	 * 设置开关
	 */
	private void setSwitch() {
		// Snapshots type and both toggle states into finals so the callbacks act on the values
		// actually sent, even if the user taps again before the response arrives. Both states are
		// always posted, and the sign list is built from the same values.
		final int switchType = type;
		final String acceptMessage = messageBroadCheck.isChecked() ? "1" : "0";
		final String acceptAnonymous = anonymousGiftCheck.isChecked() ? "1" : "0";
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("accept_message", messageBroadCheck.isChecked() ? "1" : "0");
		params.put("accept_anonymous", anonymousGiftCheck.isChecked() ? "1" : "0");
		String[] paramsArray = { "accept_anonymous" + (anonymousGiftCheck.isChecked() ? "1" : "0"),
				"accept_message" + (messageBroadCheck.isChecked() ? "1" : "0"), "clientandroid" };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/setSwitch", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// On failure the tapped toggle is reset from the cached preference, which holds
				// the last value the server accepted.
				if (switchType == 1) {
					String m = AppUtil.getParam("MessageBroad", "");
					if ("1".equals(m)) {
						messageBroadCheck.setChecked(true);
					} else {
						messageBroadCheck.setChecked(false);
					}
				} else {
					String a = AppUtil.getParam("AnonymousGift", "");
					if ("1".equals(a)) {
						anonymousGiftCheck.setChecked(true);
					} else {
						anonymousGiftCheck.setChecked(false);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Routes string-body failures into the JSON failure overload with a null body, so
				// both kinds of failure roll the toggle back the same way.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						// Success stores the value that was sent.
						if (switchType == 1) {
							AppUtil.saveParam("MessageBroad", acceptMessage);
						} else {
							AppUtil.saveParam("AnonymousGift", acceptAnonymous);
						}
					} else if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						AppUtil.exitLogin(mMainActivity);
					} else {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						// Other codes show the server message and invert the toggle's current
						// state, undoing the tap when nothing has changed it since.
						if (switchType == 1) {
							messageBroadCheck.setChecked(messageBroadCheck.isChecked() ? false : true);
						} else {
							anonymousGiftCheck.setChecked(anonymousGiftCheck.isChecked() ? false : true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Hides only this badge; fm1's count and the main pop image are untouched.
	 */
	public void setCouponCountGONE() {
		myCouponPop.setVisibility(View.GONE);
	}

	public void setNoTakeCountGONE() {
		noTakeMealImagePop.setVisibility(View.GONE);
	}

	public void setMessageCountGONE() {
		myMessageImagePop.setVisibility(View.GONE);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs whenever the WaitNumber singleton notifies its observers; the number is written to
		// the badge even when it is zero, but a zero hides the badge.
		WaitNumber w = (WaitNumber) observable;
		int number = w.getNumber();
		Log.e("TAG", "number04:" + number);
		if( number ==0){
			noTakeMealImagePop.setText("" + number);
			noTakeMealImagePop.setVisibility(View.GONE);
		}else{
			noTakeMealImagePop.setText("" + number);
			noTakeMealImagePop.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Numeric wheel adapter that draws items at text size 16 in the sans-serif typeface.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		// Value passed in as the initially selected one
		int currentValue;
	
		/**
		 * Values run from minValue to maxValue inclusive, and the requested start value is kept in
		 * currentValue.
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(16);
		}
	
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}
	
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the index of the last row built, which is whichever row the wheel drew last,
			// not necessarily the selected one.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
}
