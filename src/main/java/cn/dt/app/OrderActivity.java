/*
 * Shows the meals chosen on an earlier screen with their vending machine, lets the user pick a
 * coupon and a payment method, then creates the order on the server and hands off to a payment
 * route. onCreate reads the menu list and machine model from the intent; setData fills the header
 * and total, and reloadList fetches coupons, which bindMyCoupon turns into radio buttons whose
 * tags carry each coupon model. paymentOrder posts the order, parses the server's payment payload
 * into a PayModel by pay type and calls pay. Depending on the type, pay opens order details
 * directly, launches the UMS Initialize activity, sends a WeChat PayReq, or runs an Alipay PayTask
 * on a worker thread that reports back through mHandler. Payment outcomes arrive through mHandler,
 * onResume or wechatCallBack, and success leads to openOrderDetial, which uses orderId or the
 * saved CurrOrderId.
 */
package cn.dt.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.model.PayModel;
import cn.dt.app.parser.CouponParser;
import cn.dt.app.parser.MenuParser;
import cn.dt.app.parser.MyVmParser;
import cn.dt.app.pay.Constants;
import cn.dt.app.pay.Result;
import cn.dt.app.pay.ums.Utilss;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.ListViewUtil;
import cn.dt.app.util.ToastUtil;

import com.alipay.sdk.app.PayTask;
import com.lanvilio.umspay.activity.Initialize;
import com.lanvilio.umspay.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes for mHandler; both codes get the same handling, so either can carry an Alipay
	 * result string.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;

	private RadioButton alipay;
	private RadioButton wechat;
	private RadioButton bank;
	private RadioButton uspay;
	private TextView countNumText;
	private TextView couponButton;
	private LinearLayout linearLayoutCouponRoot;
	private TextView getVMNameAndCode;
	private TextView getMealAddress;

	private String couponId = "";
	/**
	 * Overwritten from the checked radio button's tag on every paymentOrder call, so this default
	 * only matters if pay type is read before an order is submitted.
	 */
	private String payType = "3";
	private String totalMoney;

	/**
	 * Stays -1 until addOrder succeeds; the success paths in mHandler and onResume open details
	 * with whatever value it holds at that moment.
	 */
	private String orderId = "-1";

	ListView orderListView;

	/**
	 * Starts empty and is replaced by the intent's list in onCreate; total, packageEveryMeal and
	 * the adapter all read this same list.
	 */
	private List<MenuParser.MenuItemModel> menuItemList = new ArrayList<MenuParser.MenuItemModel>();


	private MyAdapter mMyAdapter = new MyAdapter();

	private MyVmParser.MyVmModel myVmModel;
	private RadioGroup radioGroupCoupon;

	/**
	 * Replaced wholesale by reloadList's parser result; the coupon button checks it for null or
	 * empty before opening the panel.
	 */
	private List<CouponParser.CouponModel> couponListModel = new ArrayList<CouponParser.CouponModel>();
	ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * Runs on the main thread, which lets the Alipay worker thread post its result here and have
	 * it shown as a toast and acted on safely.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The Result is built from msg.obj before the switch, so every message sent here must
			// carry a String result.
			Result resultObj = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN: {
				ToastUtil.showToastAllCustom(OrderActivity.this,
						resultObj.getResult(), "tab02");
				// Only an exact match on the success text opens the order details; any other
				// result text is just shown to the user.
				if ("支付成功".equals(resultObj.getResult())) {
					openOrderDetial(orderId);
				}
			}
				break;

			default:
				break;
			}
		};
	};


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentOrder");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		AppUtil.init(this);
		Log.e("TAG", "OrderActivity");

		// 优惠券
		radioGroupCoupon = (RadioGroup) findViewById(R.id.radioGroupCoupon);
		linearLayoutCouponRoot = (LinearLayout) findViewById(R.id.linearLayoutCouponRoot);

		// 支付方式
		alipay = (RadioButton) findViewById(R.id.alipay);
		// Each payment radio recomputes totalMoney with that method's price column and shows it;
		// this overwrites any coupon-reduced figure shown earlier.
		alipay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					totalMoney = total(0);
					countNumText.setText(totalMoney);
				}
			}
		});
		wechat = (RadioButton) findViewById(R.id.wechat);
		wechat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					totalMoney = total(1);
					countNumText.setText(totalMoney);
				}
			}
		});
		bank = (RadioButton) findViewById(R.id.bank);
		uspay = (RadioButton) findViewById(R.id.uspay);
		bank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					// Picking the bank option also opens YLActivity straight away, before the
					// total is recalculated for price column 2.
					Intent intent = new Intent(OrderActivity.this,
							YLActivity.class);
					startActivity(intent);
					totalMoney = total(2);
					countNumText.setText(totalMoney);
				}
			}
		});
		uspay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					totalMoney = total(3);
					countNumText.setText(totalMoney);
				}
			}
		});

		getVMNameAndCode = (TextView) findViewById(R.id.getVMNameAndCode);
		getMealAddress = (TextView) findViewById(R.id.getMealAddress);
		countNumText = (TextView) findViewById(R.id.countNumText);
		orderListView = (ListView) findViewById(R.id.orderListView);

		// getMealAddress is looked up a second time here; the result is the same view as above.
		getMealAddress = (TextView) findViewById(R.id.getMealAddress);

		couponButton = (TextView) findViewById(R.id.couponButton);
		couponButton.setOnClickListener(this);
		findViewById(R.id.invoiceButton).setOnClickListener(this);
		findViewById(R.id.titleBackButton).setOnClickListener(this);

		findViewById(R.id.paymentButton).setOnClickListener(this);

		radioGroupCoupon
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// clearCheck in bindMyCoupon reports checkedId -1 to this listener, and
						// there is no button to read in that case.
						if (checkedId == -1) {
							return;
						}
						RadioButton rb = (RadioButton) group
								.findViewById(checkedId);
						if (rb.isChecked()) {
							linearLayoutCouponRoot.startAnimation(AnimationUtils
									.loadAnimation(OrderActivity.this,
											R.anim.umspay_slide_down_out));
							linearLayoutCouponRoot.setVisibility(View.GONE);
							// The tag was set to the CouponModel in bindMyCoupon, which is how the
							// chosen coupon's money, name and id are recovered here.
							CouponParser.CouponModel m = (CouponParser.CouponModel) rb.getTag();
							couponButton.setText("￥" + m.money + "  "
									+ m.name);
							// couponId is what paymentOrder sends, so the selection only reaches
							// the server through this field.
							couponId = m.coupon_id;
							// The shown amount is clamped at zero: when totalMoney minus the
							// coupon money parses below 0, for example 3.00 against a 5.00 coupon,
							// the text becomes 0 rather than a negative number. totalMoney itself
							// is not changed.
							if (Float.parseFloat(CommonUtil.subtract(totalMoney, m.money))<0){
							    countNumText.setText("0");
						    }else {
						    	countNumText.setText(CommonUtil.subtract(totalMoney,
										m.money));
						    }
						}
					}
				});

		// Any touch on the coupon panel hides it with the slide-out animation; returning false
		// leaves the event unconsumed so it is still dispatched normally.
		linearLayoutCouponRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				linearLayoutCouponRoot.startAnimation(AnimationUtils
						.loadAnimation(OrderActivity.this,
								R.anim.umspay_slide_down_out));
				linearLayoutCouponRoot.setVisibility(View.GONE);
				return false;
			}
		});

		imageLoader = initImageLoader();
		options = initOptions(R.color.app_bg, R.color.app_bg,
				R.color.app_bg, 0);

		// pay reads this static activity reference to start the UMS Initialize screen, so it must
		// be set before any order with type 4 is paid.
		Utilss.activity = this;
		Utils.setPackageName(getPackageName());
		// The app id is registered with WeChat here, before pay can send a PayReq.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp(Constants.APP_ID);
		((TextView) findViewById(R.id.titleText)).setText("我的订单");
		// If the extra is missing or has no item list, menuItemList stays empty and myVmModel
		// stays null.
		MenuParser.MenuListModel menuListModel = (MenuParser.MenuListModel) getIntent().getSerializableExtra("OrderDataModel");
		if (menuListModel != null && menuListModel.getMenuItemList()!=null) {
			menuItemList = menuListModel.getMenuItemList();
			myVmModel = menuListModel.getMyVmModel();
		}
		setData();

	}

	/**
	 * Starts from 0.00 and feeds each item's price for the chosen method plus its selected count
	 * through CommonUtil.multiply, passing the running value along each time. ty 0 uses
	 * APP_ZFB_PRICE, 1 APP_WX_PRICE, 2 APP_YL_PRICE and 3 YE_PRICE; any other value returns 0.00
	 * untouched.
	 */
	protected String total(int ty) {
		String count = "0.00";
		switch (ty) {
		case 0:
			Log.e("TAG", "countNumText" + count);
            for (int i = 0; i < menuItemList.size(); i++) {
                count = CommonUtil.multiply(count,menuItemList.get(i).APP_ZFB_PRICE,menuItemList.get(i).currSelNum);
            }
			break;
		case 1:
			for (int i = 0; i < menuItemList.size(); i++) {
				count = CommonUtil.multiply(count,menuItemList.get(i).APP_WX_PRICE, menuItemList.get(i).currSelNum);
			}
			break;
		case 2:
			for (int i = 0; i < menuItemList.size(); i++) {
				count = CommonUtil.multiply(count,menuItemList.get(i).APP_YL_PRICE, menuItemList.get(i).currSelNum);
			}

			break;
		case 3:
			for (int i = 0; i < menuItemList.size(); i++) {
				count = CommonUtil.multiply(count, menuItemList.get(i).YE_PRICE,menuItemList.get(i).currSelNum);
			}

			break;
		}

		return count;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * A UMS payment launched from pay leaves its result in Utils; it is checked on return, and any
	 * result containing the success text opens order details while everything else shows a failure
	 * toast.
	 */
	public void onResume() {
		if (Utils.getPayResult() != null) {
			if (Utils.getPayResult().contains("支付成功")) {
				openOrderDetial(orderId);
			} else {
				ToastUtil.showToastAllCustom(this, "支付失败", "tab02");
			}
		}
		// Clearing the stored result after reading it makes each UMS outcome handled once; later
		// resumes find null and do nothing.
		Utils.initPayResult();

		MobclickAgent.onPageStart("FmFragmentOrder");
		super.onResume();
	}

	private void pay(final PayModel model) {
        //提交订单返回的信息 ，根据返回的类型，判断调用哪个支付类型，取的信息
        if (model == null) {
            ToastUtil.showToastAllCustom(OrderActivity.this,"支付失败，请重新下单", "tab02");
            getFragmentManager().popBackStackImmediate();
        }else if ("1".equals(model.type)) {//1无需调用第三方支付
            openOrderDetial(model.orderId);//打开订单详情页
        }else if ("4".equals(model.type)) {//4是银联支付
            // The UMS payload is pipe-separated and must have at least four fields; the first
            // three are reversed and the fourth kept last, so a|b|c|d becomes c|b|a|d.
            String[] sbArr= model.xml.split("\\|");
            String xml=sbArr[2]+"|"+sbArr[1]+"|"+sbArr[0]+"|"+sbArr[3];
            Intent intent = new Intent(Utilss.activity, Initialize.class);
            intent.putExtra("xml", xml);
            intent.putExtra("istest", model.istest);//测试环境和生产环境
            Utilss.activity.startActivity(intent);
        }else if ("3".equals(model.type)) {//微信支付
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
            // WeChat pay is attempted only when getWXAppSupportAPI reports at least this
            // threshold; otherwise a toast says the installed version can't pay.
            boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 0x22000001;
            if (isPaySupported) {
                createLoadingDialog("提示", "正在跳转到微信支付","tab02");
                PayReq request = new PayReq();
                request.appId = model.appid;
                request.partnerId = model.partnerid;
                request.prepayId = model.prepayid;
                request.packageValue = model.package_w;
                request.nonceStr = model.noncestr;
                request.timeStamp = model.timestamp;
                request.sign = model.sign;
                msgApi.sendReq(request);
                // The loading dialog is closed right after sendReq returns; the payment result
                // comes back later through wechatCallBack.
                cancelLoadingDialog();
            }else {
            	ToastUtil.showToastAllCustom(OrderActivity.this, "你的微信版本不支持支付功能","tab02");
            }
        }else if ("2".equals(model.type)) {//支付宝
            final String orderInfo = getOrderInfo(model);
            // PayTask.pay blocks until the Alipay flow finishes, so it runs on its own thread and
            // only the result string is handed to mHandler with code RQF_PAY.
            Thread payThread = new Thread() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(OrderActivity.this);
                    String result = alipay.pay(orderInfo);
                    Message msg = new Message();
                    msg.what = RQF_PAY;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            payThread.start();
        }
	}

    /**
     * Builds the key="value" pairs joined by & in a fixed order, with sign and sign_type last;
     * each value is quoted exactly as the server returned it, so the string matches what the
     * server signed.
     */
    public String getOrderInfo(PayModel payM) {
        String orderInfo = "partner=" + "\"" + payM.partner + "\"";
        orderInfo += "&";
        orderInfo += "seller_id=" + "\"" + payM.seller_id + "\"";
        orderInfo += "&";
        orderInfo += "out_trade_no=" + "\"" + payM.out_trade_no + "\"";
        orderInfo += "&";
        orderInfo += "subject=" + "\"" + payM.subject + "\"";
        orderInfo += "&";
        orderInfo += "body=" + "\"" + payM.body + "\"";
        orderInfo += "&";
        orderInfo += "total_fee=" + "\"" + payM.total_fee + "\"";
        orderInfo += "&";
        orderInfo += "notify_url=" + "\"" + payM.notify_url + "\"";
        orderInfo += "&";
        orderInfo += "service=" + "\"" + payM.service + "\"";
        orderInfo += "&";
        orderInfo += "payment_type=" + "\"" + payM.payment_type + "\"";
        orderInfo += "&";
        orderInfo += "_input_charset=" + "\"" + payM._input_charset + "\"";
        orderInfo += "&";
        orderInfo += "it_b_pay=" + "\"" + payM.it_b_pay + "\"";
        orderInfo += "&";
        orderInfo += "sign=" + "\"" + payM.sign_zfb + "\"";
        orderInfo += "&";
        orderInfo += "sign_type=" + "\"" + payM.sign_type + "\"";
        return orderInfo;
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paymentButton:
			paymentOrder();
			break;
		case R.id.couponButton:
			// The panel only toggles when coupons were loaded: if it is visible it slides out and
			// hides, otherwise it is shown and slides up.
			if (couponListModel != null && couponListModel.size() > 0) {
				if (linearLayoutCouponRoot.getVisibility() == View.VISIBLE) {
					linearLayoutCouponRoot.startAnimation(AnimationUtils
							.loadAnimation(this,
									R.anim.umspay_slide_down_out));
					linearLayoutCouponRoot.setVisibility(View.GONE);
				} else {
					linearLayoutCouponRoot.setVisibility(View.VISIBLE);
					linearLayoutCouponRoot.setVisibility(View.VISIBLE);
					linearLayoutCouponRoot.startAnimation(AnimationUtils
							.loadAnimation(this,
									R.anim.umspay_push_up_in));
				}
			} else {
				ToastUtil.showToastAllCustom(this, "暂无可用优惠券",
						"tab02");
			}
			break;
		case R.id.titleBackButton:
			finish();
			break;
		}

	}

	/**
	 * 创建订单
	 */
	public void paymentOrder() {
		// Reads myVmModel.innerCode, so it relies on the intent having supplied the machine model.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		params.put("inner_code", myVmModel.innerCode);
		params.put("coupon_id", couponId);
		params.put("menu", packageEveryMeal());
		// The pay type sent is the checked button's tag; if neither alipay, wechat nor bank is
		// checked, the uspay tag is used.
		if (alipay.isChecked()) {
			payType = alipay.getTag().toString();
		} else if (wechat.isChecked()) {
			payType = wechat.getTag().toString();
		} else if (bank.isChecked()) {
			payType = bank.getTag().toString();
		} else {
			payType = uspay.getTag().toString();

		}
		params.put("pay_type", payType);

		// The sign is built from key+value strings in this order rather than from params;
		// packageEveryMeal is called again, so it must produce the same JSON text as the value put
		// into params above.
		String[] paramsArray = new String[] { "clientandroid",
				"inner_code" + myVmModel.innerCode, "coupon_id" + couponId,
				"menu" + packageEveryMeal().toString(),
				"pay_type" + payType };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		createLoadingDialog("提示", "努力提交中...","tab02");
		client.post(BaseUtil.BASE_PATH + "order/addOrder", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable,
										  JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						cancelLoadingDialog();
						ToastUtil.showToastAllCustom(OrderActivity.this,
								"下单失败", "tab02");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// A non-JSON failure body is routed to the JSON overload with a null body,
						// so both failure kinds close the dialog and show the same toast.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						cancelLoadingDialog();

						try {
							if (response.getInt("code") == 200) {
								Log.e("TAG", "pay data:" + response.toString());
								JSONObject obj = response.getJSONObject("data");
								PayModel payModel = new PayModel();
								payModel.type = payType;
                                payModel.orderId = obj.getInt("id")+"";
								// The new order id is kept both in the field and in saved params,
								// since the WeChat callback reads it from CurrOrderId rather than
								// this instance.
								orderId = payModel.orderId;
								AppUtil.saveParam("CurrOrderId", orderId);
								// Only types 4, 3 and 2 read a payment payload: 4 keeps it as a
								// raw string, 3 and 2 read objects with WeChat or Alipay fields.
								// Type 1 carries only type and orderId, which pay uses to open
								// details directly.
								if ("4".equals(payType)) {
									payModel.xml =obj.getString("thirdparty_order_result");
								}else if ("3".equals(payType)) {
									JSONObject tab= obj.getJSONObject("thirdparty_order_result");
									payModel.appid = tab.getString("appid");
									payModel.noncestr = tab.getString("noncestr");
									payModel.package_w = tab.getString("package");
									payModel.prepayid = tab.getString("prepayid");
									payModel.partnerid = tab.getString("partnerid");
									payModel.retcode = tab.getString("retcode");
									payModel.retmsg = tab.getString("retmsg");
									payModel.sign = tab.getString("sign");
									payModel.timestamp = tab.getString("timestamp");
								}else if ("2".equals(payType)) {
                                    JSONObject tab= obj.getJSONObject("thirdparty_order_result");
                                    payModel.service = tab.getString("service");
                                    payModel.partner = tab.getString("partner");
                                    payModel._input_charset = tab.getString("_input_charset");
                                    payModel.sign_type = tab.getString("sign_type");
                                    payModel.sign_zfb = tab.getString("sign");
                                    payModel.notify_url = tab.getString("notify_url");
                                    payModel.out_trade_no = tab.getString("out_trade_no");
                                    payModel.subject = tab.getString("subject");
                                    payModel.body = tab.getString("body");
                                    payModel.payment_type = tab.getString("payment_type");
                                    payModel.seller_id = tab.getString("seller_id");
                                    payModel.total_fee = tab.getString("total_fee");
                                    payModel.it_b_pay = tab.getString("it_b_pay");
			                    }
								// Any missing key in the payload throws JSONException before this
								// call, so pay is not reached and a parse-error toast is shown
								// instead.
								pay(payModel);
							} else {
								ToastUtil.showToastAllCustom(
										OrderActivity.this,
										response.getString("message"),
										"tab02");

							}
						} catch (JSONException e) {
							ToastUtil.showToastAllCustom(OrderActivity.this, "解析订单信息出错",
									"tab02");
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Wraps one entry per menu item, with its mdse_id, menu_date and nums, in an object under the
	 * key "menu"; with an empty or null list it returns null.
	 */
	private JSONObject packageEveryMeal() {
		JSONArray ja = null;
		JSONObject jsonObj = null;
		try {
			if (menuItemList != null && menuItemList.size()>0) {
				ja = new JSONArray();

				MenuParser.MenuItemModel menuItem = null;
				final int len = menuItemList.size();
				for (int i = 0; i < len; i++) {
					menuItem = menuItemList.get(i);
					JSONObject obj = new JSONObject();
					obj.put("mdse_id", menuItem.MDSE_ID);
					obj.put("menu_date", menuItem.VALID_DATE);
					obj.put("nums", menuItem.currSelNum);
					ja.put(obj);
				}
				jsonObj = new JSONObject();
				jsonObj.put("menu", ja);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;

	}

	protected void setData() {
		if (myVmModel != null) {
			getVMNameAndCode.setText(myVmModel.name + "#" + myVmModel.innerCode);
			getMealAddress.setText(myVmModel.address);

			// totalMoney starts as the machine model's countMoney and is replaced by total() once
			// a payment method is checked.
			totalMoney = myVmModel.countMoney;
			// Orders under 5 get a non-clickable coupon button; countMoney must parse as a number
			// or parseDouble throws.
			if (Double.parseDouble(totalMoney) < 5) {
				couponButton.setClickable(false);
				couponButton.setText("暂无可用优惠券");
			} else {
				couponButton.setClickable(true);
			}

			countNumText.setText(myVmModel.countMoney);
		}

		orderListView.setAdapter(mMyAdapter);
		ListViewUtil.setListViewHeightBasedOnChildren(orderListView);


		// Coupons are fetched on every setData call, which happens once from onCreate.
		reloadList();

	}

	public void reloadList() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		params.put("page", 1);
		params.put("inner_code", myVmModel.innerCode);
		params.put("limit", BaseUtil.pageSize);

		// As in paymentOrder, the sign string repeats the same key+value pairs as the params, here
		// limit, page 1 and inner_code.
		String[] paramsArray = new String[] { "clientandroid",
				"limit" + BaseUtil.pageSize, // 每页条目，
				"page" + "1",
				"inner_code" + myVmModel.innerCode, };
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "coupon/couponList", params,
                new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.showToastAllCustom(OrderActivity.this, "优惠劵加载失败", "tab02");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						CouponParser parser = new CouponParser();
						// Replaces the list read by onClick and bindMyCoupon; an empty result
						// leaves no buttons and shows a toast instead.
						couponListModel = (List<CouponParser.CouponModel>) parser.parser(response);

						if (couponListModel != null && couponListModel.size() > 0) {
							bindMyCoupon();
						} else {
							ToastUtil.showToastAllCustom(OrderActivity.this, "暂无可用优惠劵",
									"tab02");
						}
					} else if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(OrderActivity.this,
								response.getString("message"), "tab04");
						AppUtil.exitLogin(OrderActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});

	}

	private void bindMyCoupon() {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupCoupon);
		// Old buttons and any selection are cleared so a reload does not duplicate coupons or keep
		// a stale choice.
		radioGroup.removeAllViews();
		radioGroup.clearCheck();
		int paddLeft = 40;
		int screenHeight = CommonUtil.getScreenHeight(this);
		// Left padding grows with screen height: 1920 gives 120, 1280 gives 80, and 1200 or less
		// keeps 40.
		if (screenHeight > 1800) {
			paddLeft = 120;
		} else if (screenHeight > 1200) {
			paddLeft = 80;
		}
		int height = ((int) getResources().getDimension(R.dimen.citylist_item));
		for (int i = 0; i < couponListModel.size(); i++) {
			RadioButton rb1 = new RadioButton(this);
			rb1.setButtonDrawable(R.drawable.radio_button_selector);
			rb1.setPadding(paddLeft, 0, 0, 0);
			rb1.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
			rb1.setTag(couponListModel.get(i));
			rb1.setText("￥" + couponListModel.get(i).money + "  "
					+ couponListModel.get(i).name + "    截止 "
					+ couponListModel.get(i).end_time.substring(0, 10));
			radioGroup.addView(rb1, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, height));
		}
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Backed directly by menuItemList, so replacing that list changes what the adapter
			// reports on its next call.
			return menuItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated and their children looked up only for a new row; recycled rows
			// reuse the holder stored in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(OrderActivity.this).inflate(
						R.layout.order_list_item, null);
				holder.titleRela = (RelativeLayout) convertView
						.findViewById(R.id.titleRela);
				holder.mealImage = (ImageView) convertView
						.findViewById(R.id.mealImage);
				holder.dateText = (TextView) convertView
						.findViewById(R.id.dateText);
				holder.bottom_line = (LinearLayout) convertView
						.findViewById(R.id.bottom_line);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.nameText);
				holder.nameInfoText = (TextView) convertView
						.findViewById(R.id.nameInfoText);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.priceText);
				holder.numText = (TextView) convertView
						.findViewById(R.id.numEdit);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MenuParser.MenuItemModel model = menuItemList.get(position);
			if (model != null) {
				// The date header is hidden when this item has the same VALID_DATE as the one
				// before it, so items are expected to be grouped by date. Position 0 always
				// shows its header.
				if (position>0){
					if (menuItemList.get(position-1).VALID_DATE.equals(model.VALID_DATE)){
						holder.titleRela.setVisibility(View.GONE);
					}else{
						holder.titleRela.setVisibility(View.VISIBLE);
					}
				}else{
					holder.titleRela.setVisibility(View.VISIBLE);
				}
				// The divider is hidden only under the last row.
				if (position+1==menuItemList.size()){
					holder.bottom_line.setVisibility(View.GONE);
				}else{
					holder.bottom_line.setVisibility(View.VISIBLE);
				}
				String date = model.VALID_DATE;
				String week =DateUtil.getChinaDayOfWeek(date);
				// VALID_DATE must have at least 10 characters; the header reads that date part,
				// the weekday from DateUtil and DAY_TITLE separated by spaces.
				date = date.substring(0, 10)+"   "+week+"   "+model.DAY_TITLE;
				holder.dateText.setText(date);
				holder.nameText.setText(model.MDSE_NAME);
				holder.nameInfoText.setText(model.MDSE_SUBGRID+"、"+model.MDSE_SMALLGRID);
				holder.priceText
						.setText("￥" + model.PURCHASE_PRICE);
				holder.numText.setText("x" + model.currSelNum);

				// Only the first icon is loaded, so each item needs a non-empty ICONS list.
				imageLoader.displayImage(model.ICONS.get(0).getPic(),
						holder.mealImage, options);
			}

			return convertView;
		}
	}
	/**
	 * Holds one row's child views so getView can rebind recycled rows without repeating
	 * findViewById.
	 */
	static class ViewHolder {
		public TextView dateText;
		public LinearLayout bottom_line;
		public TextView nameText;
		public TextView nameInfoText;
		public TextView priceText;
		public TextView numText;
		public ImageView mealImage;
		public RelativeLayout titleRela;
	}
	/**
	 * Reads the id saved after addOrder, defaulting to -1, because the WeChat result arrives
	 * through this method rather than through this activity's orderId field.
	 */
	public void wechatCallBack() {
		String orderIdW = AppUtil.getParam("CurrOrderId", "-1");
		openOrderDetial(orderIdW);
	}

	/**
	 * Passes the id as CurrOrderId to CurrNotTakeMealActivity and then finishes, so going back
	 * does not return to this order screen.
	 */
	private void openOrderDetial(String orderId) {
		Intent intent = new Intent(OrderActivity.this,
				CurrNotTakeMealActivity.class);
		intent.putExtra("CurrOrderId", orderId);
		startActivity(intent);
		finish();
	}

	
}
