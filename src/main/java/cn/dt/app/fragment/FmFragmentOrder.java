/*
 * Shows an order before payment: the meals picked, grouped under pickup-date headers, plus the
 * name, inner code and address from myVmModel, a coupon picker and three payment options. The host
 * first calls setData(list, model), then the BaseFragment override setData() fills the header and
 * total and calls reloadList, whose response bindMyCoupon turns into coupon radio buttons. Picking
 * a coupon stores its id and lowers the shown total. The pay button posts the order with
 * packageEveryMeal's JSON, copies the server's payment payload into a PayModel, and pay() hands it
 * to the umspay Initialize activity, the WeChat SDK or an Alipay task on a worker thread.
 */
package cn.dt.app.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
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

/**当前订单页*/
@Deprecated
public class FmFragmentOrder extends BaseFragment implements
		View.OnClickListener{
	/**
	 * Filled by bindMyCoupon with one radio button per coupon; its listener applies the picked
	 * coupon to the total.
	 */
	private RadioGroup radioGroupCoupon;
	/**
	 * Panel wrapping the coupon list; couponButton toggles it, and a pick or a touch on the panel
	 * hides it.
	 */
	private LinearLayout linearLayoutCouponRoot;
	/**
	 * Sent as coupon_id in addOrder and in its sign array; stays empty until a coupon is picked.
	 */
	private String couponId = "";
	
	private TextView getVMNameAndCode;
	private TextView getMealAddress;
	private TextView countNumText;
	private TextView couponButton;
	ListView orderListView;
	DisplayImageOptions options;
	
	private RadioButton alipay;
	private RadioButton wechat;
	private RadioButton bank;
	/**
	 * paymentOrder overwrites this from the checked button's tag before posting; the response
	 * branch and pay() then compare it with "2", "3" and "4".
	 */
	private String payType = "3";//2支付宝，3微信，4银联
	/**
	 * Set from the addOrder response and passed to addFmFragmentNoTakeMeal after a success; "-1"
	 * until an order exists.
	 */
	private String orderId = "-1";
	/**
	 * Copied from myVmModel.countMoney in setData(); the coupon listener passes it to
	 * CommonUtil.subtract as a decimal string.
	 */
	private String totalMoney;
	
	/**
	 * Replaced by setData(list, model); the adapter and packageEveryMeal both read it, so the rows
	 * shown are the rows ordered.
	 */
	private List<MenuParser.MenuItemModel> menuItemList = new ArrayList<MenuParser.MenuItemModel>();
	private MyAdapter mMyAdapter = new MyAdapter();
	private List<CouponParser.CouponModel> couponListModel = new ArrayList<CouponParser.CouponModel>();

	/**
	 * reloadList and paymentOrder read its innerCode directly, so setData(list, model) must run
	 * with a non-null list before setData().
	 */
	private MyVmParser.MyVmModel myVmModel;

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so Umeng times this page.
		MobclickAgent.onPageEnd("FmFragmentOrder");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order, null);
		AppUtil.init(mMainActivity);
		
		radioGroupCoupon = (RadioGroup)view.findViewById(R.id.radioGroupCoupon);
		linearLayoutCouponRoot = (LinearLayout)view.findViewById(R.id.linearLayoutCouponRoot);
		
		//初始化支付方式 注册回调
		alipay = (RadioButton) view.findViewById(R.id.alipay);
		wechat = (RadioButton) view.findViewById(R.id.wechat);
		bank = (RadioButton) view.findViewById(R.id.bank);
		// Checking the bank option asks the host to add its YL fragment right away; unchecking
		// does nothing.
		bank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					mMainActivity.addFmFragmentYL();
				}
			}
		});
		
		getVMNameAndCode = (TextView)view.findViewById(R.id.getVMNameAndCode);
		getMealAddress = (TextView)view.findViewById(R.id.getMealAddress);
		countNumText = (TextView)view.findViewById(R.id.countNumText);
		orderListView = (ListView)view.findViewById(R.id.orderListView);
		getMealAddress = (TextView)view.findViewById(R.id.getMealAddress);
		couponButton = (TextView) view.findViewById(R.id.couponButton);
		couponButton.setOnClickListener(this);
		view.findViewById(R.id.invoiceButton).setOnClickListener(this);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.paymentButton).setOnClickListener(this);
		
		radioGroupCoupon.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck reports -1, so the listener skips that case rather than reading a
				// null button.
				if (checkedId != -1) {   
					RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
					if (radioButton.isChecked()) {
						//隐藏 优惠劵   优惠劵显示金额，更新金额 优惠劵id 
						linearLayoutCouponRoot.startAnimation(AnimationUtils.loadAnimation(
								mMainActivity, R.anim.umspay_slide_down_out));
						linearLayoutCouponRoot.setVisibility(View.GONE);
						// The tag set in bindMyCoupon carries the whole coupon model, so money,
						// name and id come from the button itself.
						CouponParser.CouponModel m = (CouponParser.CouponModel) radioButton.getTag();
						couponButton.setText("￥"+m.money+"  "+m.name);
						couponId = m.coupon_id;
						// Only the sign of the subtract result matters here: a result of "-2.5"
						// shows "0", while a non-negative result is shown as the string returned.
						float countNum = Float.parseFloat(CommonUtil.subtract(totalMoney, m.money));
						if(countNum < 0){
							countNumText.setText("0");
						}else{
							countNumText.setText(CommonUtil.subtract(totalMoney, m.money));
						}
					}
				}
			}
		});
		
		// Touches that reach the panel itself hide it; returning false leaves the event
		// unconsumed.
		linearLayoutCouponRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				linearLayoutCouponRoot.startAnimation(AnimationUtils.loadAnimation(
						mMainActivity, R.anim.umspay_slide_down_out));
				linearLayoutCouponRoot.setVisibility(View.GONE);
				return false;
			}
		});
		
		// Loading, empty-URI and failure images are all the launcher icon; bitmaps are cached in
		// memory and on disk and drawn with corner radius 20.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		
		// Utilss.activity is the static context the "4" branch of pay() uses to start Initialize,
		// so it must be set before any payment.
		Utilss.activity = getActivity();
		Utils.setPackageName(getActivity().getPackageName());
		// Registers Constants.APP_ID with the WeChat SDK ahead of any PayReq sent in pay().
		IWXAPI msgApi = WXAPIFactory.createWXAPI(getActivity(), null);
		msgApi.registerApp(Constants.APP_ID);
		((TextView)view.findViewById(R.id.titleText)).setText("当前订单");
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		// A non-null result from the umspay Utils means the payment activity has returned; text
		// containing 支付成功 pops this page and opens the no-take-meal page for orderId, and anything
		// else shows a failure toast.
		if(Utils.getPayResult() != null){
			if(Utils.getPayResult().contains("支付成功")){
				ToastUtil.showToastAllCustom(getActivity(), "支付成功", "tab02");
				getFragmentManager().popBackStackImmediate();
				mMainActivity.addFmFragmentNoTakeMeal("tab02", orderId);//订单号
			}else{
				ToastUtil.showToastAllCustom(getActivity(), "支付失败", "tab02");
			}
		}
		// Clearing the stored result keeps the same outcome from being reported again on a later
		// resume.
		Utils.initPayResult();
		MobclickAgent.onPageStart("FmFragmentOrder");
		super.onResume();
	}
	
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	/**
	 * Receives the Alipay result string posted from the worker thread in pay(), so the toast and
	 * navigation run on the handler's own thread. RQF_LOGIN shares the branch, and only the exact
	 * text 操作成功 opens the no-take-meal page.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN: {
				ToastUtil.showToastAllCustom(mMainActivity, result.getResult(), "tab02");
				if("操作成功".equals(result.getResult())){
					mMainActivity.addFmFragmentNoTakeMeal("tab02", orderId);//订单号
				}
			}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A null model means no payable order, so the user is told to order again and the page is
	 * popped; otherwise model.type picks the channel.
	 */
	private void pay(PayModel model) {
		if (model == null) {
			ToastUtil.showToastAllCustom(mMainActivity, "支付失败，请重新下单", "tab02");
			getFragmentManager().popBackStackImmediate();
		} else {
			if("4".equals(model.type)){//银联
				// Expects at least four pipe-separated fields and reorders them as 2, 1, 0, 3:
				// "a|b|c|d" becomes "c|b|a|d". Fewer than four fields throws
				// ArrayIndexOutOfBoundsException.
				String[] sbArr = model.xml.split("\\|");
				String xml = sbArr[2] + "|" + sbArr[1] + "|" + sbArr[0]+ "|" + sbArr[3];
				Intent intent = new Intent(Utilss.activity, Initialize.class);
				intent.putExtra("xml",xml);
				intent.putExtra("istest",model.istest);
				Utilss.activity.startActivity(intent);
			}else if("3".equals(model.type)){//微信支付
				boolean isPayAvailable = true;
				String appId = Constants.APP_ID; 
				IWXAPI msgApi = WXAPIFactory.createWXAPI(mMainActivity, appId);
				// The installed WeChat API level is compared with a fixed minimum; below it, the
				// user is told payment is unsupported and nothing is sent.
				int wxSdkVersion = msgApi.getWXAppSupportAPI();
				if (wxSdkVersion < 570425345) {
					isPayAvailable = false;
				}
				if (!isPayAvailable) {
					ToastUtil.showToastAllCustom(mMainActivity, "你的微信版本不支持支付功能", "tab02");
					return;
				}
				// sendReq returns without waiting for the payment, so the dialog is cancelled
				// straight after and the result is not handled in this method.
				createLoadingDialog("提示", "正在跳转到微信支付", "tab02");
				PayReq request = new PayReq();
				request.appId = model.appid;
				request.partnerId = model.partnerid;
				request.prepayId = model.prepayid;
				request.packageValue = model.package_w;
				request.nonceStr = model.noncestr;
				request.timeStamp = model.timestamp;
				request.sign = model.sign;
				msgApi.sendReq(request);
				cancelLoadingDialog();
			}else if("2".equals(model.type)){
				// 完整的符合支付宝参数规范的订单信息
				final String orderInfo = getOrderInfo(model);
				// PayTask.pay blocks until Alipay returns, so it runs on a new thread and posts
				// its result to mHandler as RQF_PAY.
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(mMainActivity);
						// 调用支付接口
						String result = alipay.pay(orderInfo);
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
		}
	}
	
	/**
	 * Joins key="value" pairs with & in a fixed order; values are quoted without escaping and a
	 * null field prints as null. With partner "P1" and seller_id "S1" the string starts
	 * partner="P1"&seller_id="S1".
	 */
	public String getOrderInfo(PayModel payM) {
		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + payM.partner + "\"";
		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + payM.seller_id + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + payM.out_trade_no + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + payM.subject + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + payM.body + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + payM.total_fee + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + payM.notify_url + "\"";
		// 服务接口名称， 固定值
		orderInfo += "&service=" + "\"" + payM.service + "\"";
		// 支付类型， 固定值
		orderInfo += "&payment_type=" + "\"" + payM.payment_type + "\"";
		// 参数编码， 固定值
		orderInfo += "&_input_charset=" + "\"" + payM._input_charset + "\"";
		// The sign comes from the server and is appended as given; nothing is signed on the
		// device, so changing the fields or their order here cannot be re-signed locally.
		orderInfo += "&it_b_pay=" + "\"" + payM.it_b_pay + "\"";
		orderInfo += "&sign=" + "\"" + payM.sign_zfb + "\"";
		orderInfo += "&sign_type=" + "\"" + payM.sign_type + "\"";
		return orderInfo;
	}

	
	@Override
	public void onClick(View v) {
		// Only the pay, coupon and back buttons have cases; other ids fall through to default.
		switch (v.getId()) {
		case R.id.paymentButton:
			paymentOrder();//结算
			break;
		case R.id.couponButton:
			//优惠劵
			if(couponListModel == null || couponListModel.size() <= 0){
				ToastUtil.showToastAllCustom(mMainActivity, "暂无可用优惠券", "tab02");
				return;
			}else if(linearLayoutCouponRoot.getVisibility() == View.VISIBLE){
				linearLayoutCouponRoot.startAnimation(AnimationUtils.loadAnimation(
						mMainActivity, R.anim.umspay_slide_down_out));
				linearLayoutCouponRoot.setVisibility(View.GONE);
				return;
			}
			
			linearLayoutCouponRoot.setVisibility(View.VISIBLE);
			linearLayoutCouponRoot.setVisibility(View.VISIBLE);
			linearLayoutCouponRoot.startAnimation(AnimationUtils.loadAnimation(
					mMainActivity, R.anim.umspay_push_up_in));
			break;
		case R.id.titleBackButton:
			// Back pops this fragment off the back stack immediately.
			getFragmentManager().popBackStackImmediate();
			break;
		default:
			break;
		}
	}
	
	//结算
	public void paymentOrder() {
		// The sign is computed from the same values as the posted params, each written as
		// name+value and led by "clientandroid", so pay_type must be settled before the array is
		// built.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("inner_code", myVmModel.innerCode);
		params.put("coupon_id", couponId);
		params.put("menu", packageEveryMeal());
		// Alipay is checked first, then WeChat; if neither is checked the bank button's tag is
		// used.
		if(alipay.isChecked()){
			payType = alipay.getTag().toString();
		}else if(wechat.isChecked()){
			payType = wechat.getTag().toString();
		}else{
			payType = bank.getTag().toString();
		}
		params.put("pay_type", payType);
		String[] paramsArray = {"clientandroid",
				"inner_code"+myVmModel.innerCode,"coupon_id"+couponId,"menu"+packageEveryMeal().toString(),"pay_type"+payType}; 
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		AsyncHttpClient client = new AsyncHttpClient();
		createLoadingDialog("提示", "努力提交中...", "tab02");
		// The loading dialog is closed on both failure and success.
		client.post(BaseUtil.BASE_PATH + "order/addOrder", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						cancelLoadingDialog();
						ToastUtil.showToastAllCustom(getActivity(), "下单失败", "tab02");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A non-JSON failure body goes to the JSON failure handler, so both paths
						// show the same toast.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						cancelLoadingDialog();
						try {
							// Code 401 shows the message and calls AppUtil.exitLogin; other
							// non-200 codes only show the message.
							if (response.getInt("code") != 200) {
								if (response.getInt("code") == 401) {
									ToastUtil.showToastAllCustom(getActivity(),
											response.getString("message"), "tab04");
									AppUtil.exitLogin(mMainActivity);
								} else {
									ToastUtil.showToastAllCustom(getActivity(),
											response.getString("message"), "tab02");
								}
							} else {
								// data.id becomes orderId and is saved as CurrOrderId so
								// wechatCallBack can read it back later.
								JSONObject obj = (JSONObject) response.get("data");
								PayModel payModel = new PayModel();
								payModel.type = payType;
								payModel.orderId = obj.getString("id");
								
								orderId = payModel.orderId;
								AppUtil.saveParam("CurrOrderId", orderId);
								
								// For "4" the payload is a plain string; for "3" and "2" it is an
								// object whose keys map onto PayModel. A missing key throws
								// JSONException, shows the parse-error toast and skips pay().
								if("4".equals(payType)){
									payModel.xml = obj.getString("thirdparty_order_result");
								}else if("3".equals(payType)){
									JSONObject thirdResult = obj.getJSONObject("thirdparty_order_result");
									payModel.appid = thirdResult.getString("appid");
									payModel.noncestr = thirdResult.getString("noncestr");
									payModel.package_w = thirdResult.getString("package");
									payModel.prepayid = thirdResult.getString("prepayid");
									payModel.partnerid = thirdResult.getString("partnerid");
									payModel.retcode = thirdResult.getString("retcode");
									payModel.retmsg = thirdResult.getString("retmsg");
									payModel.sign = thirdResult.getString("sign");
									payModel.timestamp = thirdResult.getString("timestamp");
								}else if("2".equals(payType)){
									JSONObject thirdResult = obj.getJSONObject("thirdparty_order_result");
									payModel.service = thirdResult.getString("service");
									payModel.partner = thirdResult.getString("partner");
									payModel._input_charset = thirdResult.getString("_input_charset");
									payModel.sign_type = thirdResult.getString("sign_type");
									payModel.sign_zfb = thirdResult.getString("sign");
									payModel.notify_url = thirdResult.getString("notify_url");
									payModel.out_trade_no = thirdResult.getString("out_trade_no");
									payModel.subject = thirdResult.getString("subject");
									payModel.body = thirdResult.getString("body");
									payModel.payment_type = thirdResult.getString("payment_type");
									payModel.seller_id = thirdResult.getString("seller_id");
									payModel.total_fee = thirdResult.getString("total_fee");
									payModel.it_b_pay = thirdResult.getString("it_b_pay");
								}
								pay(payModel);
							}
						} catch (JSONException e) {
							ToastUtil.showToastAllCustom(getActivity(), "解析订单信息出错", "tab02");
							e.printStackTrace();
						}
					}
				});
	}
	
	
	/**
	 * Rows over menuItemList; getItemId returns the position.
	 */
	public class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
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
			// A new row inflates the layout and caches its views in a ViewHolder; a recycled row
			// reuses the holder from its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.order_list_item, null);
				holder.titleRela = (RelativeLayout) convertView.findViewById(R.id.titleRela);
				holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
				holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
				holder.nameInfoText = (TextView) convertView.findViewById(R.id.nameInfoText);
				holder.priceText = (TextView) convertView.findViewById(R.id.priceText);
				holder.numText = (TextView) convertView.findViewById(R.id.numEdit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MenuParser.MenuItemModel model = menuItemList.get(position);
			if (model != null) {
				// The date header shows on row 0 and whenever VALID_DATE differs from the row
				// above. With dates A, A, B, headers show on rows 0 and 2, so the list must arrive
				// grouped by date.
				if(position>=1){
					//如上一个相同,就不显示
					MenuParser.MenuItemModel modelLast = menuItemList.get(position-1);
					if(modelLast.VALID_DATE.equals(model.VALID_DATE)){
						holder.titleRela.setVisibility(View.GONE);
					}else{
						holder.titleRela.setVisibility(View.VISIBLE);
					}
				}else{
					holder.titleRela.setVisibility(View.VISIBLE);
				}
				
				String date = model.VALID_DATE;
				String week = DateUtil.getChinaDayOfWeek(date);
				// VALID_DATE must hold at least ten characters; the first ten are kept, followed
				// by the weekday from DateUtil and DAY_TITLE.
				date = date.substring(0, 10)+"   "+week+"   "+model.DAY_TITLE;
				
				holder.dateText.setText("取餐时间："+date);
				holder.nameText.setText(model.MDSE_NAME);
				holder.nameInfoText.setText(model.MDSE_SUBGRID + "、" + model.MDSE_SMALLGRID);
				holder.priceText.setText("￥" + model.PURCHASE_PRICE);
				holder.numText.setText("x" + model.currSelNum);
			}
			return convertView;
		}
	}
	
	/**数据打包*/
	private JSONObject packageEveryMeal(){
		// Builds {"menu":[{"mdse_id","menu_date","nums"},...]} in list order; returns null for a
		// null or empty list, or if a JSONException occurs before the wrapper is made.
		JSONObject jsonObj = null;
		try {
			if (menuItemList != null && menuItemList.size() > 0) {
				JSONArray ja = new JSONArray();

				int len = menuItemList.size();
				for (int i = 0; i < len; i++) {
					MenuParser.MenuItemModel menuItem = menuItemList.get(i);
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
	
	/**
	 * Holds one row's views so getView does not look them up again on reuse.
	 */
	static class ViewHolder {
		public TextView dateText;
		public TextView nameText;
		public TextView nameInfoText;
		public TextView priceText;
		public TextView numText;
		public RelativeLayout titleRela;
	}

	@Override
	protected void setData() {
		// A null myVmModel skips the header and total but still attaches the adapter and calls
		// reloadList.
		if(myVmModel != null){
			getVMNameAndCode.setText(myVmModel.name +"#"+ myVmModel.innerCode);
			getMealAddress.setText(myVmModel.address);
			totalMoney = myVmModel.countMoney;
			//总金额不小于5时可用优惠券
			if(Double.parseDouble(totalMoney)<5){
				couponButton.setClickable(false);
				couponButton.setText("暂无可用优惠券");
			}else{
				couponButton.setClickable(true);
			}
			// The shown total starts at the full amount until a coupon is picked.
			countNumText.setText(myVmModel.countMoney);
		}
		orderListView.setAdapter(mMyAdapter);
		// The adapter is attached before the height helper runs, so the helper has rows to work
		// from.
		ListViewUtil.setListViewHeightBasedOnChildren(orderListView);
		reloadList();
	}
	
	/**
	 * A null list leaves both list and model unchanged; otherwise the list reference is kept as
	 * passed, not copied.
	 */
	public void setData(List<MenuParser.MenuItemModel> menuItemList,MyVmParser.MyVmModel myVmModel1) {
		if(menuItemList != null){
			FmFragmentOrder.this.menuItemList = menuItemList;
			myVmModel = myVmModel1;
		}
	}
	
	/**加载优惠券*/
	public void reloadList() {
		// Asks for page 1 of coupons with BaseUtil.pageSize per page; the sign array repeats those
		// values.
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("inner_code",myVmModel.innerCode);
		params.put("limit", BaseUtil.pageSize);
		String[] paramsArray = { "clientandroid", "limit"+BaseUtil.pageSize, "page"+1,
				"inner_code"+myVmModel.innerCode};
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "coupon/couponList", params,new JsonHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,errorResponse);
								ToastUtil.showToastAllCustom(getActivity(), "优惠劵加载失败", "tab02");
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								onFailure(statusCode, headers, throwable, (JSONObject) null);
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									// Non-200 codes are ignored silently. couponListModel is
									// replaced even when empty, so couponButton then reports no
									// coupons.
									if(response.getInt("code") == 200){
										CouponParser parser = new CouponParser();	
										couponListModel = parser.parser(response);
										if(couponListModel == null || couponListModel.size()<=0){
											ToastUtil.showToastAllCustom(mMainActivity, "暂无可用优惠劵", "tab02");
											return;
										}
										bindMyCoupon();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}

	/**显示优惠券列表*/
	private void bindMyCoupon() {
		// The response can arrive after the view is gone, so nothing is bound then.
		if (getView() == null) {
			return;
		}
		RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroupCoupon);
		// Old buttons and any selection are cleared so a new list never keeps a stale pick; the -1
		// from clearCheck is ignored by the listener.
		radioGroup.removeAllViews();
		radioGroup.clearCheck();
		// Left padding rises with screen height: over 1800 gives 120, over 1200 gives 80, else 40,
		// so 1280 gives 80.
		int paddLeft = 40;
		int screenHeight = CommonUtil.getScreenHeight(mMainActivity);
		if(screenHeight > 1800){
			paddLeft = 120;
		}else if(screenHeight > 1200){
			paddLeft = 80;
		}
		int height = (int) getResources().getDimension(R.dimen.citylist_item);
		for (int i = 0; i < couponListModel.size(); i++) {
			RadioButton rb1 = new RadioButton(mMainActivity);
			rb1.setButtonDrawable(R.drawable.radio_button_selector);
			rb1.setPadding(paddLeft, 0, 0, 0);
			rb1.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
			rb1.setTag(couponListModel.get(i));
			// end_time must hold at least ten characters; the first ten appear after 截止.
			rb1.setText("￥"+(couponListModel.get(i)).money+"  "+(couponListModel.get(i)).name
					+"    截止 "+(couponListModel.get(i)).end_time.substring(0, 10));
			radioGroup.addView(rb1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
	}
	
	/**设置支付方式*/
	public void setPayType(String s) {
		payType = s;
	}

	/**
	 * Uses the order id saved under CurrOrderId, defaulting to "-1", instead of the orderId field.
	 */
	public void wechatCallBack() {
		//跳转至 未取餐 页
		String orderIdW = AppUtil.getParam("CurrOrderId", "-1");
		mMainActivity.addFmFragmentNoTakeMeal("tab02", orderIdW);//订单号
	}
	
}
