/*
 * Places a food order with the server and then runs the chosen third-party payment for it,
 * reporting each stage through a PaymentCallBack. A caller sets up an instance with the setters
 * (activity, callback, vending machine, coupon, pay type, date and order arrays) and then calls
 * requestPayment, or calls repayOrder for an existing order. Both post a signed form to the
 * server, turn the response data into a PayModel, store the new order id and pass the model to
 * pay. pay branches on the type code: "1" reports success at once, "2" runs the Alipay PayTask on
 * a worker thread and returns its result through mHandler, "3" sends a WeChat PayReq, and "4"
 * starts the umspay Initialize activity. For the WeChat and umspay paths the instance is kept in
 * the static currentPayment, and wechatCallBack later reports success using the order id saved
 * under "CurrOrderId".
 */
package cn.dt.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dt.app.application.SQApplication;
import cn.dt.app.model.PayModel;
import cn.dt.app.parser.VmParser;
import cn.dt.app.pay.Constants;
import cn.dt.app.pay.Result;
import cn.dt.app.pay.ums.Utilss;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.lanvilio.umspay.activity.Initialize;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 支付管理
 */
public class PayManager {
    /**
     * Type code chosen by the caller. "1" to "4" select the branches in pay and in the response
     * handling. Any other value builds a PayModel holding only the type and order id, and pay then
     * does nothing with it.
     */
    private String payType;// 支付类型
    /**
     * Supplies inner_code through getID(), so it must be set before requestPayment.
     */
    private VmParser.VmModel vmModel;// 售货机
    /**
     * Sent as coupon_id and signed as "coupon_id" plus the value. A null value is joined into the
     * sign entry as the text "null".
     */
    private String couponId;
    /**
     * Id of the order from the last successful server response. mHandler passes it to onPaySuccess
     * after an Alipay success.
     */
    private String orderId;
    // 日期数组，与 dateOrderArray 按下标对应
    private JSONArray dateArray;
    // JSONArray [[{"order_count":1,"MDSE_ID":"ch9"},{"order_count":1,"MDSE_ID":"MCD01"}],[{"order_count":1,"MDSE_ID":"ch9"},{"order_count":1,"MDSE_ID":"MCD01"}]]
    private JSONArray dateOrderArray;
    /**
     * Static so that whatever receives a WeChat or umspay result can reach the instance that
     * started it. pay sets it just before handing off.
     */
    private static PayManager currentPayment;// 当前运行支付

    /**
     * Used for toasts, the WeChat API and PayTask. setCurrentAcitity also copies it to
     * Utilss.activity, which the umspay branch launches from.
     */
    private Activity currentAcitity;
    /**
     * Called directly in every flow, so it must be set before requestPayment or repayOrder.
     */
    private PaymentCallBack paymentCallBack;
    /**
     * msg.what codes. The Alipay thread posts 1, which matches RQF_PAY, and RQF_LOGIN is handled
     * the same way.
     */
    private static final int RQF_PAY = 1;
    private static final int RQF_LOGIN = 2;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the PayManager. The Alipay worker posts here so that the toast and callbacks run on
     * that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Wraps the raw PayTask result string. getResult() supplies both the toast text and
            // the text tested for success.
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_PAY:
                case RQF_LOGIN:
                    ToastUtil.showToastAllCustom(currentAcitity, result.getResult(), "tab03");
                    // Success needs an exact match with "支付成功". Any other result, including null,
                    // goes to onPayFailure().
                    if ("支付成功".equals(result.getResult())) {
                        openOrderDetial(orderId);
                    } else {
                        paymentCallBack.onPayFailure();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获得PayManager
     *
     * @return 返回PayManager
     */
    public static PayManager newInstance() {
        return new PayManager();
    }

    /**
     * 设置优惠券 Id
     *
     * @param couponId 优惠券 ID
     */
    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    /**
     * 设置售货机
     *
     * @param vmModel 售货机
     */
    public void setVmModel(VmParser.VmModel vmModel) {
        this.vmModel = vmModel;
    }

    /**
     * 设置日期数组
     *
     * @param dateArray 日期数组
     */
    public void setDateArray(JSONArray dateArray) {
        this.dateArray = dateArray;
    }

    /**
     * 设置日期订单数组
     *
     * @param dateOrderArray 日期订单数组
     */
    public void setDateOrderArray(JSONArray dateOrderArray) {
        this.dateOrderArray = dateOrderArray;
    }

    /**
     * 设置支付类型
     *
     * @param payType 支付类型
     */
    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * 设置当前Activity
     * @param currentAcitity 当前Activity
     */
    public void setCurrentAcitity(Activity currentAcitity) {
        this.currentAcitity = currentAcitity;
        // Utilss.activity is static and shared, so the umspay branch of pay launches from
        // whichever activity was set last.
        Utilss.activity = currentAcitity;
    }

    /**
     * 构造支付json参数
     *
     * @return json 参数
     */
    private String jsonOrderFoodInfo() {
        // Flattens the index-matched date and order arrays into one menu list. For example,
        // dateArray ["todayD1"] and dateOrderArray [[{"order_count":2,"MDSE_ID":"ch9"}]] give
        // {"menu":[{"menu_date":"D1","mdse_id":"ch9","nums":2}]}.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < dateArray.size(); i++) {
            // replaceAll removes every occurrence of "today" and "prebuy", leaving only the date
            // part.
            String date = dateArray.getString(i).replaceAll("today", "").replaceAll("prebuy", "");
            // dateOrderArray needs at least as many entries as dateArray, since entry i is read
            // for date i.
            JSONArray orders = dateOrderArray.getJSONArray(i);
            for (int j = 0; j < orders.size(); j++) {
                JSONObject o = orders.getJSONObject(j);
                // fastjson getIntValue yields 0 when order_count is absent.
                int count = o.getIntValue("order_count");
                String MDSE_ID = o.getString("MDSE_ID");
                JSONObject dict = new JSONObject();
                dict.put("menu_date", date);
                dict.put("mdse_id", MDSE_ID);
                dict.put("nums", count);
                jsonArray.add(dict);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("menu", jsonArray);
        // The whole document becomes one string, which is sent as the menu field and also signed.
        return jsonObject.toJSONString();
    }

    /**
     * 请求支付
     *
     * @param isToday 今天购买
     */
    public void requestPayment(boolean isToday) {
        // Builds the addOrder request in three steps: base parameters from BaseUtil, then the
        // order fields, then a sign computed over a separate key-plus-value array.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(SQApplication
                .getInstacne());
        params.put("inner_code", vmModel.getID());
        params.put("coupon_id", couponId);
        String menu = jsonOrderFoodInfo();

        params.put("menu", menu);
        params.put("pay_type", payType);
        params.put("client", "android");
        // from_today is added only for today's purchases, and it must then appear in both the form
        // and the sign array.
        if (isToday) {
            params.put("from_today", "1");
        }
        // Each sign entry is the key and value joined with no separator; "client" plus "android"
        // gives "clientandroid". The array order is fixed and must list the same fields put above,
        // including from_today when isToday is true.
        String[] paramsArray = {"client" + "android", "inner_code" + vmModel.getID(),
                "coupon_id" + couponId, "menu" + menu, "pay_type" + payType};
        if (isToday) {
            paramsArray = new String[]{"client" + "android", "inner_code" + vmModel.getID(),
                    "coupon_id" + couponId, "menu" + menu, "pay_type" + payType, "from_today"
                    + "1"};
        }
        // sign is put last, once every signed field is known.
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient client = new AsyncHttpClient();
        // Fired before the request is sent. Every later outcome ends in a failure callback or in
        // pay.
        paymentCallBack.onRequestOrderStart();
        client.post(BaseUtil.BASE_PATH + "order/addOrder", params, new JsonHttpResponseHandler() {
            @Override
            protected Object parseResponse(byte[] responseBody) throws JSONException {
                if (null == responseBody)
                    return null;
                Object result = null;
                String jsonString = getResponseString(responseBody, getCharset());
                if (jsonString != null) {
                    jsonString = jsonString.trim();
                    if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
                        result = new JSONTokener(jsonString).nextValue();
                    }
                }
                if (result == null) {
                    result = jsonString;
                }
                return result;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json
                    .JSONObject errorResponse) {
                Logger.e("onFailure");
                super.onFailure(statusCode, headers, throwable, errorResponse);
                paymentCallBack.onRequestOrderFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e("onSuccess");
                Logger.json(response.toString());
                try {
                    // getInt throws JSONException when code is missing or not numeric, and the
                    // catch below turns that into onRequestOrderFailure().
                    int code = response.getInt("code");
                    // A code other than 200 passes the whole response, converted to a fastjson
                    // object, to the caller.
                    if (code != 200) {
                        paymentCallBack.onRequestOrderFailure(JSON.parseObject(response
                                .toString()));
                    } else {
                        Log.e("TAG", "pay data:" + response.toString());
                        org.json.JSONObject obj = response.getJSONObject("data");
                        PayModel payModel = null;
                        // 支付
                        payModel = new PayModel();
                        payModel.type = payType;
                        // The id is read as an int and stored as a string. It is kept in orderId
                        // and saved under "CurrOrderId" for wechatCallBack to read back.
                        payModel.orderId = "" + obj.getInt("id");
                        orderId = payModel.orderId;
                        AppUtil.saveParam("CurrOrderId", orderId);
                        // Type "4" reads thirdparty_order_result as a plain string, while types
                        // "3" and "2" expect an object. Here getString throws on any missing key
                        // and fails the whole request; repayOrder uses optString instead.
                        if ("4".equals(payType)) {
                            payModel.xml = obj.getString("thirdparty_order_result");
                        } else if ("3".equals(payType)) {
                            org.json.JSONObject thirdResult = obj.getJSONObject("thirdparty_order_result");
                            payModel.appid = thirdResult.getString("appid");
                            payModel.noncestr = thirdResult.getString("noncestr");
                            payModel.package_w = thirdResult.getString("package");
                            payModel.prepayid = thirdResult.getString("prepayid");
                            payModel.partnerid = thirdResult.getString("partnerid");
                            payModel.retcode = thirdResult.getString("retcode");
                            payModel.retmsg = thirdResult.getString("retmsg");
                            payModel.sign = thirdResult.getString("sign");
                            payModel.timestamp = thirdResult.getString("timestamp");
                        } else if ("2".equals(payType)) {
                            org.json.JSONObject thirdResult = obj.getJSONObject("thirdparty_order_result");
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
                        // For type "1" no third-party fields are filled, and pay goes straight to
                        // success.
                        pay(payModel);
                    }
                } catch (JSONException e) {
                    paymentCallBack.onRequestOrderFailure();
                }
            }
        });
        // Logged right after post returns; the response handler runs later.
        Logger.e("pay start");
    }

    /**
     * 获得当前订单支付
     *
     * @return 返回当前订单支付
     */
    public static PayManager getCurrentPayment() {
        return currentPayment;
    }

    /**
     * 设置当前订单支付
     *
     * @param currentPayment 当前订单支付
     */
    public static void setCurrentPayment(PayManager currentPayment) {
        PayManager.currentPayment = currentPayment;
    }

    /**
     * 第三方支付
     *
     * @param model 支付信息
     */
    private void pay(PayModel model) {
        // Every branch for a known type calls onExecutePay() before handing off.
        if (model == null) {
            paymentCallBack.onPayFailure();
            return;
        }
        // Type "1" needs no third-party step and reports success at once with the model's order
        // id.
        if ("1".equals(model.type)) {
            paymentCallBack.onExecutePay();
            openOrderDetial(model.orderId);
        } else if ("4".equals(model.type)) {// 银联商务
            paymentCallBack.onExecutePay();
            // 服务端返回的 xml 以 "|" 分隔，前三段需倒序
            String[] strarr = model.xml.split("\\|");
            // split takes a regex, hence the escaped "|". The xml needs at least four segments:
            // the first three are reversed and the fourth is kept, so "a|b|c|d" becomes "c|b|a|d".
            // Segments after the fourth are dropped.
            String xml = strarr[2] + "|" + strarr[1] + "|" + strarr[0] + "|" + strarr[3];
            // Launches from Utilss.activity, so setCurrentAcitity must have run first. The result
            // returns to that activity's onActivityResult with request code 1234.
            Intent intent = new Intent(Utilss.activity, Initialize.class);
            intent.putExtra("xml", xml);
            intent.putExtra("istest", model.istest);
            // Stored statically before launch, so a reference to this instance is kept while the
            // payment activity runs.
            PayManager.setCurrentPayment(this);
            Utilss.activity.
            startActivityForResult(intent, 1234);
        } else if ("3".equals(model.type)) {// 微信
            paymentCallBack.onExecutePay();
            IWXAPI msgApi = WXAPIFactory.createWXAPI(currentAcitity, Constants.APP_ID);
            // Compares the API level that the installed WeChat app supports with a fixed
            // threshold. Below it, only a toast is shown.
            boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 570425345;
            if (isPaySupported) {
                // Set before sendReq because the reply arrives outside this call and needs this
                // instance.
                PayManager.currentPayment = this;
                PayReq request = new PayReq();
                request.appId = model.appid;
                request.partnerId = model.partnerid;
                request.prepayId = model.prepayid;
                request.packageValue = model.package_w;
                request.nonceStr = model.noncestr;
                request.timeStamp = model.timestamp;
                request.sign = model.sign;
                msgApi.sendReq(request);
            } else {
                ToastUtil.showToastAllCustom(currentAcitity, "你的微信版本不支持支付功能", "tab02");
            }
        } else if ("2".equals(model.type)) {
            paymentCallBack.onExecutePay();
            // 根据订单信息开始进行支付
            final String orderInfo = getOrderInfo(model);
            // PayTask.pay blocks until the user finishes, so it runs on a new thread. Its result
            // is posted to mHandler rather than handled here.
            Thread payThread = new Thread() {
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay;
                    String result;
                    try {
                        alipay = new PayTask(currentAcitity);
                        result = alipay.pay(orderInfo);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("message", "支付失败,请尝试其他支付方式");
                        paymentCallBack.onRequestOrderFailure(jsonObject);
                        return;
                    }
                    Message msg = new Message();
                    // 1 equals RQF_PAY, which the handler treats as a payment result.
                    msg.what = Integer.valueOf(1);
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            payThread.start();
        }
    }

    /**
     * 获取支付宝支付参数实例
     *
     * @param payM 支付宝支付对象
     * @return 支付宝订单信息字符串
     */
    public String getOrderInfo(PayModel payM) {
        // 合作者身份ID
        String orderInfo = "partner=" + "\"" + payM.partner + "\"" + "&";
        // 商户收款账号
        orderInfo += "seller_id=\"" + payM.seller_id + "\"&";
        // Each field is written as key="value" and the pairs are joined with & in a fixed order.
        // For example, partner P and seller_id S start the string as partner="P"&seller_id="S"&.
        orderInfo += "out_trade_no=" + "\"" + payM.out_trade_no + "\"" + "&";
        orderInfo += "subject=" + "\"" + payM.subject + "\"" + "&";
        orderInfo += "body=" + "\"" + payM.body + "\"" + "&";
        orderInfo += "total_fee=\"" + payM.total_fee + "\"&";
        // 服务器异步通知页面路径
        orderInfo += "notify_url=\"" + payM.notify_url + "\"&";
        // 接口名称
        orderInfo += "service=" + "\"" + payM.service + "\"" + "&";
        // 支付类型
        orderInfo += "payment_type=" + "\"" + payM.payment_type + "\"" + "&";
        // 参数编码
        orderInfo += "_input_charset=" + "\"" + payM._input_charset + "\"" + "&";
        // 设置未付款交易的超时时间
        orderInfo += "it_b_pay=\"" + payM.it_b_pay + "\"&";

        // sign and sign_type come last and hold the server's values, copied unchanged.
        orderInfo += "sign=" + "\"" + payM.sign_zfb + "\"" + "&";

        // The final pair has no trailing &.
        orderInfo += "sign_type=" + "\"" + payM.sign_type + "\"";

        return orderInfo;
    }

    /**
     * 打开订单详情
     *
     * @param orderId 订单 ID
     */
    private void openOrderDetial(String orderId) {
        // Only forwards the order id to onPaySuccess. It is the single success exit for type "1",
        // Alipay success and wechatCallBack.
        paymentCallBack.onPaySuccess(orderId);
    }

    /**
     * PaymentCallBack
     *
     * @param payCallback 支付回调
     */
    public void setPaymentCallBack(PaymentCallBack payCallback) {
        paymentCallBack = payCallback;
    }

    /**
     * PaymentCallBack  支付回调
     */
    public interface PaymentCallBack {
        /**
         * Called before an order or repay request is posted.
         */
        void onRequestOrderStart();

        /**
         * Called once a server-created order is handed to its payment branch.
         */
        void onExecutePay();

        /**
         * Receives the order id as a string. From wechatCallBack it is "-1" when no id was saved.
         */
        void onPaySuccess(String orderId);

        /**
         * Called by mHandler when the Alipay result text is not the success text, and by pay when
         * given a null model.
         */
        void onPayFailure();

        /**
         * Called on a network failure or on a JSONException while reading the response, such as a
         * missing required field.
         */
        void onRequestOrderFailure();

        /**
         * Receives the whole response when the server code is not 200, or a JSONObject with only a
         * message key when PayTask throws.
         */
        void onRequestOrderFailure(JSONObject jsonObject);
    }

    /**
     * wechatCallBack  微信回调
     */
    public void wechatCallBack() {
        // Reads back the id saved by the last successful order response, defaulting to "-1",
        // rather than this instance's orderId field.
        String orderIdW = AppUtil.getParam("CurrOrderId", "-1");
        openOrderDetial(orderIdW);
    }

    /**
     * 重新支付
     *
     * @param parentId 父级订单
     * @param payType  支付类型
     */
    public void repayOrder(String parentId, final String payType) {
        // Asks the server to reissue payment data for an existing order, signing only order_id and
        // client. The returned data is handled as in requestPayment, except that optString fills
        // missing third-party fields with empty strings instead of failing.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(SQApplication
                .getInstacne());
        params.put("order_id", parentId);
        params.put("client", "android");

        // Same key-plus-value form as requestPayment; for example, "order_id" plus "12" gives
        // "order_id12".
        String[] paramsArray = {"client" + "android", "order_id" + parentId};
        paymentCallBack.onRequestOrderStart();

        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "order/rePayOrder", params, new JsonHttpResponseHandler() {
            // Same parsing as the addOrder handler: a null body gives null, JSON text is
            // tokenized, and other text is returned trimmed.
            @Override
            protected Object parseResponse(byte[] responseBody) throws JSONException {
                if (null == responseBody)
                    return null;
                Object result = null;
                String jsonString = getResponseString(responseBody, getCharset());
                if (jsonString != null) {
                    jsonString = jsonString.trim();
                    if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
                        result = new JSONTokener(jsonString).nextValue();
                    }
                }
                if (result == null) {
                    result = jsonString;
                }
                return result;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json
                    .JSONObject errorResponse) {
                Logger.e("onFailure");
                super.onFailure(statusCode, headers, throwable, errorResponse);
                paymentCallBack.onRequestOrderFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends string failures through the JSONObject overload, so the caller sees one
                // onRequestOrderFailure().
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e("onSuccess");
                Logger.json(response.toString());
                try {
                    int code = response.getInt("code");
                    if (code != 200) {
                        paymentCallBack.onRequestOrderFailure(JSON.parseObject(response
                                .toString()));
                    } else {
                        Log.e("TAG", "pay data:" + response.toString());
                        org.json.JSONObject obj = response.getJSONObject("data");
                        PayModel payModel = null;
                        // 支付
                        payModel = new PayModel();
                        // Here payType is the final parameter, which shadows the field, so a
                        // repayment can use a different type from the one set on this instance.
                        payModel.type = payType;
                        payModel.orderId = "" + obj.getInt("id");
                        // Overwrites the orderId field and the saved CurrOrderId with the returned
                        // id, which mHandler and wechatCallBack then use.
                        orderId = payModel.orderId;
                        AppUtil.saveParam("CurrOrderId", orderId);
                        if ("4".equals(payType)) {
                            payModel.xml = obj.getString("thirdparty_order_result");
                        } else if ("3".equals(payType)) {
                            org.json.JSONObject thirdResult = obj.getJSONObject
                                    ("thirdparty_order_result");
                            // optString returns "" for a missing key, so an incomplete object
                            // still reaches pay.
                            payModel.appid = thirdResult.optString("appid");
                            payModel.noncestr = thirdResult.optString("noncestr");
                            payModel.package_w = thirdResult.optString("package");
                            payModel.prepayid = thirdResult.optString("prepayid");
                            payModel.partnerid = thirdResult.optString("partnerid");
                            payModel.retcode = thirdResult.optString("retcode");
                            payModel.retmsg = thirdResult.optString("retmsg");
                            payModel.sign = thirdResult.optString("sign");
                            payModel.timestamp = thirdResult.optString("timestamp");
                        } else if ("2".equals(payType)) {
                            org.json.JSONObject thirdResult = obj.getJSONObject
                                    ("thirdparty_order_result");
                            payModel.service = thirdResult.optString("service");
                            payModel.partner = thirdResult.optString("partner");
                            payModel._input_charset = thirdResult.optString("_input_charset");
                            payModel.sign_type = thirdResult.optString("sign_type");
                            payModel.sign_zfb = thirdResult.optString("sign");
                            payModel.notify_url = thirdResult.optString("notify_url");
                            payModel.out_trade_no = thirdResult.optString("out_trade_no");
                            payModel.subject = thirdResult.optString("subject");
                            payModel.body = thirdResult.optString("body");
                            payModel.payment_type = thirdResult.optString("payment_type");
                            payModel.seller_id = thirdResult.optString("seller_id");
                            payModel.total_fee = thirdResult.optString("total_fee");
                            payModel.it_b_pay = thirdResult.optString("it_b_pay");
                        }
                        pay(payModel);
                    }
                } catch (JSONException e) {
                    paymentCallBack.onRequestOrderFailure();
                }
            }
        });

    }

    /**
     * 获取支付回调
     * @return 支付回调
     */
    public PaymentCallBack getPaymentCallBack() {
        return paymentCallBack;
    }
}
