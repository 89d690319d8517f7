/*
 * Shows the details of one order as a pinned-section list. It is built from a signed POST to
 * usercenter/childOrderList keyed by orderId. requestDetail turns each returned child order into a
 * product row under a date header. It also fills a vending-node header and a footer of order
 * facts. For unpaid orders (orderType 1) refreshBottom runs a countdown on the pay button, and
 * when time runs out it switches orderType to 8. Buttons start repay, cancel or refund (withdraw)
 * calls. A refund posts "orderRefresh" on EventBus, and onEvent answers it by calling
 * requestDetail again.
 */
package cn.dt.app.fragment.order;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.application.SQApplication;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.manager.PayManager;
import cn.dt.app.parser.MyEvalOrderParser;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.PinnedSectionListView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 订单详情
 */
public class OrderDetailFragment extends BaseFragment {

    /**
     * Length of the payment window in seconds; refreshBottom subtracts the seconds elapsed since
     * createdTime from it.
     */
    private int left;
    /**
     * Creation time in epoch seconds, because refreshBottom compares it with
     * System.currentTimeMillis() / 1000.
     */
    private long createdTime;
    /**
     * Chosen by the caller, and changed to 8 by refreshBottom once the payment window runs out;
     * setBottom, the footer status text and each row's button layout all branch on it.
     */
    private int orderType;
    // 1 待支付 2 已取消 8 已超时
    private String orderId;
    private PinnedSectionListView listView;
    private View headerView;
    private View footerView;
    private Button pay;
    private Dialog dialog;
    private String payType;
    /**
     * List position of this order on the page that opened it; cancelOrder sends it back as
     * "removeOrder#<index>".
     */
    private int selectIndex;
    private OrderDetailAdapter adapter;
    /**
     * Null until the first successful detail response, then filled from the first order row and
     * never reset, so later refreshes keep the first node's name, code and address.
     */
    private JSONObject machine;
    /**
     * Holds the footer texts in footer row order: purchase type, status, order id, created time,
     * coupon, pay method, then the total price. It is cleared and rebuilt on each successful
     * detail response, and refreshBottom rewrites entry 1 when the order times out.
     */
    private List<String> footerValues = new ArrayList<>();

    /**
     * The setters below take plain values from the opener; requestDetail needs orderId, and the
     * pay and cancel handlers read payType and orderId when clicked, so these must be set before
     * setData runs.
     */
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * Called by the base fragment to fill the page; it only sets the title and starts the network
     * load, and all views are filled in when the response arrives.
     */
    @Override
    protected void setData() {
        setTitle("订单详情");
        requestDetail();
    }

    /**
     * Snapshot of the first order row's payment fields; it is refilled only while empty, so in
     * each response only the first row writes it.
     */
    private JSONObject footerData;

    /**
     * Only an unpaid order (type 1) shows the bottom bar, with the unPay group visible and del
     * hidden; type 2 hides the bar and both groups, and any other type hides just the bar.
     */
    private void setBottom() {
        View bottom = getView().findViewById(R.id.bottom);
        if (orderType == 1) {
            bottom.setVisibility(View.VISIBLE);
            bottom.findViewById(R.id.unPay).setVisibility(View.VISIBLE);
            bottom.findViewById(R.id.del).setVisibility(View.GONE);
        } else if (orderType == 2) {
            bottom.setVisibility(View.GONE);
            bottom.findViewById(R.id.unPay).setVisibility(View.GONE);
            bottom.findViewById(R.id.del).setVisibility(View.GONE);
        } else {
            bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches up to 1000 child orders of the main order in one page. It then rebuilds the list,
     * header and footer, and restarts the countdown.
     */
    private void requestDetail() {
        footerData = new JSONObject();
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", 1);
        params.put("limit", 1000);
        params.put("main_order_id", orderId);
        String requestURI = "usercenter/childOrderList";
        // Each sign entry is a key joined to its value, with page, limit and main_order_id the
        // same as the params above; a change to a posted value needs the same change here.
        String[] paramsArray = {"page1", "limit1000", "clientandroid", "main_order_id" + orderId};
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        createLoadingDialog("提示", "努力加载中...", "tab04");
        asyncHttpClient.post(BaseUtil.BASE_PATH + requestURI, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
            }

            // The string-body failure is routed to the JSON variant with a null body, so both
            // failure paths close the loading dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                cancelLoadingDialog();
                if (getView() == null) return; // 支付后已离开本页
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        // The countdown restarts before parsing; it needs only createdTime, left
                        // and orderType, and clears any pending tick first.
                        refreshBottom();
                        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        com.alibaba.fastjson.JSONArray array = jsonObject.getJSONObject("data").getJSONArray("orders");
                        float sumPrice = 0;
                        footerData.clear();
                        footerValues.clear();
                        List<OrderDetailItem> list = new ArrayList<>();

                        HashMap<String, OrderDetailItem> map = new HashMap();
                        Set<String> dateSet = new HashSet<>();
                        // Dates are headed in arrival order: for orders dated A, A, B the list is
                        // header A, row, row, header B, row. Rows share a header only as far as
                        // the server returns them grouped by date.
                        for (int i = 0; i < array.size(); i++) {
                            com.alibaba.fastjson.JSONObject jo = array.getJSONObject(i);
                            String mdse_id = jo.getString("mdse_id");
                            String food_date = jo.getString("food_date");

                            if (!dateSet.contains(food_date)) {
                                dateSet.add(food_date);
                                OrderDetailItem date = new OrderDetailItem();
                                date.type = 1;
                                date.jsonObject = new com.alibaba.fastjson.JSONObject();
                                date.jsonObject.put("menu_date", food_date);
                                list.add(date);
                            }

                            String key = mdse_id + food_date;
                            OrderDetailItem item = new OrderDetailItem();
                            map.put(key, item);
                            item.type = 2;
                            item.jsonObject = jo;
                            // Each child order is one row, so the quantity shown is always 1 and
                            // sumPrice adds every row's pay_price.
                            item.jsonObject.put("order_count", 1);
                            list.add(item);

                            if (machine == null) {
                                machine = new JSONObject();
                                machine.put("address", jo.getString("node_address"));
                                machine.put("name", jo.getString("node_name"));
                                machine.put("inner_code", jo.getString("inner_code"));
                            }
                            sumPrice += jo.getFloatValue("pay_price");
                            // Only the first row fills the footer, because footerData is no longer
                            // empty after it; with an empty orders array footerValues ends up
                            // holding just the price.
                            if (footerData.size() == 0) {
                                footerData.put("payType", jo.getString("pay_type"));
                                footerData.put("payName", jo.getString("pay_type_name"));
                                footerData.put("orderType", jo.getString("pay_type"));
                                footerData.put("orderStatus", orderType);
                                footerData.put("orderId", orderId);
                                footerData.put("orderTime", jo.getString("created"));
                                footerData.put("discont", "");
                                String type;
                                // A food date equal to the creation date gets the same-day
                                // purchase label; any other result gets the advance-order label.
                                if (CommonUtil.commpareDate(food_date, jo.getString("created")) == 0) {
                                    type = "当日购";
                                } else {
                                    type = "抢鲜订";
                                }
                                String status;
                                if (orderType == 1) {
                                    status = "待支付";
                                } else if (orderType == 2) {
                                    status = "已取消";
                                } else if (orderType == 8) {
                                    status = "已超时";
                                } else {
                                    status = "已支付";
                                }
                                String orderId_ = orderId;
                                String date =  jo.getString("created");
                                String cupon = jo.getString("coupon_name");
                                String mode = jo.getString("pay_type_name");

                                footerValues.add(type);
                                footerValues.add(status);
                                footerValues.add(orderId_);
                                footerValues.add(date);
                                footerValues.add(cupon);
                                footerValues.add(mode);
                            }
                        }
                        // Example: rows paying 12.5 and 8 give sumPrice 20.5, and "20.5" is passed
                        // to formatNumber; the price becomes the seventh footer value, after the
                        // six from the first row.
                        String price = "￥" + CommonUtil.formatNumber(sumPrice + "");
                        footerValues.add(price);
                        adapter.setList(list);

                        // These run after the loop because they read machine and footerValues,
                        // which the loop fills.
                        refreshHeader();
                        refreshFooter();
                        setBottom();
                    } else if (response.getInt("code") == 401) {
                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                        AppUtil.exitLogin(mMainActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The name line joins the node name and its inner code with no separator; this throws if no
     * response has set machine yet.
     */
    private void refreshHeader() {
        TextView name = (TextView) headerView.findViewById(R.id.name);
        TextView address = (TextView) headerView.findViewById(R.id.address);

        name.setText(machine.getString("name") + machine.getString("inner_code"));
        address.setText(machine.getString("address"));
    }

    /**
     * Each footer row is a LinearLayout whose second child holds the value. Child i takes value i
     * / 2, so the n-th value goes to child 2n or 2n+1, e.g. children 1, 3, 5 get values 0, 1, 2.
     * This relies on the layout placing a non-LinearLayout child, such as a divider, between rows.
     */
    private void refreshFooter() {
        ViewGroup vg = (ViewGroup) this.footerView;
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            int index = i / 2;
            View child = vg.getChildAt(i);
            if (child instanceof LinearLayout) {
                TextView textView = (TextView) ((LinearLayout) child).getChildAt(1);
                textView.setText(footerValues.get(index));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        View view = inflater.inflate(R.layout.frag_order_detail, null);
        listView = (PinnedSectionListView) view.findViewById(R.id.listView);
        listView.initShadow(false);

        headerView = inflater.inflate(R.layout.cart_machine_header, null);
        footerView = inflater.inflate(R.layout.order_detail_footer, null);

        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        adapter = new OrderDetailAdapter();
        listView.setAdapter(adapter);

        pay = (Button) view.findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repay request uses the payType and orderId given by the setters, not values
                // from the detail response.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pay_type", payType);
                jsonObject.put("parent_id", orderId);
                repayOrder(jsonObject);
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners go with the labels in the order passed: the first label only
                // closes the dialog, and the second closes it and cancels the order.
                dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "是否取消订单", "取消", "确定", "tab03", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppUtil.cancelLoadingBtnDialog(dialog);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppUtil.cancelLoadingBtnDialog(dialog);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pay_type", payType);
                        jsonObject.put("parent_id", orderId);
                        cancelOrder(jsonObject);
                    }
                }, true, true);
                dialog.show();
            }
        });
        // The del button gets the same confirm-then-cancel flow as the cancel button.
        view.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "是否取消订单", "取消", "确定", "tab03", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppUtil.cancelLoadingBtnDialog(dialog);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppUtil.cancelLoadingBtnDialog(dialog);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pay_type", payType);
                        jsonObject.put("parent_id", orderId);
                        cancelOrder(jsonObject);
                    }
                }, true, true);
                dialog.show();
            }
        });

        // Registration lets onEvent receive string events, including the "orderRefresh" this
        // fragment posts itself.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Runs for every String posted on the default bus; any event starting with "orderRefresh"
     * triggers a full reload of the list.
     */
    @Subscribe
    public void onEvent(String event) {
        if (event.startsWith("orderRefresh")) {
            requestDetail();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the pending tick stops the countdown from calling refreshBottom after the
        // fragment has left its activity.
        refresHandler.removeMessages(0);
    }

    /**
     * Each message 0 calls refreshBottom, which posts the next message; this loop drives the
     * pay-button countdown.
     */
    private Handler refresHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshBottom();
        }
    };

    private void refreshBottom() {
        // Removing message 0 first keeps one timer chain even when requestDetail calls this again
        // while a tick is pending.
        refresHandler.removeMessages(0);
        if (orderType == 1) {
            long now = System.currentTimeMillis() / 1000;
            // Example: left 900, created 100 seconds ago gives diff 100 and 800 seconds remaining.
            long diff = now - createdTime;
            Logger.d(createdTime + " " + diff + "  " + (left - diff));
            // At zero or below the order counts as timed out: the bar hides, and only when footer
            // values exist does the status line (index 1) switch to the timed-out text. No further
            // tick is posted.
            if (left - diff <= 0) {
                orderType = 8;
                setBottom();
                if (footerValues != null && footerValues.size() > 1) {
                    footerValues.set(1, "已超时");
                    refreshFooter();
                }
            } else {
                // With 800 seconds, _m is 13 and _s is 20, and each is zero-padded to two digits,
                // so the button reads "13:20" under the pay label.
                long second = Math.max(left - diff, 0);
                int _m = (int) (second / 60);

                int _s = (int) (second % 60);
                String m = _m > 9 ? _m + "" : "0" + _m;
                String s = _s > 9 ? _s + "" : "0" + _s;
                pay.setText("立即支付\n" + m + ":" + s);
                // Ticks every half second so the displayed second changes close to the real
                // boundary; the seconds are recalculated from the clock each time, not counted
                // down.
                refresHandler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * 再次支付
     */
    private void repayOrder(JSONObject order) {
        // Prefers parent_id; the pay button always supplies this fragment's orderId, so the
        // "orders" fallback runs only when orderId is empty.
        String payType = order.getString("pay_type");
        String orderId = order.getString("parent_id");
        if (StringUtil.isEmpty(orderId)) {
            com.alibaba.fastjson.JSONArray orders = order.getJSONArray("orders");
            if (orders == null || orders.size() <= 0) {
                ToastUtil.showToast(SQApplication.getInstacne(), "订单无效");
                return;
            }
            orderId = orders.getJSONObject(0).getString("parent_id");
        }

        //开始支付流程
        PayManager payManager = PayManager.newInstance();
        payManager.setCurrentAcitity(mMainActivity);
        payManager.setPaymentCallBack(new PayManager.PaymentCallBack() {
            @Override
            public void onRequestOrderStart() {
                createLoadingDialog("提示", "努力加载中...", "tab04");
            }

            @Override
            public void onRequestOrderFailure() {
                cancelLoadingDialog();
            }

            @Override
            public void onRequestOrderFailure(com.alibaba.fastjson.JSONObject jsonObject) {
                cancelLoadingDialog();
            }

            @Override
            public void onPayFailure() {
                cancelLoadingDialog();
            }

            @Override
            public void onExecutePay() {
                cancelLoadingDialog();
            }

            @Override
            public void onPaySuccess(String orderid) {
                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(mMainActivity, "支付成功", "tab02");
                // The order-pickup page opens half a second later, after onBackPressed below has
                // already left this page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMainActivity.addWillGetOrderFragment();
                    }
                }, 500);
                // EventBus delivers this at once to this fragment's onEvent, which starts a
                // reload; getView is null when that reply arrives after the back press, so
                // requestDetail's callback stops early.
                EventBus.getDefault().post("orderRefresh");
                mMainActivity.onBackPressed();
            }
        });
        payManager.repayOrder(orderId, payType);
    }

    /**
     * 取消订单
     */
    private void cancelOrder(JSONObject order) {
        // The loading dialog opens before the id check, so the invalid-order return below leaves
        // it showing.
        order.getString("pay_type");
        createLoadingDialog("提示", "努力加载中...", "tab04");
        String orderId = order.getString("parent_id");
        // The click handlers here set only pay_type and parent_id, so an empty orderId always ends
        // at the invalid-order toast.
        if (StringUtil.isEmpty(orderId)) {
            com.alibaba.fastjson.JSONArray orders = order.getJSONArray("orders");
            if (orders == null || orders.size() <= 0) {
                ToastUtil.showToast(SQApplication.getInstacne(), "订单无效");
                return;
            }
            orderId = orders.getJSONObject(0).getString("parent_id");
        }

        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(SQApplication.getInstacne());
        params.put("order_id", orderId);
        params.put("client", "android");
        // Signed entries are "client" and "order_id" joined to their values, matching the two
        // params put above.
        String[] paramsArray = {"clientandroid", "order_id" + orderId};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(BaseUtil.BASE_PATH + "order/cancelOrder", params, new JsonHttpResponseHandler() {
            @Override
            protected Object parseResponse(byte[] responseBody) throws JSONException {
                if (null == responseBody) return null;
                Object result = null;
                String jsonString = getResponseString(responseBody, getCharset());
                if (null != jsonString) {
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                Logger.e("onFailure");
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The string failure is sent to the JSON failure with a null body so the dialog is
                // closed once in either case.
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e("onSuccess");
                cancelLoadingDialog();
                Logger.json(response.toString());
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        Log.e("TAG", "cancel pay data:" + response.toString());
                        // Tells listeners which position to remove, using the selectIndex given by
                        // the opener.
                        EventBus.getDefault().post("removeOrder#" + selectIndex);
                        ToastUtil.showToastAllCustom(mMainActivity, "操作成功", "");
                        // The pop waits 800 ms so the toast can show; it is skipped when the view
                        // is gone, and any exception from popBackStackImmediate is only printed.
                        if (getView() != null) getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getFragmentManager().popBackStackImmediate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 800);
                    } else {
                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "");
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Requests a refund (withdraw) for one child order with the same client/order_id signing as
     * cancelOrder. On success it posts "orderRefresh", and onEvent then reloads this whole list.
     */
    private void drawbackRequestWithOrderId(String orderId) {
        createLoadingDialog("提示", "努力加载中...", "tab04");
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(SQApplication.getInstacne());
        params.put("order_id", orderId);
        params.put("client", "android");
        String[] paramsArray = {"clientandroid", "order_id" + orderId};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(BaseUtil.BASE_PATH + "order/withdraw", params, new JsonHttpResponseHandler() {
            @Override
            protected Object parseResponse(byte[] responseBody) throws JSONException {
                if (null == responseBody) return null;
                Object result = null;
                String jsonString = getResponseString(responseBody, getCharset());
                if (null != jsonString) {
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                Logger.e("onFailure");
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e("onSuccess");
                cancelLoadingDialog();
                Logger.json(response.toString());
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        ToastUtil.showToastAllCustom(getActivity(), "退订成功", "");
                        EventBus.getDefault().post("orderRefresh");
                    } else {
                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "");
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Feeds the list with section headers (type 1, pinned) and product rows (type 2); setList
     * replaces the list and redraws it.
     */
    private class OrderDetailAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        private List<OrderDetailItem> list;

        public void setList(List<OrderDetailItem> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only date headers stay pinned at the top while scrolling.
            return viewType == 1;
        }

        /**
         * Item types are used directly as 1 and 2, and ListView needs each type below this count,
         * so 3 is returned even though type 0 is never used.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public OrderDetailItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused per type, so the holder cast from the tag matches the layout
            // inflated for that type.
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.cell_cart_section, null);
                    OrderDateHolder orderDateHolder = new OrderDateHolder((TextView) convertView.findViewById(R.id.text));
                    convertView.setTag(orderDateHolder);
                }
                OrderDateHolder orderDateHolder = (OrderDateHolder) convertView.getTag();
                orderDateHolder.setData(getItem(position).jsonObject, position);
            } else {
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.cell_order_detail, null);
                    OrderDetailHolder orderDetailHolder = new OrderDetailHolder(convertView);
                    convertView.setTag(orderDetailHolder);
                }
                OrderDetailHolder orderDetailHolder = (OrderDetailHolder) convertView.getTag();
                orderDetailHolder.setData(getItem(position).jsonObject, position);
            }
            return convertView;
        }
    }

    private class OrderDateHolder {
        private TextView textView;

        public OrderDateHolder(TextView textView) {
            this.textView = textView;
        }

        public void setData(com.alibaba.fastjson.JSONObject jsonObject, int position) {
            // Section objects built in requestDetail have only menu_date, so getString returns
            // null for DAY_TITLE on them.
            String result = CommonUtil.coverString2Date(jsonObject.getString("menu_date"), jsonObject.getString("DAY_TITLE"));
            textView.setText(result);
        }
    }

    /**
     * Binds one child order row and its buttons; the listeners are set once per recycled view and
     * read jsonObject when clicked.
     */
    private class OrderDetailHolder {
        private ImageView image;
        private TextView name;
        private TextView desc;
        private TextView price;
        private TextView num;
        private TextView code;

        private View operationBar;
        private View returnBtn;
        private View ship;
        private View share;
        private View gift;

        private View comment;

        /**
         * Replaced on each setData, so buttons on a recycled view act on the order now bound to
         * it.
         */
        private com.alibaba.fastjson.JSONObject jsonObject;

        public OrderDetailHolder(View view) {
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            desc = (TextView) view.findViewById(R.id.desc);
            price = (TextView) view.findViewById(R.id.price);
            num = (TextView) view.findViewById(R.id.num);
            code = (TextView) view.findViewById(R.id.code);

            operationBar = view.findViewById(R.id.operationBar);
            returnBtn = view.findViewById(R.id.returnBtn);
            ship = view.findViewById(R.id.ship);
            share = view.findViewById(R.id.share);
            gift = view.findViewById(R.id.gift);

            comment = view.findViewById(R.id.comment);

            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The fastjson row is re-serialized and parsed into org.json so the order
                        // parser can read it; a parse error is only printed.
                        MyEvalOrderParser.EvalOrder order = MyEvalOrderParser.parseOrder(new org.json.JSONObject(jsonObject.toJSONString()));
                        mMainActivity.addFmFragmentEvalMeal(order);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            returnBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the cancel dialogs, the first label here continues and sends the
                    // refund for this row's order_id, while the second only closes the dialog.
                    dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "退订将产生服务费，请仔细阅读退订须知", "继续",
                            "取消", "tab03", new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            try {
                                NoTakeMealParser.NoTakeMealModel model = NoTakeMealParser.parse(new org.json.JSONObject(jsonObject.toJSONString()));
                                drawbackRequestWithOrderId(model.order_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                        }
                    }, true, true);

                    // The message view is restyled after the dialog is built: centered text in two
                    // styles, the second piece in the blue style. Tapping it closes the dialog and
                    // opens the refund notice page.
                    TextView textView = (TextView) dialog.findViewById(R.id.tipTextView);
                    textView.setGravity(Gravity.CENTER);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            mMainActivity.addFmWebViewFragment("退订须知",
                                    BaseUtil.RETURN_URL, "tab04");
                        }
                    });
                    SpannableStringBuilder spannable = new SpannableStringBuilder()
                            .append(CommonUtil.formatString(getActivity(), "退订将产生服务费\n请仔细阅读", R.style.DialogMessage))
                            .append(CommonUtil.formatString(getActivity(), "退订须知", R.style.DialogMessageBlue));
                    textView.setText(spannable.subSequence(0, spannable.length()));
                    dialog.show();
                }
            });

            // Opens the pickup-related page for this row's order, parsed the same way as the
            // refund handler.
            ship.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        NoTakeMealParser.NoTakeMealModel model = NoTakeMealParser.parse(new org.json.JSONObject(jsonObject.toJSONString()));
                        mMainActivity.addFmFragmentShip(model, model.order_id, "tab04");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        NoTakeMealParser.NoTakeMealModel model = NoTakeMealParser.parse(new org.json.JSONObject(jsonObject.toJSONString()));
                        // The single name and id are copied into the plural fields, so the share
                        // and gift pages get one order in the same shape they take for several.
                        model.mdse_names = model.mdse_name;
                        model.order_ids = model.order_id;
                        mMainActivity.addFmFragmentShare(model, "tab04");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            gift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        NoTakeMealParser.NoTakeMealModel model = NoTakeMealParser.parse(new org.json.JSONObject(jsonObject.toJSONString()));
                        model.mdse_names = model.mdse_name;
                        model.order_ids = model.order_id;
                        mMainActivity.addFmFragmentShortMessageSend(model, "tab04");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void setData(com.alibaba.fastjson.JSONObject jsonObject, int position) {
            this.jsonObject = jsonObject;

            // Image source falls back from icon2 to icon, then to an empty string so Uri.parse is
            // never given null.
            String url = jsonObject.getString("icon2");
            if (StringUtil.isEmpty(url)) {
                url = jsonObject.getString("icon");
            }
            if (StringUtil.isEmpty(url)) {
                url = "";
            }

            image.setImageURI(Uri.parse(url));
            name.setText(jsonObject.getString("mdse_name"));
            desc.setText(jsonObject.getString("mdse_subgrid") + "," + jsonObject.getString("mdse_smallgrid") + "," + jsonObject.getString("mdse_staplefood"));
            price.setText("￥" + CommonUtil.formatNumber(jsonObject.getString("pay_price")));
            num.setText("x" + jsonObject.getString("order_count"));
            String codeStr = jsonObject.getString("food_code");
            // A merged pickup code, when present, replaces the row's own food_code.
            String mergeCodeStr = jsonObject.getString("mergedCode");
            if (!StringUtil.isEmpty(mergeCodeStr)) {
                codeStr = mergeCodeStr;
            }

            String order_status = jsonObject.getString("order_status");// 2当前已经处于退订的状态;
            String food_date = jsonObject.getString("food_date");
            // The row's food date is compared with today's date; a result of -1 is treated like a
            // missing code.
            int isValidate = CommonUtil.commpareDate(food_date, CommonUtil.getTodayFormat());
            // With no usable code ("" or "-") or a -1 date result, refund is enabled and share and
            // ship are disabled; otherwise the pickup code shows and the three swap.
            if (StringUtil.isEmpty(codeStr) || codeStr.equals("-") || isValidate == -1) {
                code.setText("");
                returnBtn.setEnabled(true);
                share.setEnabled(false);
                ship.setEnabled(false);
            } else {
                returnBtn.setEnabled(false);
                share.setEnabled(true);
                ship.setEnabled(true);
                code.setText("取餐码:" + codeStr);
            }
            // This runs after the code check, so order_status "2" disables refund in every case.
            if ("2".equalsIgnoreCase(order_status)) {
                returnBtn.setEnabled(false);
            }

            // Type 6 shows the code and hides comment; its operation bar stays visible only when
            // order_status is "4" and the date result is not -1.
            if (orderType == 6) {
                operationBar.setVisibility(View.VISIBLE);
                comment.setVisibility(View.GONE);
                code.setVisibility(View.VISIBLE);
                if (!"4".equalsIgnoreCase(order_status)) {
                    operationBar.setVisibility(View.GONE);
                } else if (isValidate == -1) {
                    operationBar.setVisibility(View.GONE);
                }
            } else if (orderType == 7) {
                operationBar.setVisibility(View.GONE);
                comment.setVisibility(View.VISIBLE);
                code.setVisibility(View.INVISIBLE);
            } else {
                operationBar.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
                code.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One list entry: type 1 holds a menu_date for a section header, type 2 holds a child order
     * row; the adapter uses type as the view type.
     */
    private class OrderDetailItem {
        public com.alibaba.fastjson.JSONObject jsonObject;
        public int type;
    }
}
