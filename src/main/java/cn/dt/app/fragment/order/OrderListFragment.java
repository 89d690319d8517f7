/*
 * Shows a paged, pull-to-refresh list of the user's orders for one order category, which
 * setOrderType picks before any data loads. requestOrder posts a signed page request. Its JSON
 * handler fills or extends OrderAdapter, advances the page counter and turns the load-more footer
 * on or off. For unpaid orders, refresh() re-binds the rows every half second, so each countdown
 * ticks and expired rows switch to a timed-out layout. Row holders start the detail, cancel,
 * comment and repay flows; cancelOrder and EventBus "removeOrder#N" strings remove rows by index,
 * while "orderRefresh" reloads from page one.
 */
package cn.dt.app.fragment.order;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.application.SQApplication;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.manager.PayManager;
import cn.dt.app.parser.MyEvalOrderParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderListFragment extends BaseFragment {
    /**
     * Category codes held in orderType; they pick the request path and title in requestOrder and
     * are also written into rows under the "orderType" key, where OrderUnpaidTimeOut marks an
     * unpaid row whose time has run out.
     */
    public static final int OrderUnPay = 1;
    public static final int OrderTimeOut = 2;
    public static final int OrderRefund = 3;
    public static final int OrderAll = 4;
    public static final int OrderHistory = 5;
    public static final int OrderWillGet = 6;//已支付订单
    public static final int OrderWillComment = 7;//待评价订单
    public static final int OrderUnpaidTimeOut = 8;

    /**
     * Refund and OrderList are the request paths for the refund and to-comment categories; the
     * other categories use literal paths inside requestOrder.
     */
    public static final String UnPay = "usercenter/unpayedOrderList";
    public static final String TimeOut = "usercenter/timeoutOrderList";
    public static final String Refund = "usercenter/refundOrderList";
    public static final String History = "usercenter/orderHistoryList";
    public static final String OrderList = "usercenter/orderList";
    /**
     * Rows per page, sent as "limit" and also folded into the sign list, so both always carry the
     * same value.
     */
    private int limitSize = 10;
    /**
     * Next page to request, starting at 1. Every full reload resets it to 1, and it only advances
     * after a page with code 200 has been applied, so a failed load-more asks for the same page
     * again.
     */
    private int currentPage = 1;
    /**
     * Must be set before data loads, since requestOrder, getView and the row holders all branch on
     * it.
     */
    private int orderType;
    /**
     * Confirmation dialog from the cancel and delete buttons; all rows share it, so it holds the
     * most recently opened one, which that dialog's own button handlers dismiss.
     */
    private Dialog dialog;
    protected ListView myListView;
    private OrderAdapter adapter;//列表数据适配器
    private TextView noDataText;//列表无数据提示
    private PtrClassicFrameLayout pullLayout;

    @Override
    protected void setData() {
        // Any rows already shown stay until the first-page response replaces them.
        currentPage = 1;//重新从第一页请求
        requestOrder();
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_list_layout, null);
        pullLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pullLayout);
        pullLayout.setPullToRefresh(true);//拉动时即刷新
        myListView = (ListView) view.findViewById(R.id.listView);
        // Runs before setAdapter, so any header view an override adds is in place when the adapter
        // is attached.
        onAddHeader();
        adapter = new OrderAdapter();
        myListView.setAdapter(adapter);
        pullLayout.setLoadMoreEnable(true);
        pullLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull only starts a refresh when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                currentPage = 1;//重置请求第一页
                requestOrder();
            }
        });

        pullLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // No reset here: onSuccess has already moved currentPage past the last loaded
                // page.
                requestOrder();
            }
        });
        // The footer stays hidden until the first page reports hasNextPage.
        setLoadMoreEnable(false);
        noDataText = (TextView) view.findViewById(R.id.noDataText);
        // Subscribes this fragment to the String events handled by onEvent.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Empty hook called from onCreateView before the adapter is set; an override can add ListView
     * headers here.
     */
    public void onAddHeader() {

    }

    @Subscribe
    public void onEvent(String even) {
        if (even.startsWith("removeOrder")) {//eventBus发过来的移除数据的消息
            try {
                int pos = Integer.parseInt(even.replaceAll("removeOrder#", ""));
                adapter.removeItemAt(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (even.startsWith("orderRefresh")) {//eventBus发过来的刷新数据的消息
            currentPage = 1;//重置请求第一页
            requestOrder();
        }
    }

    private void requestOrder() {
        // Base params without a sign; page and limit are added next, and the sign is then computed
        // from ps over those same values.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", currentPage);//页号
        params.put("limit", limitSize);//每页数据条数
        String path = "";
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Each sign entry is a key joined to its value with no separator, e.g. limit 10 and page 2
        // give "limit10" and "page2"; the list must mirror the values actually sent.
        String[] ps = null;//拼接sign用的数组
        // Each branch sets the title, path and sign list for one category; the to-comment branch
        // also sends flag=7 and adds "flag7" to the sign list.
        if (orderType == OrderUnPay) {
            setTitle("待支付订单");
            path = "usercenter/unpaidOrderList";//未支付订单请求url
            ps = new String[]{"limit" + limitSize, "page" + currentPage, "clientandroid"};//拼接sign

        } else if (orderType == OrderTimeOut) {
            setTitle("已失效订单");
            path = "usercenter/canceledOrderList";//已失效订单请求url
            ps = new String[]{"limit" + limitSize, "page" + currentPage, "clientandroid"};//拼接sign
        } else if (orderType == OrderRefund) {
            setTitle("退订记录");
            ps = new String[]{"limit" + limitSize, "page" + currentPage, "clientandroid"};//拼接sign
            path = Refund;//退款订单请求url
        } else if (orderType == OrderWillGet) {
            setTitle("已支付订单");
            path = "usercenter/paiedOrderList";//已支付订单请求url
            ps = new String[]{"limit" + limitSize, "page" + currentPage, "clientandroid"};//拼接sign
        } else if (orderType == OrderWillComment) {
            setTitle("待评价订单");
            path = OrderList;//待评价订单请求url
            params.put("flag", OrderWillComment);//订单状态标记
            ps = new String[]{"limit" + limitSize, "page" + currentPage, "clientandroid", "flag" + OrderWillComment};//拼接sign
        }
        params.put("sign", BaseUtil.getSignNo(ps));
        // The blocking loading dialog appears only over an empty list; refreshes and load-more
        // over existing rows rely on the pull layout's own indicators.
        if (adapter.getCount() == 0) {

            createLoadingDialog("提示", "努力加载中...", "");
        }
        Logger.e(path + "  " + currentPage);
        httpClient.post(BaseUtil.BASE_PATH + path, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
                // A failed later page ends the load-more spinner and leaves load-more on, so the
                // same page can be asked again.
                pullLayout.loadMoreComplete(true);
                // A first-page failure shows the failure text and turns load-more off; rows from
                // an earlier load stay in the adapter.
                if (currentPage == 1) {
                    noDataText.setVisibility(View.VISIBLE);//列表无数据提示显示
                    noDataText.setText("订单加载失败");
                    pullLayout.refreshComplete();//结束刷新
                    pullLayout.setLoadMoreEnable(false);
                    setLoadMoreEnable(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures with a non-JSON body go through the JSON overload with a null body, so
                // both paths close the dialog and reset the pull layout the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                cancelLoadingDialog();
                try {
                    // Only code 200 counts as data. The body is re-parsed from org.json into
                    // fastjson because the adapter holds fastjson objects.
                    if (response.getInt("code") == 200) {
                        noDataText.setVisibility(View.GONE);
                        com.alibaba.fastjson.JSONObject jsonObject = JSON
                                .parseObject(response.toString());
                        JSONArray array = jsonObject.getJSONArray("datas");
                        // Paging info is read from the nested "page" object as a string.
                        String hasNextPage = jsonObject.getJSONObject("page")
                                .getString("hasNextPage");
                        if (currentPage == 1) {//第一页数据通过adapter.setJsonArray设置
                            adapter.setJsonArray(array);
                            // The first row's order_id is saved under a key prefixed with the
                            // logged-in phone, so each account keeps its own value; a failure here
                            // is logged and does not stop the page from showing.
                            if (array.size() > 0) {//保存第一个订单的id
                                try {
                                    AppUtil.saveParam(
                                            AppUtil.getParam("LoginPHONE", "") + "LastOrderCommentId",
                                            array.getJSONObject(0).getString("order_id"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                noDataText.setVisibility(View.VISIBLE);//列表无数据提示显示
                                noDataText.setText("暂无订单");
                            }
                        } else {//其他页数据通过adapter.addJsonArrary添加数据
                            adapter.addJsonArrary(array);
                        }
                        // Advanced only after the rows are applied; e.g. once page 1 has loaded,
                        // the next load-more sends page=2.
                        currentPage++;//页号自增
                        // "yes" in any letter case keeps load-more on; any other value, such as
                        // "no", ends paging and hides the footer.
                        boolean b = hasNextPage.equalsIgnoreCase("yes");
                        pullLayout.loadMoreComplete(b);
                        setLoadMoreEnable(b);
                        // Starts or restarts the countdown loop, which only keeps running for the
                        // unpaid category.
                        refresh();
                    } else if (response.getInt("code") == 401) {//未登录
                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                        AppUtil.exitLogin(mMainActivity);
                        return;
                    } else {
                        // Other codes clear the list only on page 1; on later pages the rows
                        // already loaded stay.
                        if (currentPage == 1) {
                            noDataText.setVisibility(View.VISIBLE);//列表无数据提示显示
                            noDataText.setText("暂无订单");
                            adapter.setJsonArray(new JSONArray());
                            pullLayout.setLoadMoreEnable(false);
                            setLoadMoreEnable(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after code 200, other non-401 codes and a swallowed JSONException, so
                // any pull-to-refresh animation ends.
                pullLayout.refreshComplete();//结束刷新
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops any queued tick, so the countdown loop stops once the fragment is detached.
        refresHandler.removeMessages(0);
    }

    /**
     * Clears any pending tick first, so at most one tick is queued. It then schedules itself every
     * 500 ms while the unpaid list has rows. An empty list, another order type or a detached
     * fragment ends the loop.
     */
    private void refresh() {//刷新倒计时
        refresHandler.removeMessages(0);//移除上次倒计时
        // filterCurrent marks expired rows before notifyDataSetChanged re-binds them, so each
        // visible countdown is recomputed from the clock.
        if (orderType == OrderUnPay && adapter != null && adapter.getCount() > 0 && isAdded()) {//如果为未支付订单列表且adapter不为空，开始倒计时
            filterCurrent();
            adapter.notifyDataSetChanged();
            refresHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Message 0 is the only one sent; handling it simply re-runs refresh, which decides whether to
     * queue the next tick.
     */
    private Handler refresHandler = new Handler() {//倒计时handler
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refresh();
        }
    };

    /**
     * Stamps each row with its current state. Example: created 1000, life_time 900 and clock 1600
     * leave 300 s, so the row keeps the list's orderType; from 1900 on the remainder is 0, the row
     * gets OrderUnpaidTimeOut, and setData shows the timed-out layout.
     */
    private void filterCurrent() {//过滤超时的订单,并设置状态
        int size = adapter.getJsonArray().size();
        for (int i = 0; i < size; i++) {
            if (i < adapter.getCount()) {//列表可能已被移除订单
                com.alibaba.fastjson.JSONObject jsonObject = adapter.getItem(i);
                long createdTime = jsonObject.getLongValue("created");//订单创建时间戳，单位s
                int left = jsonObject.getIntValue("life_time");//订单有效时间
                // Seconds since creation; the clock is in ms, so it is divided by 1000 to match
                // "created".
                long l = System.currentTimeMillis() / 1000 - createdTime;
                if (Math.max(left - l, 0L) <= 0) {
                    jsonObject.put("orderType", OrderUnpaidTimeOut);
                } else {
                    jsonObject.put("orderType", orderType);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands payment to PayManager with the row's pay_type and its parent id. Every callback closes
     * the loading dialog opened when the order request starts.
     */
    private void repayOrder(com.alibaba.fastjson.JSONObject jsonObject) {
        String paytype = jsonObject.getString("pay_type");
        String order_id = jsonObject.getString("parent_id");
        // With no parent id on the row, the first sub-order's parent id is used; with no
        // sub-orders either, a toast is shown and nothing is sent.
        if (StringUtil.isEmpty(order_id)) {
            JSONArray jsonArray = jsonObject.getJSONArray("orders");
            if (jsonArray != null && jsonArray.size() > 0) {
                order_id = jsonArray.getJSONObject(0).getString("parent_id");
            } else {
                ToastUtil.showToast(SQApplication.getInstacne(), "订单无效");
                return;
            }
        }
        PayManager payManager = PayManager.newInstance();
        payManager.setCurrentAcitity(mMainActivity);
        payManager.setPaymentCallBack(new PayManager.PaymentCallBack() {
            @Override
            public void onRequestOrderStart() {//开始请求订单
                createLoadingDialog("提示", "努力加载中...", "tab04");
            }

            @Override
            public void onRequestOrderFailure() {//请求支付信息失败
                cancelLoadingDialog();
            }

            @Override
            public void onRequestOrderFailure(com.alibaba.fastjson.JSONObject responseObject) {

                cancelLoadingDialog();
            }

            @Override
            public void onPayFailure() {
                cancelLoadingDialog();
            }

            @Override
            public void onExecutePay() {//拉起支付界面
                cancelLoadingDialog();
            }

            @Override
            public void onPaySuccess(String orderId) {
                //支付成功
                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(mMainActivity, "支付成功", "tab02");
                // After a short delay the paid-orders screen is opened, and this list reloads page
                // one from the server.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMainActivity.addWillGetOrderFragment();
                    }
                }, 500);

                currentPage = 1;//重置请求第一页
                requestOrder();
            }
        });
        payManager.repayOrder(order_id, paytype);
    }

    /**
     * Asks the server to cancel the order. On code 200 the row at index, the position bound when
     * the user confirmed, is removed.
     */
    private void cancelOrder(com.alibaba.fastjson.JSONObject jsonObject, final int index) {
        jsonObject.getString("pay_type");
        createLoadingDialog("提示", "努力加载中...", "tab04");

        String order_id = jsonObject.getString("parent_id");
        if (StringUtil.isEmpty(order_id)) {
            JSONArray jsonArray = jsonObject.getJSONArray("orders");
            if (jsonArray != null && jsonArray.size() > 0) {
                order_id = jsonArray.getJSONObject(0).getString("parent_id");
            } else {
                ToastUtil.showToast(SQApplication.getInstacne(), "订单无效");
                return;
            }
        }
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(SQApplication.getInstacne());
        params.put("order_id", order_id);
        params.put("client", "android");
        // The sign list holds "clientandroid" and "order_id" joined to the id, matching the client
        // and order_id params sent.
        String[] ps = {"clientandroid", "order_id" + order_id};
        params.put("sign", BaseUtil.getSignNo(ps));
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.post(BaseUtil.BASE_PATH + "order/cancelOrder", params,
                new JsonHttpResponseHandler() {
                    @Override
                    protected Object parseResponse(byte[] responseBody) throws JSONException {
                        Object result = null;
                        if (responseBody == null) {
                            return null;
                        }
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
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        Logger.e("onFailure");
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // A failed request only closes the dialog; the row stays.
                        cancelLoadingDialog();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.e("onSuccess");
                        cancelLoadingDialog();
                        Logger.json(response.toString());
                        try {
                            // On any other code the server's message is shown and the row stays.
                            if (response.getInt("code") == 200) {
                                Log.e("TAG", "cancel pay data:" + response.toString());
                                adapter.removeItemAt(index);
                                ToastUtil.showToastAllCustom(mMainActivity, "操作成功", "");
                            } else {
                                ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "");
                            }
                        } catch (JSONException e) {

                        }
                    }
                });
    }


    /**
     * Holds the rows as a fastjson array. The array is null until setJsonArray first receives one,
     * and getCount reports 0 in that case.
     */
    private class OrderAdapter extends BaseAdapter {
        private JSONArray jsonArray;

        @Override
        public int getCount() {
            return jsonArray == null ? 0 : jsonArray.size();
        }

        /**
         * Appends a later page; it needs an array already set, which the page-1 path does before
         * currentPage advances past 1.
         */
        private void addJsonArrary(JSONArray array) {
            jsonArray.addAll(array);
            notifyDataSetChanged();
        }

        public JSONArray getJsonArray() {
            return jsonArray;
        }

        public void removeItemAt(int pos) {
            // Positions past the end are ignored. When the last row goes, the no-data text
            // appears.
            if (jsonArray.size() > pos) {
                jsonArray.remove(pos);
                notifyDataSetChanged();
                if (jsonArray.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText("暂无订单哦");
                    adapter.setJsonArray(null);
                }
            }
        }

        public void testSetJsonArray(JSONArray jsonArray) {
            // Unlike setJsonArray, this also accepts null, which makes getCount return 0.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }

        public void setJsonArray(JSONArray jsonArray) {
            // A null argument is ignored and the current rows are kept.
            if (jsonArray != null) {
                this.jsonArray = jsonArray;
                notifyDataSetChanged();
            }
        }

        @Override
        public com.alibaba.fastjson.JSONObject getItem(int position) {
            return jsonArray.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_order, null);
                OrderHolder holder;
                // The holder class is chosen once per inflated view from the list category.
                // To-comment and refund rows read item details from the row itself; the rest use
                // OrderUnPayHodler, which reads them from the first sub-order. Recycled views keep
                // their holder.
                if (orderType == OrderWillComment || orderType == OrderRefund) {
                    holder = new OrderHolder(convertView);
                } else {
                    holder = new OrderUnPayHodler(convertView);
                }
                convertView.setTag(holder);
            }
            OrderHolder holder = (OrderHolder) convertView.getTag();
            // Rebinding on every call keeps the holder's jsonObject and index on the row now
            // shown, and the click listeners read those fields.
            holder.setData(getItem(position), position);
            return convertView;
        }

    }


    /**
     * Binds one row's views. Its listeners are set once in the constructor but read jsonObject and
     * index at click time, so after recycling they act on the row bound last.
     */
    private class OrderHolder {
        private SimpleDraweeView image;//餐品图片
        private TextView type;//订单类型
        private TextView date;//下单时间
        private TextView name;//餐品名称
        private TextView desc;//餐品的描述
        private TextView price;//订单价格

        private Button pay;//去支付按钮
        private View unPay;//未支付的布局（取消跟去支付）
        private View timeOut;//已失效的布局
        private View comment;//待评价的布局
        private TextView timeOutText;//已失效时显示的文字
        /**
         * The bound row; getOrderJson may return a nested sub-order instead.
         */
        public com.alibaba.fastjson.JSONObject jsonObject;
        private int index;

        public com.alibaba.fastjson.JSONObject getOrderJson() {
            return jsonObject;
        }

        public void setData(com.alibaba.fastjson.JSONObject jsonObject, int pos) {
            // Name, spec, image and food date come from getOrderJson(), while price, create time,
            // status and countdown come from the row itself; for OrderUnPayHodler these are
            // different objects.
            this.jsonObject = jsonObject;
            index = pos;
            com.alibaba.fastjson.JSONObject mOrder = getOrderJson();
            // Without item data the texts are cleared and an empty object is used, so the lookups
            // below return null instead of throwing.
            if (mOrder != null) {//有餐品数据
                name.setText(mOrder.getString("mdse_name"));//设置名称
                desc.setText(mOrder.getString("mdse_subgrid") + ","
                        + mOrder.getString("mdse_smallgrid") + ","
                        + mOrder.getString("mdse_staplefood"));//设置规格
            } else {//没有餐品数据
                name.setText("");
                desc.setText("");
                mOrder = new com.alibaba.fastjson.JSONObject();
            }
            // The icon falls back from "icon2" to "icon" to an empty string, so Uri.parse always
            // gets a non-null argument.
            String iconUrl = "";
            iconUrl = mOrder.getString("icon2");
            if (StringUtil.isEmpty(iconUrl)) {
                iconUrl = mOrder.getString("icon");
            }
            if (StringUtil.isEmpty(iconUrl)) {
                iconUrl = "";
            }
            image.setImageURI(Uri.parse(iconUrl));
            price.setText("￥" + CommonUtil.formatNumber(jsonObject.getString("pay_price")));
            String foodDate = mOrder.getString("food_date");//餐品配送时间
            // The create time falls back from the row's create_time to the item's created_time,
            // then its created field, then an empty string.
            String createTime = jsonObject.getString("create_time");//下单时间
            if (StringUtil.isEmpty(createTime)) {
                createTime = mOrder.getString("created_time");//下单时间
            }
            if (StringUtil.isEmpty(createTime)) {
                createTime = mOrder.getString("created");//下单时间
            }
            if (StringUtil.isEmpty(createTime)) {
                createTime = "";//下单时间
            }
            // A compare result of 0 selects the same-day label; any other result selects the
            // advance-order label.
            if (CommonUtil.commpareDate(foodDate, createTime) == 0) {
                type.setText("当日购");
            } else {
                type.setText("抢鲜订");
            }
            date.setText("下单时间:" + createTime);
            // The "orderType" written by filterCurrent wins. The containsKey check is needed
            // because getIntValue returns 0 for a missing key; a row without the key uses the
            // list's own category.
            int oType = jsonObject.getIntValue("orderType");
            if (!jsonObject.containsKey("orderType")) {
                oType = orderType;
            }
            if (oType == OrderUnPay) {//未支付订单列表
                unPay.setVisibility(View.VISIBLE);
                timeOut.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
                long createdTime = jsonObject.getLongValue("created");//订单创建时间戳，单位s
                int left = jsonObject.getIntValue("life_time");//订单有效时间
                long l = System.currentTimeMillis() / 1000 - createdTime;
                // Remaining seconds, clamped at 0. Example: 125 s gives min 2 and second 5, shown
                // as "02:05"; values above 9 are not padded, so 125 minutes shows as "125".
                long time = Math.max(left - l, 0L);
                int min = (int) (time / 60);
                int second = (int) (time % 60);
                String minS;
                if (min > 9) {
                    minS = min + "";
                } else {
                    minS = "0" + min;
                }
                String secondS;
                if (second > 9) {
                    secondS = second + "";
                } else {
                    secondS = "0" + second;
                }
                pay.setText("立即支付" + "\n" + minS + ":" + secondS);//倒计时显示
            } else if (oType == OrderUnpaidTimeOut) {//未支付订单已超时
                timeOutText.setText("已超时");
                unPay.setVisibility(View.GONE);
                timeOut.setVisibility(View.VISIBLE);
                comment.setVisibility(View.GONE);
            } else if (oType == OrderTimeOut) {//订单已失效
                unPay.setVisibility(View.GONE);
                timeOut.setVisibility(View.VISIBLE);
                comment.setVisibility(View.GONE);
            } else if (oType == OrderWillComment) {//待评价订单
                unPay.setVisibility(View.GONE);
                timeOut.setVisibility(View.GONE);
                comment.setVisibility(View.VISIBLE);
            } else {
                unPay.setVisibility(View.GONE);
                timeOut.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
            }
        }

        public OrderHolder(View view) {//订单holder初始化
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            type = (TextView) view.findViewById(R.id.type);
            date = (TextView) view.findViewById(R.id.date);
            name = (TextView) view.findViewById(R.id.name);
            desc = (TextView) view.findViewById(R.id.desc);
            price = (TextView) view.findViewById(R.id.price);
            pay = (Button) view.findViewById(R.id.pay);
            unPay = view.findViewById(R.id.unPay);
            timeOut = (View) view.findViewById(R.id.timeOut);
            comment = view.findViewById(R.id.comment);
            timeOutText = (TextView) view.findViewById(R.id.timeOutText);
            // A tap opens the detail screen, except in the to-comment list, where it does nothing.
            // The parent id is read through getOrderJson(), so for OrderUnPayHodler it comes from
            // the first sub-order; a missing object or id shows an error toast instead.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailFragment fragment = new OrderDetailFragment();
                    fragment.setOrderType(orderType);
                    if (orderType == OrderWillComment) {
                        return;
                    }
                    if (getOrderJson() == null) {
                        ToastUtil.showToast(mMainActivity, "订单错误");
                        return;
                    }
                    String order_id = getOrderJson().getString("parent_id");
                    if (StringUtil.isEmpty(order_id)) {
                        ToastUtil.showToast(mMainActivity, "订单错误");
                        return;
                    }
                    long createdTime = 0L;//订单创建时间戳，单位s
                    int left = 0;//订单有效时间
                    // If reading either value throws, created and life_time stay 0 and the detail
                    // screen still opens.
                    try {
                        createdTime = jsonObject.getLong("created");//订单创建时间戳，单位s
                        left = jsonObject.getIntValue("life_time");//订单有效时间
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!StringUtil.isEmpty(order_id)) {
                        fragment.setOrderId(order_id);
                        fragment.setLeft(left);
                        fragment.setCreatedTime(createdTime);
                        fragment.setSelectIndex(index);
                        String paytype = jsonObject.getString("pay_type");
                        fragment.setPayType(paytype);
                        mMainActivity.addFragment(fragment);
                    }
                }
            });
            // Only the dialog's confirm button cancels the order, passing the index bound at click
            // time; the other button just dismisses.
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "是否取消订单", "取消",
                            "确定", "tab03",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                    cancelOrder(jsonObject, index);
                                }
                            }, true, true);
                    dialog.show();
                }
            });
            // Opens the same confirmation and cancel request as the cancel button.
            view.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "是否取消订单", "取消",
                            "确定", "tab03",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                    cancelOrder(jsonObject, index);
                                }
                            }, true, true);
                    dialog.show();
                }
            });

            // The fastjson row is converted to org.json for MyEvalOrderParser; a parse failure is
            // logged and no screen opens.
            view.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener() {//添加评论按钮
                @Override
                public void onClick(View v) {
                    MyEvalOrderParser.EvalOrder mOrder = null;
                    try {
                        mOrder = MyEvalOrderParser
                                .parseOrder(new JSONObject(jsonObject.toJSONString()));
                        mMainActivity.addFmFragmentEvalMeal(mOrder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Repays whichever row the holder is bound to when clicked.
            pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repayOrder(jsonObject);
                }
            });
        }
    }

    /**
     * Holder for lists whose rows are parent orders carrying an "orders" array of sub-orders.
     */
    private class OrderUnPayHodler extends OrderHolder {
        private TextView more;

        public OrderUnPayHodler(View view) {
            super(view);
            more = (TextView) view.findViewById(R.id.more);
        }

        @Override
        public com.alibaba.fastjson.JSONObject getOrderJson() {
            // The first sub-order supplies item details; a missing or empty array gives null, and
            // setData then clears the name and description.
            JSONArray jsonArray = jsonObject.getJSONArray("orders");
            return jsonArray == null || jsonArray.size() <= 0 ? null : jsonArray.getJSONObject(0);
        }

        @Override
        public void setData(com.alibaba.fastjson.JSONObject jsonObject, int pos) {
            super.setData(jsonObject, pos);
            JSONArray jsonArray = jsonObject.getJSONArray("orders");
            // Shows the number of sub-orders, e.g. 3 for a three-entry array; with no entries the
            // text is cleared.
            if (jsonArray != null && jsonArray.size() > 0) {
                more.setText("等共" + jsonArray.size() + "件餐品");
            } else {
                more.setText("");
            }
        }
    }

    /**
     * 显示隐藏加载更多
     *
     * @param b 加载更多是否可见
     */
    public void setLoadMoreEnable(boolean b) {
        // Besides the layout's flag, the footer text is shown or hidden; INVISIBLE rather than
        // GONE keeps the footer's space in the layout.
        pullLayout.setLoadMoreEnable(b);//设置是否允许加载更多
        View loadMoreView = getLoadMoreView();
        if (loadMoreView != null) {
            if (b) {
                loadMoreView.setVisibility(View.VISIBLE);
            } else {
                loadMoreView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * @return 加载更多view
     */
    public View getLoadMoreView() {
        // Reads the footer text view by reflection, first the private "mLoadMoreView" of
        // PtrFrameLayout, then "footerTv" on that object's class. Any failure, including a missing
        // field or a null load-more view, is caught and gives null, and setLoadMoreEnable then
        // only changes the layout's flag.
        View view = null;
        try {
            Class cl = PtrFrameLayout.class;
            Field layoutCand = cl.getDeclaredField("mLoadMoreView");
            layoutCand.setAccessible(true);
            Object value = layoutCand.get(pullLayout);
            Class cl1 = value.getClass();
            Field layoutCand1 = cl1.getDeclaredField("footerTv");
            layoutCand1.setAccessible(true);
            view = (View) layoutCand1.get(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
