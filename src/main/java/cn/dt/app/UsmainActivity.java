/*
 * Lets a user top up a stored balance, either by paying an entered amount through Alipay, WeChat
 * or a UnionPay plugin, or by redeeming a gift card serial. The confirm button checks the amount
 * and shows the pay-type panel. Choosing a channel sets payType and calls getOrderInfo(), which
 * asks the server for an order, parses the reply into a PayModel and hands it to pay() to launch
 * the matching SDK. Alipay results return through mHandler, and UnionPay results through
 * Utils.getPayResult(), which is read in onResume. A success on either path calls paySuccess(),
 * which clears the inputs and refetches the balance through getUserMoney(); gift cards go through
 * cardConvert() instead.
 */
package cn.dt.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.fragment.FmFragmentTab04;
import cn.dt.app.model.PayModel;
import cn.dt.app.pay.Constants;
import cn.dt.app.pay.Result;
import cn.dt.app.pay.ums.Utilss;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.BigDecimalUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alipay.sdk.app.PayTask;
import com.lanvilio.umspay.activity.Initialize;
import com.lanvilio.umspay.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UsmainActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The what-code for Alipay results posted to mHandler, which treats it the same as RQF_LOGIN.
	 */
	private static final int RQF_PAY=1;
	private static final int RQF_LOGIN=2;
	private LinearLayout selPayTypeLayout;
	/**
	 * Id of the last order the server created; it is also saved as "CurrOrderId" through AppUtil.
	 */
	private String orderId;
	/**
	 * Channel code sent as pay_type that also picks the parsing and launch branch: "2" is Alipay,
	 * "3" is WeChat and "4" is UnionPay.
	 */
	private String payType;
	private EditText inputMoney;
	private EditText inputCardId;
	/**
	 * 1 means a cash top-up read from inputMoney and 2 means gift-card redemption read from
	 * inputCardId; switchRecharge sets it and the confirm button reads it.
	 */
	private int rechargeType = 1;
	private ImageButton moneyNum;
	private ImageButton moneyCard;
	private TextView userMoney;
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the onPageStart call in onResume under the same page name.
		MobclickAgent.onPageEnd("FmFragmentUsmain"); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.us_main);
		findViewById(R.id.titleBackButton).setOnClickListener(this);
		findViewById(R.id.money_detail).setOnClickListener(this);
		findViewById(R.id.tv_chongzhi).setOnClickListener(this);
		findViewById(R.id.tv_lipin).setOnClickListener(this);
		findViewById(R.id.tv_jiner).setOnClickListener(this);
		findViewById(R.id.tv_bianhao).setOnClickListener(this);
		findViewById(R.id.rl_chongzhi).setOnClickListener(this);
		findViewById(R.id.rl_chongzhiT).setOnClickListener(this);
		findViewById(R.id.rl_yuehuan).setOnClickListener(this);
		findViewById(R.id.rl_yuehuanT).setOnClickListener(this);
		findViewById(R.id.confirm_button).setOnClickListener(this);
		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.wechat).setOnClickListener(this);
		findViewById(R.id.bank).setOnClickListener(this);
		selPayTypeLayout = (LinearLayout) findViewById(R.id.selPayTypeLayout);
		selPayTypeLayout.setOnClickListener(this);
		moneyNum = (ImageButton) findViewById(R.id.money_num);
		moneyCard = (ImageButton) findViewById(R.id.money_card);
		moneyNum.setOnClickListener(this);
		moneyCard.setOnClickListener(this);
		((TextView)findViewById(R.id.titleText)).setText("鲜食币");
		inputMoney = (EditText) findViewById(R.id.input_money);
		inputCardId = (EditText) findViewById(R.id.input_card_id);
		userMoney = (TextView) findViewById(R.id.money);
		
		// pay() starts the UnionPay plugin from this static reference, so it must be set before
		// any payment begins.
		Utilss.activity=this;
		Utils.setPackageName(getPackageName());
		//微信SDK注册到微信  
		IWXAPI msgApi=WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp(Constants.APP_ID);
		
		// Shows the cached balance at once and then refreshes it from the server.
		getUserMoney();
	}

	//支付宝支付返回结果处理
	Handler mHandler = new Handler() {
		// Runs on the main thread with the raw string that PayTask returned on the worker thread.
		// Result extracts a status text, which is always toasted. Only the exact text "支付成功"
		// counts as success and triggers paySuccess().
		public void handleMessage(Message msg) {
			Result resultObj = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN:
				ToastUtil.showToastAllCustom(UsmainActivity.this, resultObj.getResult(),"tab02");
				if("支付成功".equals(resultObj.getResult())){
					paySuccess();
				}
				break;
			}
		};
	};
	
	
	@Override
	public void onResume() {
		//银联支付处理
        if(Utils.getPayResult()!=null){
        	 // The UnionPay plugin leaves its outcome in Utils. Any non-null value that does not
        	 // contain "支付成功" is reported as a failure, and a null value shows nothing, as on the
        	 // first resume.
        	 if(Utils.getPayResult().contains("支付成功")){
        		 ToastUtil.showToastAllCustom(this, "支付成功","tab02");
        		 paySuccess();
        	 }else{
        		 Log.e("TAG", "支付失败");
        		 ToastUtil.showToastAllCustom(this, "支付失败","tab02");
        	 }
        }
        // Clearing the stored result makes each outcome toast only once; without it every later
        // resume would report it again.
        Utils.initPayResult();
		MobclickAgent.onPageStart("FmFragmentUsmain"); // 统计页面
        super.onResume(); 
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each channel button records its code, starts the asynchronous order request and hides
		// the panel, so the panel closes before payment begins.
		case R.id.alipay:
			payType = "2";
			getOrderInfo();
			selPayTypeLayout.setVisibility(View.GONE);
			break;
		case R.id.wechat:
			payType = "3";
			getOrderInfo();
			selPayTypeLayout.setVisibility(View.GONE);
			break;
		case R.id.bank:
			payType = "4";
			getOrderInfo();
			selPayTypeLayout.setVisibility(View.GONE);
			break;
		case R.id.titleBackButton:
			finish();
			break;
		case R.id.confirm_button:
			// In cash mode the amount must parse as a float and be above zero before the pay-type
			// panel appears; for example, "abc" and "0" both toast an error and return.
			if (rechargeType == 1) {
				String numStr = inputMoney.getText().toString();
				float num ;
				try {
					num = Float.parseFloat(numStr);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToastAllCustom(this, "请输入正确充值金额","tab04");
					return;
				}
				if(num <= 0){
					ToastUtil.showToastAllCustom(this, "请输入正确充值金额","tab04");
					return;
				}
				if(StringUtil.isEmpty(inputMoney.getText().toString())){
					ToastUtil.showToastAllCustom(this, "请输入充值金额","tab04");
					return;
				}
				selPayTypeLayout.setVisibility(View.VISIBLE);
			} else {
				cardConvert();
			}
			break;
		case R.id.money_detail:
			Intent detail = new Intent(this, UsdetailActivity.class);
			startActivity(detail);
			break;
		case R.id.rl_chongzhi:
		// Any of these five views switches to cash mode.
		case R.id.money_num:
		case R.id.tv_chongzhi:
		case R.id.rl_chongzhiT:
		case R.id.tv_jiner:
			switchRecharge(1);
			break;
		case R.id.rl_yuehuan:
		// Any of these five views switches to gift-card mode.
		case R.id.money_card:
		case R.id.tv_lipin:
		case R.id.rl_yuehuanT:
		case R.id.tv_bianhao:
			switchRecharge(2);
			break;
		case R.id.selPayTypeLayout:
			// Tapping the panel itself toggles its visibility.
			if (selPayTypeLayout.getVisibility() == View.VISIBLE) {
				selPayTypeLayout.setVisibility(View.GONE);
			} else {
				selPayTypeLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	public void getOrderInfo() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		params.put("pay_type", payType);
		// The amount entered in yuan is sent in cents; for example, "12.5" becomes 1250.0, so the
		// signed string is "money1250.0".
		double money=BigDecimalUtil.mul(Double.parseDouble(inputMoney.getText().toString()),100);
		params.put("money",money);
		String [] param={"clientandroid","pay_type"+payType,"money"+money};
		// The signature covers "clientandroid", "pay_type"+payType and "money"+money, so these
		// must stay in step with the values put into params.
		params.put("sign", BaseUtil.getSignNo(param));
		final AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH+"order/recharge", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(UsmainActivity.this,"请求失败","tab02");
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failure with a non-JSON body reuses the JSON failure handler with a null body.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					int code = response.getInt("code");
					// Code 200 means the order was created, and data.id becomes the current order
					// id. The shape of thirdparty_order_result depends on the channel: it is a
					// plain string for UnionPay and an object for WeChat and Alipay.
					if (code == 200) {
						JSONObject result = (JSONObject) response.get("data");
						PayModel payModel =new PayModel();
						payModel.type=payType;
						payModel.orderId = result.getString("id");
						orderId=payModel.orderId;
						AppUtil.saveParam("CurrOrderId", orderId);
						
						if ("4".equals(payType)) {
							payModel.xml = result.getString("thirdparty_order_result");
						} else if ("3".equals(payType)) {
							JSONObject wxPayJson = result.getJSONObject("thirdparty_order_result");
							payModel.appid =  wxPayJson.getString("appid");
							payModel.noncestr = wxPayJson.getString("noncestr");
							payModel.package_w = wxPayJson.getString("package");
							payModel.prepayid = wxPayJson.getString("prepayid");
							payModel.partnerid = wxPayJson.getString("partnerid");
							payModel.retcode = wxPayJson.getString("retcode");
							payModel.retmsg = wxPayJson.getString("retmsg");
							payModel.sign = wxPayJson.getString("sign");
							payModel.timestamp = wxPayJson.getString("timestamp");
						} else if ("2".equals(payType)) {
							JSONObject alipayJson = result.getJSONObject("thirdparty_order_result");
							payModel.service = alipayJson.getString("service");
							payModel.partner = alipayJson.getString("partner");
							payModel._input_charset = alipayJson.getString("_input_charset");
							payModel.sign_type = alipayJson.getString("sign_type");
							payModel.sign_zfb = alipayJson.getString("sign");
							payModel.notify_url = alipayJson.getString("notify_url");
							payModel.out_trade_no = alipayJson.getString("out_trade_no");
							payModel.subject = alipayJson.getString("subject");
							payModel.body = alipayJson.getString("body");
							payModel.payment_type = alipayJson.getString("payment_type");
							payModel.seller_id = alipayJson.getString("seller_id");
							payModel.total_fee = alipayJson.getString("total_fee");
							payModel.it_b_pay = alipayJson.getString("it_b_pay");
						}
						// Each field is copied with getString, so a missing key throws
						// JSONException and ends in the parse-error toast instead of reaching
						// pay().
						pay(payModel);
					} else {
						// Any other code shows the server's message, and no payment starts.
						ToastUtil.showToastAllCustom(UsmainActivity.this,response.getString("message"),"tab02");
					}
				} catch (JSONException e) {
					ToastUtil.showToastAllCustom(UsmainActivity.this,"解析订单信息出错","tab02");
					e.printStackTrace();
				}
			}
		});
		
	}
	/**
	 * 支付
	 */
	private void pay(PayModel payModel) {
		// A null model toasts a failure and pops the fragment back stack instead of paying.
		if(payModel==null){
			ToastUtil.showToastAllCustom(this, "支付失败，请重新下单","tab02");
			this.getFragmentManager().popBackStackImmediate();
			return;
		}
		if ("4".equals(payModel.type)) {
			Log.e("TAG", "银联支付");
			String xml = payModel.xml;
			 String[] xmls = xml.split("\\|");
             // The UnionPay string must have at least four "|"-separated fields. The first three
             // are reversed and the fourth stays last; for example, "a|b|c|d" becomes "c|b|a|d".
             String yulianxml=xmls[2]+"|"+xmls[1]+"|"+xmls[0]+"|"+xmls[3];
         	Intent in = new Intent(Utilss.activity, Initialize.class);
    		in.putExtra("xml", yulianxml);
    		in.putExtra("istest", payModel.istest);
    		Utilss.activity.startActivity(in);
         	
		} else if ("3".equals(payModel.type)) {
			Log.e("TAG", "微信支付");
			IWXAPI msgApi=WXAPIFactory.createWXAPI(this, Constants.APP_ID);
			// 微信客户端支持支付的最低API版本
			boolean isPaySupported =msgApi.getWXAppSupportAPI() >= 570425345;
			// The request fields are copied unchanged from the server's signed reply. The loading
			// dialog closes as soon as sendReq returns, and this method does not wait for the
			// WeChat result.
			if (isPaySupported) {
				createLoadingDialog("提示", "正在跳转到微信支付","tab02");
				PayReq req = new PayReq();
				req.appId = payModel.appid;
				req.partnerId = payModel.partnerid;
				req.prepayId = payModel.prepayid;
				req.packageValue = payModel.package_w;
				req.nonceStr = payModel.noncestr;
				req.timeStamp = payModel.timestamp;
				req.sign = payModel.sign;
				msgApi.sendReq(req);
				cancelLoadingDialog();
			} else {
				ToastUtil.showToastAllCustom(this, "你的微信版本不支持支付功能","tab02");
			}
		} else if ("2".equals(payModel.type)) {
			Log.e("TAG", "支付宝支付");
			// The order string is built on the main thread. PayTask.pay blocks, so it runs on a
			// new thread and posts its result to mHandler as RQF_PAY.
			final String orderInfo = getOrderInfo(payModel);
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(UsmainActivity.this);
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
	/**
	 * Builds the Alipay order string as key="value" pairs joined by "&", with sign and sign_type
	 * appended after the other fields. For example, it starts as partner="p"&seller_id="s"&….
	 * Values are inserted as they are, without escaping.
	 */
	public String getOrderInfo(PayModel model){  
		String orderInfo="";
	     orderInfo +="partner="+ "\"" +model.partner+"\"";
	     orderInfo +="&";
	     orderInfo +="seller_id="+ "\"" +model.seller_id+"\"";
	     orderInfo +="&";
	     orderInfo +="out_trade_no="+ "\"" +model.out_trade_no+"\"";
	     orderInfo +="&";
	     orderInfo +="subject="+ "\"" +model.subject+"\"";
	     orderInfo +="&";
	     orderInfo +="body="+ "\"" + model.body+"\"";
	     orderInfo +="&";
	     orderInfo +="total_fee="+ "\"" + model.total_fee+"\"";
	     orderInfo +="&";
	     orderInfo +="notify_url=" + "\"" + model.notify_url + "\"";
	     orderInfo +="&";
	     orderInfo +="service=" + "\"" + model.service + "\"";
	     orderInfo +="&";
	     orderInfo +="payment_type=" + "\"" + model.payment_type + "\"";
	     orderInfo +="&";
	     orderInfo +="_input_charset=" + "\"" + model._input_charset + "\"";
	     orderInfo += "&";
	     orderInfo += "it_b_pay=\"" + model.it_b_pay + "\"";
	     orderInfo += "&";
	     orderInfo+="sign=" + "\"" + model.sign_zfb+ "\"";
	     orderInfo+="&";
	     orderInfo+="sign_type=" + "\"" + model.sign_type + "\""; 
			return orderInfo; 
	}
	/**
	 * 切换充值类型
	 */
	public void switchRecharge(int type) {
		// Stores the mode first so the confirm button follows it, then shows the matching input
		// and swaps the radio images.
		rechargeType = type;
		if (type == 1) {
			inputCardId.setVisibility(View.GONE);
			inputMoney.setVisibility(View.VISIBLE);
			moneyNum.setBackgroundResource(R.drawable.radio_checked_30);
			moneyCard.setBackgroundResource(R.drawable.radio_no_check_30);
		} else {
			inputCardId.setVisibility(View.VISIBLE);
			inputMoney.setVisibility(View.GONE);
			moneyCard.setBackgroundResource(R.drawable.radio_checked_30);
			moneyNum.setBackgroundResource(R.drawable.radio_no_check_30);
		}
	}
	public void cardConvert() {
		String cID = inputCardId.getText().toString();
		// An empty serial or one shorter than 12 characters is rejected locally, before any
		// request is made.
		if (StringUtil.isEmpty(cID)) {
			ToastUtil.showToastAllCustom(this, "礼品卡编号为空","tab04");
			return;
		}
		if(cID.length()<12){
			ToastUtil.showToastAllCustom(this, "礼品卡编号不正确","tab04");
			return;
		}
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		params.put("card_serial", cID);
		// The signature covers "card_serial"+cID and "clientandroid", matching the card_serial
		// parameter.
		String param [] = {"card_serial"+cID,"clientandroid"};
		params.put("sign", BaseUtil.getSignNo(param));
		AsyncHttpClient client = new AsyncHttpClient();
		createLoadingDialog("提示", "努力请求中...","tab04");
		client.post(BaseUtil.BASE_PATH+"user/exchange", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(UsmainActivity.this, "修改失败","tab04");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					int code = response.getInt("code");
					// On success the serial field clears and the balance is refetched, and the
					// toast uses data.message. Otherwise it uses the top-level message, and JSON
					// errors are only printed.
					if (code == 200) {
						inputCardId.setText("");
						getUserMoney();
						JSONObject returnResult = response.getJSONObject("data");
						ToastUtil.showToastAllCustom(UsmainActivity.this, returnResult.getString("message"),"tab04");
					} else {
						ToastUtil.showToastAllCustom(UsmainActivity.this, response.getString("message"),"tab04");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public void getUserMoney(){
		// Shows the cached "LoginMoney" value, or "0.00" if none is saved, before the request
		// returns; on failure only the dialog closes and the cached value stays.
		userMoney.setText(AppUtil.getParam("LoginMoney", "0.00"));
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		String [] param = {"clientandroid"};
		params.put("sign", BaseUtil.getSignNo(param));
		AsyncHttpClient client = new AsyncHttpClient();
		createLoadingDialog("提示", "正在请求中...","tab04");
		client.post(BaseUtil.BASE_PATH+"usercenter/moneyInfo", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					int code = response.getInt("code");
					if (code == 200) {
						JSONObject money = response.getJSONObject("data");
						// The balance arrives in cents and is divided by 100 to two decimals, for
						// example 1250 to "12.50". It is both cached as "LoginMoney" and shown.
						AppUtil.saveParam("LoginMoney", BigDecimalUtil.divString(money.optLong("money"), 100, 2));
						userMoney.setText(BigDecimalUtil.divString(money.optLong("money"), 100, 2));
						// If the FmFragmentTab04 fragment is still alive, it is asked to reload
						// its user info so it shows the new balance.
						FmFragmentTab04 fm = (FmFragmentTab04) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab04.class);
						if(fm!=null){
							fm.getUserInfo();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Called after a payment succeeds on either path; it clears both inputs and refetches the
	 * balance.
	 */
	public void paySuccess(){
		inputCardId.setText("");
		inputMoney.setText("");
		getUserMoney();
	}
	
}
