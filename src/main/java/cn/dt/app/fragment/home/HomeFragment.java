/*
 * Runs the home screen: a pull-to-refresh list of recommended items under a header that holds
 * three shortcut entries with count badges and a looping banner pager with dot indicators.
 * reloadList posts to activity/indexRecommend and splits the reply's data into "head", which feeds
 * the banner and dots through setHeaderData, and "body", which feeds the list adapter. getCount2
 * posts the last-seen ids stored for the logged-in phone, with a signature, to user/getNotifyNums,
 * then updates the header badges and the main activity's badge. refreshHander drives autoScorll
 * every five seconds. setHeaderData starts that loop and onDestroyView stops it. The header and
 * badge views exist only after onCreateView has run.
 */
package cn.dt.app.fragment.home;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSONArray;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    /**
     * Non-null only once onCreateView has run, so reloadList uses it to tell whether the view
     * exists yet.
     */
    private PtrClassicFrameLayout pullLayout;
    private ListView listView;
    private HomeListAdater homeListAdater;

    /**
     * Inflated in initHeader and added as a list header, so the shortcuts and banner scroll
     * together with the list rows.
     */
    private View header;

    private View willget;
    private View rePay;
    private View coupon;
    /**
     * Shown with a count by getCount2 and hidden by clear or when a count is "0".
     */
    private TextView willgetBadge;
    private TextView rePayBadge;
    private TextView couponBadge;

    /**
     * Holds one indicator dot per banner item; setHeaderData rebuilds it on each load, so its
     * child count matches the pager's item count.
     */
    private LinearLayout layout;
    private ViewPager viewPager;
    private HomePagerAdapter homePagerAdapter;

    /**
     * Must be set before a list row whose flag is not "0" is clicked, because that click hands the
     * row to this fragment.
     */
    private HomePagerFragment parentFragment;

    private Dialog dialog;

    public void setParentFragment(HomePagerFragment parentFragment) {
        this.parentFragment = parentFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_home, null);
        pullLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pullLayout);
        pullLayout.setPullToRefresh(true);
        // Stops horizontal banner swipes from being taken as a pull-to-refresh gesture.
        pullLayout.disableWhenHorizontalMove(true);

        listView = (ListView) view.findViewById(R.id.listView);
        initHeader(inflater);
        // The header is added before the adapter is set, which older ListView versions require.
        listView.addHeaderView(header);

        homeListAdater = new HomeListAdater();
        listView.setAdapter(homeListAdater);

        pullLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull reloads from the server; both response callbacks call refreshComplete
                // to stop the spinner.
                reloadList();
            }
        });
        // Initial load; the earlier reloadList guard returned early until pullLayout was assigned
        // above.
        reloadList();
        return view;
    }

    private void initHeader(LayoutInflater inflater) {
        header = inflater.inflate(R.layout.home_header, null);
        willget = header.findViewById(R.id.willget);
        rePay = header.findViewById(R.id.rePay);
        coupon = header.findViewById(R.id.coupon);

        willgetBadge = (TextView) header.findViewById(R.id.willgetBadge);
        rePayBadge = (TextView) header.findViewById(R.id.rePayBadge);
        couponBadge = (TextView) header.findViewById(R.id.couponBadge);

        willget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.addWillGetOrderFragment();
            }
        });

        rePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the order list with argument 1.
                mMainActivity.addOrderListFragment(1);
            }
        });

        coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.addFmFragmentCoupon();
            }
        });

        layout = (LinearLayout) header.findViewById(R.id.layout);
        viewPager = (ViewPager) header.findViewById(R.id.pager);
        // Keeps two pages on each side alive, so nearby banners are already built when swiped to.
        viewPager.setOffscreenPageLimit(2);
        homePagerAdapter = new HomePagerAdapter();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Each page the pager settles on, by swipe or by autoScorll, moves the selected
                // dot.
                refreshIndicator(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setAdapter(homePagerAdapter);


    }

    /**
     * Maps a pager position onto an item index by modulo and selects only that dot; with 3 items,
     * position 100 gives 100 % 3 = 1, the second dot. The child-count guard avoids a modulo by
     * zero when there are no items.
     */
    private void refreshIndicator(int position) {
        if (layout.getChildCount() > 0) {
            int size = layout.getChildCount();
            for (int i = 0; i < size; i++) {
                View child = layout.getChildAt(i);
                child.setSelected((position % homePagerAdapter.getItem().size()) == i);
            }
        }
    }

    @Override
    protected void setData() {

    }

    @Override
    public void onDestroyView() {
        // Drops pending auto-scroll messages so the handler no longer moves a pager whose view has
        // been destroyed.
        refreshHander.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void reloadList() {
        Logger.e("HomeFragment  reloadList");
        if (pullLayout == null) return; // 还没有视图, onCreateView 时加载
        RequestParams params = BaseUtil.getBaseRequestParamsL(mMainActivity);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "activity/indexRecommend", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A network failure shows a toast and still ends the refresh animation.
                ToastUtil.showToastAllCustom(HomeFragment.this.getActivity(), "请检查网络！", "tab01");
                try {
                    pullLayout.refreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a plain-text body is routed to the JSON overload, so both failure
                // paths toast and stop the spinner.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // Called first, so the spinner stops even if parsing below throws.
                    pullLayout.refreshComplete();
                    Logger.json(response.toString());

                    try {
                        // Code 401 shows the message with "tab04" and logs the user out; any other
                        // non-200 code only shows the message.
                        if (response.getInt("code") != 200) {
                            if (response.getInt("code") == 401) {
                                ToastUtil.showToastAllCustom(HomeFragment.this.getActivity(), response.getString("message"), "tab04");
                                AppUtil.exitLogin(mMainActivity);
                            } else {
                                ToastUtil.showToastAllCustom(HomeFragment.this.getActivity(), response.getString("message"), "tab01");
                            }
                        } else {

                            String result = response.toString();
                            // The reply is parsed again with fastjson because both adapters hold
                            // fastjson arrays.
                            com.alibaba.fastjson.JSONObject j = com.alibaba.fastjson.JSONObject.parseObject(result);

                            JSONArray jsonArray = j.getJSONObject("data").getJSONArray("head");
                            setHeaderData(jsonArray);
                            homeListAdater.setDatas(j.getJSONObject("data").getJSONArray("body"));
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Rebuilds the dots for the new banner list, hands the list to the pager, restarts the
     * five-second timer and picks the page to show.
     */
    private void setHeaderData(JSONArray jsonArray) {
        Logger.e("HomeFragment  setHeaderData start");
        layout.removeAllViews();

        int size = jsonArray.size();
        Logger.e("HomeFragment  setHeaderData end 4");
        for (int i = 0; i < size; i++) {
            View view = new View(mMainActivity);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_indicator));

            // Each dot is a 10 dp square, with a 10 dp gap before every dot except the first.
            int s = CommonUtil.dip2px(mMainActivity, 10);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(s, s);
            if (i == 0) {
                layoutParams.leftMargin = 0;
            } else {
                layoutParams.leftMargin = s;
            }

            layout.addView(view, layoutParams);
        }
        Logger.e("HomeFragment  setHeaderData end 3");
        homePagerAdapter.setItem(jsonArray);

        // With more than one item the pager starts at page 100 of 10000, leaving room to swipe
        // backwards; with 3 items that page shows item 100 % 3 = 1, with 4 items item 0.
        int p = 0;
        if (homePagerAdapter.getItem().size() > 1) {
            p = 100;
        }

        // Clearing before scheduling keeps repeated reloads from stacking several timers.
        refreshHander.removeMessages(0);
        refreshHander.sendEmptyMessageDelayed(0, 5000);

        // A pager already moved off page 0 by an earlier load keeps its page and only resyncs the
        // dots; otherwise it jumps to p without animation.
        if (viewPager.getCurrentItem() != 0) {
            Logger.e("HomeFragment  setHeaderData end");
            refreshIndicator(viewPager.getCurrentItem());
        } else {
            Logger.e("HomeFragment  setHeaderData end 2");
            refreshIndicator(p);
            Logger.e("HomeFragment  setHeaderData end 1");
            viewPager.setCurrentItem(p,false);
            Logger.e("HomeFragment  setHeaderData end 111");
            Logger.e("HomeFragment  setHeaderData end");
        }
    }

    /**
     * Runs only while logged in; each last-seen id is read from a key made of the stored login
     * phone plus a fixed suffix, defaulting to "0".
     */
    public void getCount2() {
        if (mMainActivity.checkLogin()) {
            Logger.d("getCount2 from Home");
            RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);

            params.put("max_coupon_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0")));
            params.put("max_news_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0")));
            params.put("max_order_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0")));
            int max_comment_order_id_int = 0;
            try {
                // Only this lookup is guarded; a stored value that doesn't parse sends 0.
                max_comment_order_id_int = Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastOrderCommentId", "0"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("max_comment_order_id", max_comment_order_id_int);

            // The signature input is each parameter name joined to its value, in the order coupon,
            // news, "clientandroid", order, comment.
            String max_coupon_id = "max_coupon_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0"));
            String max_news_id = "max_news_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0"));
            String max_order_id = "max_order_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0"));
            String max_comment_order_id = "max_comment_order_id" + max_comment_order_id_int;
            String[] paramsArray = {max_coupon_id, max_news_id, "clientandroid", max_order_id, max_comment_order_id};
            params.put("sign", BaseUtil.getSignNo(paramsArray));
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(BaseUtil.BASE_PATH + "user/getNotifyNums", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure leaves the badges unchanged.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    cancelLoadingDialog();

                    // If the user logged out while the request was in flight, the badges are
                    // hidden instead of filled.
                    if (!mMainActivity.checkLogin()) {
                        clear();
                    } else {


                        Logger.json(response.toString());

                        try {
                            if (response.getInt("code") != 200) {
                                if (response.getInt("code") == 401) {
                                    ToastUtil.showToastAllCustom(HomeFragment.this.getActivity(), response.getString("message"), "tab04");
                                    AppUtil.exitLogin(mMainActivity);
                                } else {
                                    clear();
                                }
                            } else {

                                JSONObject jsonObject = response.getJSONObject("data");

                                String coupon_nums = jsonObject.optString("coupon_nums", "0");
                                String news_nums = jsonObject.optString("news_nums", "0");
                                String order_nums = jsonObject.optString("order_nums", "0");
                                String unEvaluated_nums = jsonObject.optString("unEvaluated_nums", "0");
                                String unpaied_order_nums = jsonObject.optString("unpaied_order_nums", "0");

                                try {
                                    // The main badge sums the order, news, unevaluated and unpaid
                                    // counts, leaving out coupons; for example 2 + 1 + 0 + 3 shows
                                    // 6. Any count that doesn't parse sets it to 0.
                                    int count = Integer.parseInt(order_nums) + Integer.parseInt(news_nums) + Integer.parseInt(unEvaluated_nums) + Integer.parseInt(unpaied_order_nums);
                                    mMainActivity.refreshMineBadge(count);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    mMainActivity.refreshMineBadge(0);
                                }

                                if (jsonObject != null) {

                                    // Each badge follows one rule: "0" hides it, anything else is
                                    // shown with values above 99 capped, so "150" becomes "99+"
                                    // and "7" stays "7".
                                    if (!"0".equals(coupon_nums)) {

                                        int c = Integer.parseInt(coupon_nums);
                                        if(c > 99)
                                            coupon_nums = "99+";
                                        couponBadge.setText(coupon_nums);
                                        couponBadge.setVisibility(View.VISIBLE);

                                    } else {
                                        couponBadge.setVisibility(View.GONE);
                                    }

                                    if (!"0".equals(order_nums)) {

                                        int c = Integer.parseInt(order_nums);
                                        if(c > 99)
                                            order_nums = "99+";
                                        willgetBadge.setText(order_nums);
                                        willgetBadge.setVisibility(View.VISIBLE);

                                    } else {
                                        willgetBadge.setVisibility(View.GONE);
                                    }

                                    if (!"0".equals(unpaied_order_nums)) {

                                        int c = Integer.parseInt(unpaied_order_nums);
                                        if(c > 99)
                                            unpaied_order_nums = "99+";
                                        rePayBadge.setText(unpaied_order_nums);
                                        rePayBadge.setVisibility(View.VISIBLE);

                                    } else {
                                        rePayBadge.setVisibility(View.GONE);
                                    }

                                } else {
                                    clear();
                                }


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides all three header badges; it needs initHeader to have run.
     */
    public void clear() {
        willgetBadge.setVisibility(View.GONE);
        rePayBadge.setVisibility(View.GONE);
        couponBadge.setVisibility(View.GONE);
    }

    /**
     * Holds a row's image and the JSON bound to it. The click listener is attached once, but it
     * reads jsonObject at click time, so a recycled row acts on the item it currently shows.
     */
    private class HomeItemHolder {

        private SimpleDraweeView image;
        private com.alibaba.fastjson.JSONObject jsonObject;

        public HomeItemHolder(View view) {
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flag "0" opens the item's url in a web view; any other flag hands the whole
                    // item to parentFragment.
                    String flag = jsonObject.getString("flag");
                    if("0".equals(flag)){
                        String url = jsonObject.getString("url");
                        mMainActivity.addFmWebViewNoCheckLogin("悦享厨房", BaseUtil.getFindAddTsAgin(HomeFragment.this.getActivity(), url), "tab02");
                    }else{
                        parentFragment.showSingleVmFragment(jsonObject);
                    }
                }
            });
        }

        /**
         * Sizes the image from the screen width. Flag "0" uses 26/64 of the width and ratio 64/26
         * (2.4615386); other flags use 40/64 and 64/40 (1.6). On a 1080 px screen, integer
         * division gives heights of 438 and 675.
         */
        public void setData(com.alibaba.fastjson.JSONObject jsonObject, int position) {
            this.jsonObject = jsonObject;

            String url;
            String flag = jsonObject.getString("flag");
            if("0".equals(flag)){
                url = jsonObject.getString("pic").trim();
                image.getLayoutParams().height = (getResources().getDisplayMetrics().widthPixels) * 26 / 64;
                image.setAspectRatio(2.4615386F);
            }else{
                url = jsonObject.getString("mdse_url").trim();
                image.getLayoutParams().height = (getResources().getDisplayMetrics().widthPixels) * 40 / 64;
                image.setAspectRatio(1.6F);
            }

            image.setImageURI(Uri.parse(url));
        }
    }

    private class HomeListAdater extends BaseAdapter {

        /**
         * Null until the first successful load, which getCount reports as zero rows.
         */
        private JSONArray datas;

        public void setDatas(JSONArray datas) {
            this.datas = datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public com.alibaba.fastjson.JSONObject getItem(int i) {
            return datas.getJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Each inflated row gets one holder stored in its tag, so recycled rows reuse it
            // rather than looking views up again.
            if (view == null) {
                view = View.inflate(mMainActivity, R.layout.cell_home, null);
                HomeItemHolder holder = new HomeItemHolder(view);
                view.setTag(holder);
            }

            HomeItemHolder holder = (HomeItemHolder) view.getTag();
            holder.setData(getItem(i), i);

            return view;
        }
    }

    /**
     * Each message runs autoScorll, which schedules the next one, so one message keeps a
     * five-second loop going until onDestroyView removes it.
     */
    private Handler refreshHander = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            autoScorll();
        }

        ;
    };

    /**
     * Advances one page only when there are several banners and the first tab is current; when the
     * next page would be the last one (9999), it wraps to 0. It reschedules every time, so the
     * loop keeps running while another tab is shown.
     */
    private void autoScorll() {
        refreshHander.removeMessages(0);

        int size = homePagerAdapter.getItem().size();

        if (size > 1 && mMainActivity.tabHost.getCurrentTab() == 0) {
            int p = viewPager.getCurrentItem() + 1;
            if (p == homePagerAdapter.getCount() - 1) {
                p = 0;
            }
            viewPager.setCurrentItem(p, true);
        }
        refreshHander.sendEmptyMessageDelayed(0, 5000);
    }

    private class HomePagerAdapter extends PagerAdapter {
        /**
         * Null until the first setItem call.
         */
        private JSONArray item;

        public void setItem(JSONArray item) {
            this.item = item;
            notifyDataSetChanged();
        }

        // A large page count lets the banner appear to loop endlessly
        @Override
        public int getCount() {
            // Gives zero pages when there are no items and a single page for one item, so a lone
            // banner cannot be swiped or auto-scrolled; two or more items get 10000 pages.
            return item == null ? 0 : item.size() == 0 ? 0 : item.size() == 1 ? 1 : 1000 * 10;
        }

        public JSONArray getItem() {
            // Never returns null, so callers can call size() before any data arrives.
            return item == null ? new JSONArray() : item;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager rebuild every page on notifyDataSetChanged, so new banners replace
            // the old ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(container.getContext());
            simpleDraweeView.setBackgroundColor(Color.WHITE);
            simpleDraweeView.getHierarchy().setPlaceholderImage(R.drawable.image_empty_640_260);
            // The page position modulo the item count picks the banner; with 3 items, page 101
            // shows item 2. The same item is stored in the tag for the click handler.
            simpleDraweeView.setImageURI(Uri.parse(item.getJSONObject(position % item.size()).getString("pic")));
            container.addView(simpleDraweeView);
            simpleDraweeView.setTag(item.getJSONObject(position % item.size()));
            simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) view.getTag();
                    String url = jsonObject.getString("url");
                    String title = jsonObject.getString("title");
                    mMainActivity.addFmWebViewNoCheckLogin(title, BaseUtil.getFindAddTsAgin(HomeFragment.this.getActivity(), url), "tab02");
                }
            });
            return simpleDraweeView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are plain views, so removing the view is all that destroying a page needs.
            container.removeView((View) object);
        }
    }

}
