/*
 * Runs the home tab: a pull-to-refresh scroll view that holds a banner slideshow, a list of
 * recommended items and three shortcut links with number badges. Banner and list are first filled
 * with placeholder images, then with lists cached under "sli" and "li", and then replaced by the
 * result of the "activity/indexRecommend" request in reloadList, which saves the fresh lists back
 * to those keys. Badge numbers come from getCount2 each time the fragment resumes, and from the
 * WaitNumber observable, which the fragment joins in onCreateView and leaves in onDestroyView. The
 * isFirst flag splits the first successful load, which replaces both banner and list, from later
 * pull-to-refresh loads, which replace only the list.
 */
package cn.dt.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.model.WaitNumber;
import cn.dt.app.parser.IndexParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ContantValue;
import cn.dt.app.util.MD5;
import cn.dt.app.util.ObjectUtils;
import cn.dt.app.util.PhotoCache;
import cn.dt.app.util.SDUtils;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.ElasticScrollView;
import cn.dt.app.view.MyListView;
import cn.dt.app.view.SlideShowView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentTab01 extends BaseFragment implements View.OnClickListener, SlideShowView.BannerOnClickListener, Observer {

    private boolean isFic = true;
    /**
     * Static, so it always holds the scroll view of the most recently created instance of this
     * fragment.
     */
    public static ElasticScrollView scrollView;
    MyListView tabListview;//    列表
    SlideShowView slideShowView;//广告
    /**
     * Data source for MyAdapter. It is reassigned, not only mutated, by the cache read and by
     * reloadList; the adapter reads this field on every call, so a reassignment followed by
     * notifyDataSetChanged shows the new list.
     */
    List<IndexParser.IndexModel.IndexItemModel> listModel = new ArrayList<IndexParser.IndexModel.IndexItemModel>();
    MyAdapter mMyAdapter = new MyAdapter();
    DisplayImageOptions options;
    private int defoutimage = R.drawable.image_empty_640_260;
    private int currentCount = 0;
    /**
     * The "waitQu" preferences; cacheImag stores each downloaded image's content length here,
     * keyed by the MD5 of its URL.
     */
    private SharedPreferences sp;

    /**
     * A Handler created without a Looper binds to the thread that creates the fragment, so
     * OnReceiveData runs there and not on the background thread that posts the delayed refresh
     * message.
     */
    private Handler handler = new Handler() {//接收下拉刷新的延时消息
        public void handleMessage(Message msg) {
            String str = (String) msg.obj;
            OnReceiveData(str);
        }
    };
    Button bjCity;
    Button shCity;
    private TextView link_coupon_num;
    private TextView link_machine_num;
    private TextView link_notake_num;
    /**
     * Stays true until the first onSuccess callback of reloadList, whatever code that response
     * carries; a failed request leaves it true, so the next pull-to-refresh is treated as the
     * first load again.
     */
    public boolean isFirst = true;
    LinearLayout cityLayout;
    Button cityDefault;
    TextView noDataText;


    /**
     * Asks for the badge counts every time the tab becomes visible, so numbers changed on other
     * screens show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FmFragmentTab01");
        Logger.e("request from 01");
        getCount2();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FmFragmentTab01");
    }

    /**
     * Drops the observer added in onCreateView; otherwise WaitNumber would keep calling update and
     * writing to the text views of a view that was destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WaitNumber.getWait().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Two layouts are inflated: tab01 holds the scroll view, the city picker and the no-data
        // text, while tab11 holds the slideshow, the list and the links, and is put into the
        // scroll view at child index 1.
        View view = inflater.inflate(R.layout.tab01, null);
        View view1 = inflater.inflate(R.layout.tab11, null);
        scrollView = (ElasticScrollView) view.findViewById(R.id.scrollView);
        scrollView.addChild(view1, 1);
        WaitNumber wait = WaitNumber.getWait();
        wait.addObserver(this);
        noDataText = (TextView) view.findViewById(R.id.noDataText);
        tabListview = (MyListView) view1.findViewById(R.id.tab_listview);
        slideShowView = (SlideShowView) view1.findViewById(R.id.slideshowView);
        cityLayout = (LinearLayout) view.findViewById(R.id.city_layout);
        cityDefault = (Button) view.findViewById(R.id.city_default);
        bjCity = (Button) view.findViewById(R.id.bj_city);
        shCity = (Button) view.findViewById(R.id.sh_city);
        view1.findViewById(R.id.link1).setOnClickListener(this);
        view1.findViewById(R.id.link2).setOnClickListener(this);
        view1.findViewById(R.id.link3).setOnClickListener(this);
        link_coupon_num = (TextView) view1.findViewById(R.id.link_coupon_num);
        link_notake_num = (TextView) view1.findViewById(R.id.link_notake_num);
        link_machine_num = (TextView) view1.findViewById(R.id.link_machine_num);
        // Read before any click or network callback can use it.
        sp = getActivity().getSharedPreferences("waitQu", Activity.MODE_PRIVATE);

        cityDefault.setOnClickListener(this);
        bjCity.setOnClickListener(this);
        shCity.setOnClickListener(this);
        //判断省份
        setCity(cityDefault, bjCity, shCity);

        // Three placeholder items, so the list shows empty image frames before any cached or
        // network data exists.
        for (int b = 0; b < 3; b++) {
            IndexParser.IndexModel.IndexItemModel bodyModel = new IndexParser.IndexModel.IndexItemModel();
            bodyModel.setPic("drawable://" + defoutimage);
            bodyModel.setUrl("");
            listModel.add(bodyModel);
        }

        // A list saved by an earlier successful reloadList replaces the placeholders; clear only
        // empties the placeholder list before the field is pointed at the cached one.
        Object readli = ObjectUtils.read(getActivity(), "li");
        if (readli != null) {
            listModel.clear();
            listModel = (List<IndexParser.IndexModel.IndexItemModel>) readli;
        }
        tabListview.setAdapter(mMyAdapter);
        //下拉刷新
        scrollView.setonRefreshListener(new ElasticScrollView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before the first load has succeeded, a pull starts the request at once.
                // Afterwards, a background thread waits 500 ms and posts a message, so the request
                // starts from the handler's thread through OnReceiveData.
                if (isFirst) {
                    reloadList();
                } else {
                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The message's string payload reaches OnReceiveData, which does not
                            // read it.
                            Message msg = handler.obtainMessage(0, "new Text");
                            handler.sendMessage(msg);
                        }
                    });
                    mThread.start();
                }

            }
        });

        // These options are used by every PhotoCache call in MyAdapter.getView.
        options = initOptions(R.color.app_bg, R.color.app_bg,
                R.color.app_bg,0);
        // The banner gets the same treatment as the list: one placeholder slide, replaced by the
        // list cached under "sli" when present.
        headList = new ArrayList<IndexParser.IndexModel.IndexItemModel>();
        IndexParser.IndexModel.IndexItemModel headModel = new IndexParser.IndexModel.IndexItemModel();
        headModel.setPic("drawable://" + defoutimage);
        headModel.setUrl("");
        headList.add(headModel);
        Object read = ObjectUtils.read(getActivity(), "sli");
        if (read != null) {
            headList.clear();
            headList = (List<IndexParser.IndexModel.IndexItemModel>) read;
        }
        // Passing this fragment registers it as the banner click listener, so taps on a slide
        // reach click.
        slideShowView.initData(FmFragmentTab01.this,
                mMainActivity, headList, true, 1);

        // Starts the first network load; the cached or placeholder data above is on screen until
        // it answers.
        reloadList();
        return view;
    }


    @Override
    protected void setData() {

    }


    @Override
    public void onClick(View v) {
        // The two city buttons save the chosen name under "LocationProvince", hide the picker and
        // re-run setCity so the labels show the new choice; city_default only toggles the picker.
        switch (v.getId()) {
            case R.id.bj_city:
                cityLayout.setVisibility(View.GONE);
                AppUtil.saveParam("LocationProvince", "北京市");
                setCity(cityDefault, bjCity, shCity);
                break;
            case R.id.sh_city:
                cityLayout.setVisibility(View.GONE);
                AppUtil.saveParam("LocationProvince", "上海市");
                setCity(cityDefault, bjCity, shCity);
                break;
            case R.id.city_default:
                if (cityLayout.getVisibility() == View.VISIBLE) {
                    cityLayout.setVisibility(View.GONE);
                } else {
                    cityLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.link1:
                mMainActivity.addWillGetOrderFragment();
                break;
            case R.id.link2:
                mMainActivity.addOrderListFragment(1);
                break;
            case R.id.link3:
                mMainActivity.addFmFragmentCoupon();
                // The coupon badge is hidden as soon as the coupon screen is opened, before
                // getCount2 runs again.
                link_coupon_num.setVisibility(View.GONE);
                break;

        }
    }

    private List<IndexParser.IndexModel> tempList = null;
    private List<IndexParser.IndexModel.IndexItemModel> headList;
    private int pageCount = 0;
    private int headCount = 0;

    /**
     * Runs on the handler's thread after the 500 ms delay. It starts a new request and ends the
     * refresh animation at once; the response callbacks call onRefreshComplete again when they
     * finish.
     */
    protected void OnReceiveData(String str2) {
        reloadList();
        scrollView.onRefreshComplete();
    }

    /**
     * Posts the base request parameters to "activity/indexRecommend". Only the first IndexModel of
     * the parsed result is used: its head list goes to the banner and its body list goes to
     * MyAdapter. The first successful response replaces both; later ones replace only the list.
     */
    public void reloadList() {
        RequestParams params = BaseUtil.getBaseRequestParamsL(mMainActivity);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "activity/indexRecommend", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText("首页数据加载失败");
                ToastUtil.showToastAllCustom(getActivity(), "请检查网络！", "tab01");
                scrollView.onRefreshComplete();
            }

            // Error bodies that are not JSON go through the same path as JSON errors, so every
            // failure shows the load-failed text, shows a toast and ends the refresh.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("TAG", "reL:" + response.toString());
                // Any successful HTTP response marks the connection as up, whatever the code in
                // the body.
                ContantValue.isConnection = true;
                if (isFirst) {
                    // Cleared before the body is checked, so even a 401 or other error code moves
                    // later refreshes to the list-only branch.
                    isFirst = false;
                    ContantValue.isFFF = false;
                    ContantValue.isF = false;
                    try {
                        if (response.getInt("code") == 200) {
                            IndexParser parser = new IndexParser();
                            tempList = (List<IndexParser.IndexModel>) parser.parser(response);
                            if (tempList != null && tempList.size() > 0) {
                                listModel.clear();
                                headList.clear();
                                // Each list is saved before it is shown, so the next onCreateView
                                // can show it from cache. Example: a 200 response that parses to
                                // one IndexModel with two slides and five items gives a two-slide
                                // banner and a five-row list.
                                ObjectUtils.setSave(getActivity(), "sli", tempList.get(0).getHeadList());
                                slideShowView.initData(FmFragmentTab01.this,
                                        mMainActivity, tempList.get(0).getHeadList(), true, 1);
                                ObjectUtils.setSave(getActivity(), "li", tempList.get(0).getBodyList());
                                listModel = tempList.get(0).getBodyList();
                                mMyAdapter.notifyDataSetChanged();
                                noDataText.setVisibility(View.GONE);
                            } else {
                                // An empty parse result keeps the list that is already shown and
                                // only shows the white no-data text above it.
                                noDataText.setVisibility(View.VISIBLE);
                                noDataText.setTextColor(Color.parseColor("#FFFFFF"));
                                noDataText.setText("没有鲜食鲜事信息");
                            }
                        } else if (response.getInt("code") == 401) {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                            AppUtil.exitLogin(mMainActivity);
                            return;
                        } else {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab01");
                            scrollView.onRefreshComplete();
                        }
                        scrollView.onRefreshComplete();

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        scrollView.onRefreshComplete();
                    }
                } else {
                    // Later refreshes replace only the list and its "li" cache; the banner is not
                    // given new slides, and nofi is called on the slideshow with its current data.
                    try {
                        if (response.getInt("code") == 200) {
                            IndexParser parser = new IndexParser();
                            tempList = (List<IndexParser.IndexModel>) parser.parser(response);
                            if (tempList != null && tempList.size() > 0) {
                                ObjectUtils.setSave(getActivity(), "li", tempList.get(0).getBodyList());
                                listModel = tempList.get(0).getBodyList();
                                noDataText.setVisibility(View.GONE);
                            } else {
                                noDataText.setVisibility(View.VISIBLE);
                                noDataText.setTextColor(Color.parseColor("#FFFFFF"));
                                noDataText.setText("没有鲜食鲜事信息");
                            }
                        } else if (response.getInt("code") == 401) {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                            AppUtil.exitLogin(mMainActivity);
                            return;
                        } else {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab01");
                            scrollView.onRefreshComplete();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Runs after every outcome except a 401, including a JSON error, so the
                    // refresh animation always ends on those paths.
                    slideShowView.nofi();
                    mMyAdapter.notifyDataSetChanged();
                    scrollView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Puts back the same placeholders that onCreateView starts with: three list items and one
     * slide. The clear calls empty whatever list objects the fields point to at that moment, which
     * may be the lists from the parser or from the cache.
     */
    private void chongXin() {
        listModel.clear();
        headList.clear();
        for (int b = 0; b < 3; b++) {
            IndexParser.IndexModel.IndexItemModel bodyModel = new IndexParser.IndexModel.IndexItemModel();
            bodyModel.setPic("drawable://" + defoutimage);
            bodyModel.setUrl("");
            listModel.add(bodyModel);
        }
        IndexParser.IndexModel.IndexItemModel headModel = new IndexParser.IndexModel.IndexItemModel();
        headModel.setPic("drawable://" + defoutimage);
        headModel.setUrl("");
        headList.add(headModel);
        slideShowView.initData(FmFragmentTab01.this,
                mMainActivity, headList, true, 1);
        mMyAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the row's ImageView so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView image;
    }

    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listModel.size();
        }

        @Override
        public Object getItem(int position) {
            return listModel.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the view tag; only a new row is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.tab01_item, null);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final IndexParser.IndexModel.IndexItemModel model = listModel.get(position);
            if (model != null) {
                // Items with flag "1" show the goods image from mdse_url, and all others show pic;
                // placeholders have no flag, so their drawable URI in pic is used.
                if ("1".equals(model.getFlag())) {
                    PhotoCache.CachePhtoto(model.getMdse_url(),
                            getActivity(), holder.image, options, mMainActivity.imageLoader);
                } else {
                    PhotoCache.CachePhtoto(model.getPic(),
                            getActivity(), holder.image, options, mMainActivity.imageLoader);
                }
                // The model is stored in the image tag at every bind, so a recycled row's click
                // listener always reads the item it now shows, not the one it was first built for.
                holder.image.setTag(model);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IndexParser.IndexModel.IndexItemModel model = (IndexParser.IndexModel.IndexItemModel) v.getTag();
                        //点击跳转网页
                        if ("0".equals(model.getFlag())) {
                            mMainActivity.addFmWebViewNoCheckLogin("示例餐厅",
                                    BaseUtil.getFindAddTsAgin(getActivity(), model.getUrl()), "tab02");
                        } else {
                            //单机推荐
                            com.alibaba.fastjson.JSONObject vmJson = new com.alibaba.fastjson.JSONObject();
                            vmJson.put("inner_code", model.getInner_code());
                            vmJson.put("name", model.getNode_name());
                            vmJson.put("address", model.getNode_address());
                            // Asks first only when the cart is not empty and belongs to another
                            // machine. For example, with 2 items in the cart for machine A and an
                            // item on machine B, a dialog offers to empty the cart and open B's
                            // menu, or to switch to tab index 3 to pay for the cart.
                            if (CartManager.getInstance().getTotalOrderCount() > 0 && !CartManager.getInstance().getCurrentMachineModel().innerCode.equals(model.getInner_code())) {
                                dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示",
                                        "购物车内有未结算餐品", "清空购物车", "去结算", "tab03",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AppUtil.cancelLoadingBtnDialog(dialog);
                                                CartManager.getInstance().clearAll();
                                                mMainActivity.addSingleVmMenuFragment(model.getInner_code(), model.getMdse_id());
                                                MenuManager.getInstance().setCurrentMachine(vmJson);

                                            }
                                        }, new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                AppUtil.cancelLoadingBtnDialog(dialog);

                                                mMainActivity.tabHost.setCurrentTab(3);
                                            }
                                        }, true, true);
                                dialog.show();
                            } else {
                                // With no conflict, the current machine is set before the menu
                                // fragment opens; in the dialog path above the fragment is added
                                // first and the machine set afterwards.
                                MenuManager.getInstance().setCurrentMachine(vmJson);
                                mMainActivity.addSingleVmMenuFragment(model.getInner_code(), model.getMdse_id());
                            }
                        }
                    }
                });
            }
            return convertView;
        }

    }

    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private Dialog dialog;

    /**
     * Sends the IDs of the last coupon, message and uncollected order the user has seen, stored
     * per phone number, and uses the returned counts for the mine badge and the three link badges.
     * Without a login nothing is requested and the badges keep their state.
     */
    public void getCount2() {
        if (!mMainActivity.checkLogin()) {
            return;
        }
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        // Keys are the login phone followed by a suffix, with "0" as the default. A stored value
        // that is not a decimal integer makes parseInt throw here, before any request is made.
        params.put("max_coupon_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0")));
        params.put("max_news_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0")));
        params.put("max_order_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0")));
        // The signature strings join each parameter name with its value. For example, a stored
        // coupon ID of 12 gives "max_coupon_id12"; together with "clientandroid" they go to
        // getSignNo in the order shown.
        String max_coupon_id = "max_coupon_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0"));
        String max_news_id = "max_news_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0"));
        String max_order_id = "max_order_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0"));
        String[] paramsArray = new String[]{max_coupon_id, max_news_id, "clientandroid", max_order_id};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "user/getNotifyNums", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        cancelLoadingDialog();
                        // Login is checked again because the user may have logged out while the
                        // request was in flight; in that case all badges and the mine badge are
                        // cleared.
                        if (!mMainActivity.checkLogin()) {
                            setAllGONE();
                            return;
                        }
                        Log.e("TAG", "response :" + response.toString());
                        try {
                            if (response.getInt("code") == 200) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                String coupon_nums = jsonObject.getString("coupon_nums");
                                String news_nums = jsonObject.getString("news_nums");
                                String order_nums = jsonObject.getString("order_nums");
                                String unEvaluated_nums = jsonObject.getString("unEvaluated_nums");
                                String unpaied_order_nums = jsonObject.getString("unpaied_order_nums");
                                try {
                                    // The mine badge shows the sum of all five counts. For
                                    // example, orders 1, news 2, coupons 0, unrated 3 and unpaid 0
                                    // give 6. Any count that is not a number sets the badge to 0,
                                    // hides the three link badges and ends the callback.
                                    int count = Integer.parseInt(order_nums) + Integer.parseInt(news_nums) + Integer.parseInt(coupon_nums) + Integer.parseInt(unEvaluated_nums) + Integer.parseInt(unpaied_order_nums);
                                    mMainActivity.refreshMineBadge(count);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    mMainActivity.refreshMineBadge(0);
                                    countCancle();
                                    return;
                                }
                                if (jsonObject != null) {
                                    // 我的优惠券数量
                                    if (!"0".equals(coupon_nums)) {
                                        if (Integer.parseInt(coupon_nums) > 99) {
                                            coupon_nums = "99+";
                                        }
                                        link_coupon_num.setText(coupon_nums);
                                        link_coupon_num.setVisibility(View.VISIBLE);
                                    } else {
                                        setCouponCountGONE();
                                    }

                                    // 待取餐订单数量
                                    if (!"0".equals(order_nums)) {
                                        if (Integer.parseInt(order_nums) > 99) {
                                            order_nums = "99+";
                                        }

                                        link_notake_num.setText(order_nums);
                                        link_notake_num.setVisibility(View.VISIBLE);
                                    } else {
                                        setNoTakeCountGONE();
                                    }


                                    // 待支付的

                                    if (!"0".equals(unpaied_order_nums)) {
                                        if (Integer.parseInt(unpaied_order_nums) > 99) {
                                            unpaied_order_nums = "99+";
                                        }
                                        link_machine_num.setText(unpaied_order_nums);

                                        link_machine_num.setVisibility(View.VISIBLE);
                                    } else {
                                        link_machine_num.setVisibility(View.GONE);
                                    }
                                } else {
                                    link_notake_num.setVisibility(View.GONE);
                                    link_machine_num.setVisibility(View.GONE);
                                    link_coupon_num.setVisibility(View.GONE);
                                }
                            } else if (response.getInt("code") == 401) {
                                ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                                AppUtil.exitLogin(mMainActivity);
                                return;
                            } else {
                                link_notake_num.setVisibility(View.GONE);
                                link_machine_num.setVisibility(View.GONE);
                                link_coupon_num.setVisibility(View.GONE);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Hides the three link badges only; unlike setAllGONE it does not reset the mine badge.
     */
    public void countCancle() {
        link_coupon_num.setVisibility(View.GONE);
        link_notake_num.setVisibility(View.GONE);
        link_machine_num.setVisibility(View.GONE);
    }

    /**
     * 获取我的优惠券数量
     */
    private void getCoponNum() {
        // Asks for up to 1000 coupons on page 1 and shows how many came back, with no "99+" cap.
        // The signature strings use the same name-plus-value form as getCount2.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", 1);
        params.put("limit", 1000);
        String[] paramsArray = new String[]{"clientandroid", "limit1000", "page1",};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "coupon/couponList", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getInt("code") == 200) {
                                JSONArray ja = response.getJSONArray("datas");
                                if (ja.length() != 0) {
                                    link_coupon_num.setText(ja.length() + "");
                                    link_coupon_num.setVisibility(View.VISIBLE);
                                } else {
                                    link_coupon_num.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }


    private Bitmap getBitMap(File fileD) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory returns null when the file is missing or cannot be decoded, so callers get
        // null in that case.
        Bitmap image = BitmapFactory.decodeFile(fileD.getAbsolutePath(), opts);
        return image;
    }

    /**
     * Downloads pic on a new thread with 5-second connect and read timeouts. For a 200 response it
     * records the content length, which is -1 when the server sends none, then copies the body in
     * 1 KB chunks. The file is named after the MD5 of the URL plus ".jpg" and goes under
     * "demoshop" on external storage when an SD card is present, or into the app's files directory
     * otherwise.
     */
    private void cacheImag(final String pic) {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(pic);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    try {
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    if (connection.getResponseCode() == 200) {
                        InputStream is = connection.getInputStream();
                        long contentLength = connection.getContentLength();
                        // The length is stored before the body is copied, so the entry exists even
                        // if the copy then fails.
                        sp.edit().putString(MD5.md5(pic), contentLength + "").commit();
                        Log.e("TAG", "contentLength:" + MD5.md5(pic) + ":"
                                + contentLength);
                        File file;
                        if (SDUtils.hasSDCard()) {
                            File file1 = Environment.getExternalStorageDirectory();
                            file = new File(file1, "demoshop"); // 设置目录
                            // 判断目录是否存在
                            if (!file.exists()) {
                                file.mkdirs(); // 创建目录
                            }
                        } else {
                            file = getActivity().getFilesDir();
                        }

                        File fileD = new File(file, MD5.md5(pic) + ".jpg");
                        // 获取文件输出流
                        FileOutputStream fos = new FileOutputStream(fileD);
                        try {
                            // 定义缓存空间
                            byte[] b = new byte[1024];
                            int len = -1;
                            while ((len = is.read(b)) != -1) {
                                fos.write(b, 0, len);
                            }
                        } finally {
                            fos.close();
                            is.close();
                        }

                    }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    private void getNotiNum() {
    }


    /**
     * Called by SlideShowView when a slide is tapped; it opens the slide's URL in a web view that
     * does not require login.
     */
    @Override
    public void click(IndexParser.IndexModel.IndexItemModel model) {
        mMainActivity.addFmWebViewNoCheckLogin("示例餐厅",
                BaseUtil.getFindAddTsAgin(getActivity(), model.getUrl()), "tab02");
    }

    /**
     * Only the lookup of "type" has an effect: a missing key throws JSONException, which is caught
     * and printed, and both branches are empty.
     */
    public void refreshUI(JSONObject obj) {
        try {
            String type = obj.getString("type");
            if ("1".equals(type) || "3".equals(type) || "4".equals(type)) {
            } else if ("5".equals(type)) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置待取餐数目
     */
    public void setNoTakeMealCount(int num) {
        link_notake_num.setText(num + "");
        link_notake_num.setVisibility(View.VISIBLE);
    }

    public void setCouponCount(int num) {
        link_coupon_num.setText(num + "");
        link_coupon_num.setVisibility(View.VISIBLE);
    }

    public void setCouponCountGONE() {
        link_coupon_num.setVisibility(View.GONE);
    }

    public void setNoTakeCountGONE() {
        link_notake_num.setVisibility(View.GONE);
    }

    /**
     * Clears the three link badges and also resets the mine badge to 0; getCount2 calls it when
     * the user is no longer logged in.
     */
    public void setAllGONE() {
        link_notake_num.setVisibility(View.GONE);
        link_coupon_num.setVisibility(View.GONE);
        link_machine_num.setVisibility(View.GONE);
        mMainActivity.refreshMineBadge(0);
    }


    /**
     * Called by WaitNumber when its observers are notified. The number is always written to the
     * uncollected-order badge, which is hidden for 0 and shown otherwise, with no "99+" cap, so
     * 120 shows "120".
     */
    @Override
    public void update(Observable observable, Object data) {
        int number = ((WaitNumber) observable).getNumber();
        Log.e("TAG", "number01:" + number);
        if (number == 0) {
            link_notake_num.setText(number + "");
            link_notake_num.setVisibility(View.GONE);
        } else {
            link_notake_num.setText(number + "");
            link_notake_num.setVisibility(View.VISIBLE);
        }
    }
}
