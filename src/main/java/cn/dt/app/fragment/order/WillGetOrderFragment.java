/*
 * Shows the orders waiting for meal pickup, grouped under a vending-machine header and a pinned
 * date header. requestOrder posts to the order-list endpoint and passes the returned datas array
 * to filterData; it runs from setData, on pull-to-refresh, on an "orderRefresh" event and after a
 * successful withdrawal. filterData groups records by inner_code and food_date, keeps machine
 * details in vmDict across requests, and flattens everything into typed WillItem rows for
 * WillAdapter, whose holder classes bind each row type. OrderDetailHolder decides which order
 * actions are enabled from the pickup code, the food date and the status. Its buttons open other
 * screens or call drawbackRequestWithOrderId, which reloads the list when it succeeds.
 */
package cn.dt.app.fragment.order;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.application.SQApplication;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.parser.MyEvalOrderParser;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.PinnedSectionListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 待取餐主页
 */
public class WillGetOrderFragment extends BaseFragment {

    private PinnedSectionListView listView;
    /**
     * Sent as the page size. At 100000, one request is meant to return the whole list, and each
     * response replaces the rows instead of being appended.
     */
    private int limitSize = 10000 * 10;
    /**
     * Nothing in this class changes it, so every request asks for page 1, which matches load-more
     * being disabled.
     */
    private int currentPage = 1;
    private PtrClassicFrameLayout pullLayout;
    private WillAdapter adapter;
    private TextView noDataText;
    /**
     * The withdrawal confirmation dialog is kept in a field so that the button listeners built
     * alongside it can cancel or dismiss that same instance.
     */
    private Dialog dialog;

    /**
     * Keyed by inner_code and filled only the first time a code is seen. Because it is never
     * cleared, a machine's name and address from an earlier response are reused on later reloads.
     */
    private JSONObject vmDict = new JSONObject();// 存放唯一的售货机数据

    /**
     * requestOrder reads adapter.getCount(), so this must run after onCreateView has created the
     * adapter.
     */
    @Override
    protected void setData() {
        requestOrder();
        setTitle("待取餐");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.layout_will_get_order_list, null);
        pullLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pullLayout);
        pullLayout.setPullToRefresh(true);
        listView = (PinnedSectionListView) view.findViewById(R.id.listView);
        listView.initShadow(false);
        // Load-more is off because the oversized limit already fetches every order in one call.
        pullLayout.setLoadMoreEnable(false);
        // A pull may start only when the library's default check reports that the list content can
        // be pulled down. Releasing the pull triggers a full reload.
        pullLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestOrder();
            }
        });
        adapter = new WillAdapter();
        listView.setAdapter(adapter);
        noDataText = (TextView) view.findViewById(R.id.noDataText);
        // Registration lets onEvent receive String events posted on the default bus.
        EventBus.getDefault().register(this);
        return view;
    }

    /** "orderRefresh" (an order shipped, given or paid) reloads the list. */
    @Subscribe
    public void onEvent(String event) {
        // Matching is by prefix, so any posted string that begins with orderRefresh triggers a
        // reload.
        if (event.startsWith("orderRefresh")) {
            requestOrder();
        }
    }

    // 请求订单列表
    private void requestOrder() {
        // Unsigned base parameters come first; the sign is added after the page, limit and flag
        // values are set.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", currentPage);
        params.put("limit", limitSize);

        AsyncHttpClient client = new AsyncHttpClient();
        String volatileURL = "usercenter/orderList";
        params.put("flag", 4);//flag 4 待取餐
        // Each signed entry is a parameter name joined directly to its value. With the current
        // fields this gives "limit100000", "page1", "clientandroid" and "flag4".
        String[] parmasNames = {"limit" + limitSize, "page" + currentPage, "clientandroid",
                "flag4"};
        params.put("sign", BaseUtil.getSignNo(parmasNames));

        // The blocking loading dialog appears only while the list is empty. Refreshes of a filled
        // list show only the pull header.
        if (adapter.getCount() == 0) {
            createLoadingDialog("提示", "努力加载中...", "");
        }

        client.post(BaseUtil.BASE_PATH + volatileURL, params, new JsonHttpResponseHandler() {

            // On failure the pull refresh ends, the dialog closes and the failure text is shown,
            // but rows from an earlier load stay in the adapter.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                pullLayout.refreshComplete();
                cancelLoadingDialog();
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText("订单加载失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is routed to the JSON overload with a null body,
                // so both failure paths share the same cleanup.
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                cancelLoadingDialog();
                try {
                    // A 401 shows the server message, logs the user out and returns straight away.
                    // Any other non-200 code shows the empty-state text and empties the adapter
                    // through setList(null).
                    if (response.getInt("code") != 200) {
                        if (response.getInt("code") == 401) {
                            ToastUtil.showToastAllCustom(getActivity(),
                                    response.getString("message"), "tab04");
                            AppUtil.exitLogin(mMainActivity);
                            return;
                        } else {
                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText("暂无待取餐品");
                            adapter.setList(null);
                        }
                    } else {
                        noDataText.setVisibility(View.GONE);
                        // The org.json response is re-parsed as fastjson text because filterData
                        // and the adapter work on fastjson types.
                        JSONArray array = JSON.parseObject(response.toString())
                                .getJSONArray("datas");
                        filterData(array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pullLayout.refreshComplete();
            }
        });
    }

    /**
     * codeDateDict holds two kinds of key. A bare inner_code maps to that machine's distinct food
     * dates, and "inner_code-food_date" maps to that day's orders. codeArray keeps the order in
     * which machines first appear. Records arrive in response order, and so do the dates and
     * orders inside each group.
     */
    private void filterData(JSONArray array) {
        JSONObject codeDateDict = new JSONObject();// 订单按照(inner_code-food_date)关键字分类
        JSONArray codeArray = new JSONArray(); // 存放售货机数组
        for (int i = 0; i < array.size(); i++) {
            JSONObject data = array.getJSONObject(i);
            String food_date = data.getString("food_date");
            String inner_code = data.getString("inner_code");
            String mdse_id = data.getString("mdse_id");

            JSONObject vm = null;
            // Only unseen machines are added, so the first record for an inner_code supplies its
            // address, code and name.
            if (!vmDict.containsKey(inner_code)) {
                vm = new JSONObject();
                vm.put("address", data.getString("node_address"));
                vm.put("inner_code", data.getString("inner_code"));
                vm.put("name", data.getString("node_name"));
                vmDict.put(inner_code, vm);
            }

            // 日期列表
            JSONArray codeDateArray = null;
            if (codeDateDict.containsKey(inner_code)) {
                codeDateArray = codeDateDict.getJSONArray(inner_code);
            } else {
                codeDateArray = new JSONArray();
                codeDateDict.put(inner_code, codeDateArray);
                // Recording the code only when its date list is first created keeps each machine
                // to exactly one header row.
                codeArray.add(inner_code);
            }
            if (!codeDateArray.contains(food_date)) {// 去除重复的日期
                codeDateArray.add(food_date);
            }

            // 订单按照(inner_code-food_date)关键字分类
            String orderDateArrayKey = inner_code + "-" + food_date;
            JSONArray orderArray = null;
            if (codeDateDict.containsKey(orderDateArrayKey)) {
                orderArray = codeDateDict.getJSONArray(orderDateArrayKey);
            } else {
                orderArray = new JSONArray();
                codeDateDict.put(orderDateArrayKey, orderArray);
            }
            JSONObject order = findOrderById(mdse_id, orderArray, food_date);
            int order_count = 1;
            if (order != null) {
                order_count = order.getIntValue("order_count");
                order_count++;
            }
            // Each record is stored as its own fastjson copy with order_count set to 1, so the
            // same item ordered twice for one date shows as two rows.
            order = JSON.parseObject(data.toJSONString());
            orderArray.add(order);
            order.put("order_count", 1);

        }
        // Flattens the groups in order: machine header, then for each date a date row followed by
        // its orders. For example, records A(m1,d1), B(m1,d2), C(m2,d1), D(m1,d1) become m1, d1,
        // A, D, d2, B, m2, d1, C.
        List<WillItem> allData = new ArrayList<WillItem>();
        // 添加售货机
        for (int i = 0; i < codeArray.size(); i++) {
            String code = codeArray.getString(i);
            JSONArray jsonArray = codeDateDict.getJSONArray(code);
            JSONObject vm = vmDict.getJSONObject(code);
            WillItem vmItem = new WillItem();
            vmItem.jsonObject = vm;
            // Row types are 1 for a machine, 2 for a date and 3 for an order. The adapter uses
            // these values directly as view types.
            vmItem.type = 1;
            allData.add(vmItem);

            // 添加日期
            for (int j = 0; j < jsonArray.size(); j++) {
                String date = jsonArray.getString(j);
                WillItem dateItem = new WillItem();
                dateItem.type = 2;
                // The date row's object holds only the "date" key.
                dateItem.jsonObject = new JSONObject();
                dateItem.jsonObject.put("date", date);
                allData.add(dateItem);

                String key = code + "-" + date;
                JSONArray orderArray = codeDateDict.getJSONArray(key);

                // 添加订单
                for (int k = 0; k < orderArray.size(); k++) {
                    WillItem orderItem = new WillItem();
                    orderItem.type = 3;
                    orderItem.jsonObject = orderArray.getJSONObject(k);
                    allData.add(orderItem);
                }

            }
        }

        adapter.setList(allData);
    }

    /**
     * Scans the array linearly and returns the first object whose mdse_id and food_date both equal
     * the arguments, or null when none matches. Every stored object must carry mdse_id, because
     * its value is dereferenced.
     */
    public JSONObject findOrderById(String mdse_id, JSONArray array, String food_date) {
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            String did = jsonObject.getString("mdse_id");
            String fd = jsonObject.getString("food_date");
            if (did.equals(mdse_id) && fd.equals(food_date)) {
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * Serves the flat WillItem list built by filterData. The view type is the item's type field,
     * and date rows are the pinned sections.
     */
    private class WillAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        private List<WillItem> list;

        public void setList(List<WillItem> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Types 1 to 3 are used as view types, and Android needs every type to be below the
            // count, so the count is 4 even though type 0 never occurs.
            return 4;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Date rows stick to the top while their orders scroll beneath them.
            return viewType == 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public int getCount() {
            // A null list counts as empty; this is how setList(null) clears the screen.
            return list == null ? 0 : list.size();
        }

        @Override
        public WillItem getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids cannot be used to tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are passed back by view type, so a non-null view already carries the
            // holder class that matches this branch.
            int type = getItemViewType(i);
            if (type == 1) {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.cart_machine_header, null);
                    VmHolder vmHolder = new VmHolder(view);
                    view.setTag(vmHolder);
                }
                VmHolder vmHolder = (VmHolder) view.getTag();
                vmHolder.setData(getItem(i).jsonObject, i);
            } else if (type == 2) {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.cell_cart_section, null);
                    DateHolder dateHolder = new DateHolder(
                            (TextView) view.findViewById(R.id.text));
                    view.setTag(dateHolder);
                }
                DateHolder dateHolder = (DateHolder) view.getTag();
                dateHolder.setData(getItem(i).jsonObject, i);
            } else {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.cell_order_detail, null);
                    OrderDetailHolder orderDetailHolder = new OrderDetailHolder(view);
                    view.setTag(orderDetailHolder);
                }
                OrderDetailHolder orderDetailHolder = (OrderDetailHolder) view.getTag();
                orderDetailHolder.setData(getItem(i).jsonObject, i);
            }
            return view;
        }

    }

    /**
     * One row of the flat list. jsonObject is the machine, the date wrapper or the order copy,
     * depending on type.
     */
    private class WillItem {
        public JSONObject jsonObject;
        public int type;
    }

    private class VmHolder {
        TextView name;
        TextView address;

        public VmHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            address = (TextView) view.findViewById(R.id.address);
        }

        public void setData(JSONObject jsonObject, int positiong) {
            // Produces, for example, "Hall #12" from name "Hall" and inner_code "12".
            name.setText(jsonObject.getString("name") + " #" + jsonObject.getString("inner_code"));
            address.setText(jsonObject.getString("address"));
        }
    }

    private class DateHolder {
        private TextView textView;

        public DateHolder(TextView textView) {
            this.textView = textView;
        }

        public void setData(JSONObject jsonObject, int position) {
            // The date object built in filterData carries only "date", so the DAY_TITLE lookup
            // passes null to the formatter.
            String date = CommonUtil.coverString2Date(jsonObject.getString("date"),
                    jsonObject.getString("DAY_TITLE"));
            textView.setText(date);
        }
    }


    /**
     * One holder is created per inflated order view and reused as rows recycle. The listeners are
     * set once in the constructor and read the jsonObject field when clicked, so they act on
     * whichever order setData bound last.
     */
    public class OrderDetailHolder {
        private JSONObject jsonObject;// 当前订单数据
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

        public OrderDetailHolder(View view) {
            view.setBackgroundColor(Color.WHITE);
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
                public void onClick(View view) {
                    // The fastjson object is converted to org.json through its JSON text because
                    // the parsers take org.json input.
                    try {
                        MyEvalOrderParser.EvalOrder order = MyEvalOrderParser
                                .parseOrder(new org.json.JSONObject(jsonObject.toJSONString()));
                        mMainActivity.addFmFragmentEvalMeal(order);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            returnBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before withdrawing, a confirmation dialog is shown. "继续" cancels the dialog
                    // and then submits the withdrawal, and "取消" only cancels the dialog.
                    dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示",
                            "退订将产生服务费，请仔细阅读退订须知", "继续", "取消", "tab03", new View.OnClickListener() {
                                @Override
                                public void onClick(View s) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                    try {
                                        NoTakeMealParser.NoTakeMealModel noTakeMealModel = NoTakeMealParser
                                                .parse(new org.json.JSONObject(jsonObject
                                                        .toJSONString()));
                                        drawbackRequestWithOrderId(noTakeMealModel.order_id);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                }
                            }, true, true);

                    // The dialog's message view becomes a link: tapping it dismisses the dialog
                    // and opens the withdrawal notice page in a web view.
                    TextView textView = (TextView) dialog.findViewById(R.id.tipTextView);
                    textView.setGravity(Gravity.CENTER);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            mMainActivity.addFmWebViewFragment("退订须知", BaseUtil.RETURN_URL,
                                    "tab04");
                        }
                    });
                    // Two styled spans are joined. The plain warning comes first and the blue
                    // "退订须知" label follows as the tappable part.
                    SpannableStringBuilder builder = new SpannableStringBuilder()
                            .append(CommonUtil
                                    .formatString(getActivity(), "退订将产生服务费\n请仔细阅读",
                                            R.style.DialogMessage))
                            .append(CommonUtil.formatString(getActivity(), "退订须知",
                                    R.style.DialogMessageBlue));
                    textView.setText(builder.subSequence(0, builder.length()));
                    dialog.show();
                }
            });

            ship.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        NoTakeMealParser.NoTakeMealModel noTakeMealModel = NoTakeMealParser
                                .parse(new org.json.JSONObject(jsonObject.toJSONString()));
                        mMainActivity.addFmFragmentShip(noTakeMealModel,
                                noTakeMealModel.order_id, "tab04");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        NoTakeMealParser.NoTakeMealModel noTakeMealModel = NoTakeMealParser
                                .parse(new org.json.JSONObject(jsonObject.toJSONString()));
                        // The single order's name and id are copied into the plural fields before
                        // the model is handed to the share screen.
                        noTakeMealModel.mdse_names = noTakeMealModel.mdse_name;
                        noTakeMealModel.order_ids = noTakeMealModel.order_id;
                        mMainActivity.addFmFragmentShare(noTakeMealModel, "tab04");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            gift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        NoTakeMealParser.NoTakeMealModel noTakeMealModel = NoTakeMealParser
                                .parse(new org.json.JSONObject(jsonObject.toJSONString()));
                        // The same copying as for share, done before the model goes to the
                        // message-sending screen.
                        noTakeMealModel.mdse_names = noTakeMealModel.mdse_name;
                        noTakeMealModel.order_ids = noTakeMealModel.order_id;
                        mMainActivity.addFmFragmentShortMessageSend(noTakeMealModel, "tab04");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void setData(JSONObject jsonObject, int position) {
            // The order is stored first so the click listeners act on this row's current order.
            this.jsonObject = jsonObject;
            {
                // The image URL prefers icon2 and falls back to icon. If both are empty, an empty
                // URI is set.
                String url = jsonObject.getString("icon2");
                if (StringUtil.isEmpty(url)) {
                    url = jsonObject.getString("icon");
                }
                if (StringUtil.isEmpty(url)) {
                    url = "";
                }
                image.setImageURI(Uri.parse(url));
            }
            name.setText(jsonObject.getString("mdse_name"));
            desc.setText(jsonObject.getString("mdse_subgrid") + ","
                    + jsonObject.getString("mdse_smallgrid") + ","
                    + jsonObject.getString("mdse_staplefood"));
            price.setText("￥" + CommonUtil.formatNumber(jsonObject.getString("pay_price")));
            num.setText("x" + jsonObject.getString("order_count"));
            price.setText("");
            num.setText("");

            // The bar, comment button and code view are reset on every bind because a recycled row
            // may carry state from the order it showed before.
            operationBar.setVisibility(View.VISIBLE);
            comment.setVisibility(View.GONE);
            code.setVisibility(View.VISIBLE);

            String codeStr = jsonObject.getString("food_code");

            // mergedCode 拼接取餐码，如果不为空则显示
            String mergeCodeStr = jsonObject.getString("mergedCode");
            if (!StringUtil.isEmpty(mergeCodeStr)) {
                codeStr = mergeCodeStr;
            }

            String order_status = jsonObject.getString("order_status");
            String food_date = jsonObject.getString("food_date");
            // The food date is compared with today's formatted date. A result of -1 takes the
            // no-code branch below and hides the action bar.
            int isValidate = CommonUtil.commpareDate(food_date, CommonUtil.getTodayFormat());

            // With no usable code (empty, "-") or a comparison of -1, the code text is cleared,
            // withdrawal is allowed, and share and ship are off. Otherwise the opposite applies.
            // For example, food_code "-" with mergedCode "A12" and a comparison of 0 shows
            // "取餐码:A12" and enables share and ship.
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

            // Status "2" blocks withdrawal whatever the code branch decided.
            if ("2".equalsIgnoreCase(order_status)) {
                returnBtn.setEnabled(false);
            }

            // The action bar stays only for status "4" with a comparison other than -1. For
            // example, status "2" hides it even when a code exists.
            if (!"4".equalsIgnoreCase(order_status) || isValidate == -1) {
                operationBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Withdraws one order by id. The loading dialog stays up until either callback closes it, and
     * success triggers requestOrder so the row disappears.
     */
    private void drawbackRequestWithOrderId(String order_id) {
        createLoadingDialog("提示", "努力加载中...", "tab04");
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(SQApplication.getInstacne());
        params.put("order_id", order_id);
        params.put("client", "android");

        // The signed entries follow the same name-plus-value rule as requestOrder. For example,
        // order_id 55 gives "order_id55".
        String[] parmasNames = {"clientandroid", "order_id" + order_id};
        params.put("sign", BaseUtil.getSignNo(parmasNames));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "order/withdraw", params,
                new JsonHttpResponseHandler() {

                    @Override
                    protected Object parseResponse(byte[] responseBody) throws JSONException {
                        if (responseBody == null) {
                            return null;
                        }
                        Object jsonResponse = null;
                        String jsonString = getResponseString(responseBody, getCharset());
                        if (jsonString != null) {
                            jsonString = jsonString.trim();
                            if (jsonString.startsWith("{")
                                    || jsonString.startsWith("[")) {
                                jsonResponse = new JSONTokener(jsonString)
                                        .nextValue();
                            }
                        }
                        if (jsonResponse == null) {
                            jsonResponse = jsonString;
                        }
                        return jsonResponse;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, org.json.JSONObject errorResponse) {
                        // A failure only logs and closes the dialog; the user gets no message and
                        // the list is not reloaded.
                        Logger.e("onFailure");
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        cancelLoadingDialog();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          org.json.JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.e("onSuccess");
                        cancelLoadingDialog();

                        Logger.json(response.toString());

                        try {
                            // A non-200 code shows the server's message. A 200 shows "退订成功" and
                            // reloads the list. A JSONException from a missing field is ignored.
                            if (response.getInt("code") != 200) {
                                ToastUtil.showToastAllCustom(
                                        getActivity(),
                                        response.getString("message"), "");
                            } else {
                                ToastUtil.showToastAllCustom(
                                        getActivity(),
                                        "退订成功", "");
                                requestOrder();
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
    }
}
