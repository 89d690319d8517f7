/*
 * Builds the account tab screen. It inflates the layout and builds two lists of menu rows from one
 * row factory. Each row and header button is wired to a navigation call on the host activity held
 * in mMainActivity. On each resume, if the user is logged in and at least 500 ms have passed since
 * the last refresh, it fetches profile data and notification counts. A successful profile fetch
 * then triggers the balance and coupon requests. Results are written into views and persisted
 * through AppUtil.saveParam, and the saved username prefixes the per-user "Last…Id" keys that the
 * coupon and notification requests read. The fragment registers with the WaitNumber singleton when
 * its view is created and unregisters when the view is destroyed.
 */
package cn.dt.app.fragment.mine;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.model.WaitNumber;
import cn.dt.app.parser.CouponParser;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.BigDecimalUtil;
import cn.dt.app.util.ToastUtil;
import cn.sharesdk.onekeyshare.ShareUtil;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three header views routed through onClick(View), and as an
 * Observer so it can be registered with WaitNumber.
 */
public class MineFragment extends BaseFragment implements OnClickListener,
        Observer {
    /**
     * Filled only by setupMineInfo and setupMineOther. getCount2 looks up badges by child index in
     * mine_info_layout, so the order of its addView calls is part of the contract.
     */
    private LinearLayout mine_info_layout, mine_other_layout;
    /**
     * Holds the hotline dialog that is currently shown. Its own button listeners cancel it through
     * this field, and the next tap on the row cancels it before a new one is created.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.frag_mine_layout, null);
        WaitNumber w = WaitNumber.getWait();
        // Paired with deleteObserver in onDestroyView. java.util.Observable skips an observer that
        // is already registered, so a view recreated before that call does not register the
        // fragment twice.
        w.addObserver(this);
        initView(view);
        return view;
    }

    private void initView(View view) {
        ImageView menuImageView = (ImageView) view
                .findViewById(R.id.titleMenuButton);
        // Opens settings by adding SettingFragment over the tab host instead of replacing this
        // fragment. The back-stack entry lets the back key pop it and reveal this screen
        // unchanged.
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment fmFragment = new SettingFragment();
                FragmentTransaction fragmentTransaction = mMainActivity
                        .getSupportFragmentManager().beginTransaction();

                // The four animations are, in order, enter, exit, pop-enter and pop-exit. Settings
                // slides in from one side on open and reverses on back.
                fragmentTransaction.setCustomAnimations(R.anim.push_left_in,
                        R.anim.push_left_out, R.anim.push_right_in,
                        R.anim.push_right_out);
                fragmentTransaction.addToBackStack("DTMainActivity");
                // commitAllowingStateLoss avoids an IllegalStateException when the tap lands after
                // the activity saved its state. The cost is that such a transaction may not
                // survive a restore.
                fragmentTransaction.add(android.R.id.tabhost, fmFragment)
                        .commitAllowingStateLoss();
            }
        });
        menuImageView.setImageResource(R.drawable.setting_icon);

        mine_info_layout = (LinearLayout) view
                .findViewById(R.id.mine_info_layout);
        mine_other_layout = (LinearLayout) view
                .findViewById(R.id.mine_other_layout);

        // Both calls must come after the two layouts are looked up, because they add children to
        // them. The order in which rows are added fixes the child indices that getCount2 uses.
        setupMineInfo();
        setupMineOther();

        // These three header views share this fragment as their listener and are told apart by
        // view id in onClick(View).
        view.findViewById(R.id.coinLayout)
                .setOnClickListener(this);//余额
        view.findViewById(R.id.cardLayout)
                .setOnClickListener(this); ///优惠券
        view.findViewById(R.id.headProtrait)
                .setOnClickListener(this);//头像
        // The four order shortcuts open different screens. order1 opens the pending-pickup screen,
        // and order2 to order4 open the order list with flags 1, 6 and 2.
        view.findViewById(R.id.order1).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // not take meal
                        mMainActivity.addWillGetOrderFragment();
                    }
                });

        view.findViewById(R.id.order2).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mMainActivity.addOrderListFragment(1);
                    }
                });

        view.findViewById(R.id.order3).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mMainActivity
                                .addOrderListFragment(6);
                    }
                });

        view.findViewById(R.id.order4).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mMainActivity.addOrderListFragment(2);
                    }
                });
        view.findViewById(R.id.drawWeb).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Delegates to gotoDrawweb so the same web page can also be opened from
                        // outside this fragment.
                        gotoDrawweb();
                    }
                });
    }

    public void gotoDrawweb() {
        // Opens the in-app web fragment with a title, the URL from BaseUtil.RETURN_URL and the
        // "tab04" tag, the same tag this fragment passes to its dialogs and toasts.
        mMainActivity.addFmWebViewFragment("退订须知", BaseUtil.RETURN_URL, "tab04");
    }

    /**
     * Adds seven rows, at indices 0 to 6. Index 2 is the messages row and index 3 is the
     * pending-review row, whose badges getCount2 updates. Only the final invoice row passes
     * showLine=false, so no divider is drawn under the last entry.
     */
    private void setupMineInfo() {
        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn1,
                "抢鲜机", true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMainActivity.addFmFragmentMachine();
                    }
                }));

        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn2, "发现",
                true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMainActivity.addDiscoverFramgent();
                    }
                }));

        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn3,
                "我的消息", true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMainActivity.addFmFragmentMyMessage();
                    }
                }));

        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn4,
                "待评价", true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flag 7 is the same value that getWaitForCommentCount posts as its "flag"
                        // parameter.
                        mMainActivity.addOrderListFragment(7);
                    }
                }));

        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn5,
                "退订记录", true, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mMainActivity.addFmFragmentReturnOrder();
                    }
                }));

        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn6,
                "我的贩售机", true, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mMainActivity.addFmFragmentMyVm();
                    }
                }));


        mine_info_layout.addView(setupItemView(R.drawable.icn_mine_btn7,
                "开具发票", false, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMainActivity.addFmFragmentInvoice();
                    }
                }));

    }

    /**
     * Adds four rows to the second list. The last one also passes showLine=false to drop its
     * divider.
     */
    private void setupMineOther() {
        mine_other_layout.addView(setupItemView(R.drawable.icn_mine_btn8,
                "客服热线", true, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancels whatever dialog the field still holds before replacing it, so
                        // repeated taps do not leave an earlier dialog showing with no reference
                        // to it.
                        AppUtil.cancelLoadingBtnDialog(dialog);
                        dialog = AppUtil.createLoadingBtnDialog(mMainActivity,
                                "提示", "400-000-0000", "取消", "呼叫", "tab04",
                                new OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        AppUtil.cancelLoadingBtnDialog(dialog);
                                    }
                                }, new OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        // The dialog is dismissed first so it does not remain over
                                        // the screen when the call activity starts. ACTION_CALL
                                        // places the call directly instead of opening the dialer,
                                        // and it needs the CALL_PHONE permission.
                                        AppUtil.cancelLoadingBtnDialog(dialog);
                                        // calling phone
                                        Intent intent = new Intent(
                                                Intent.ACTION_CALL,
                                                Uri.parse("tel:4000000000"));
                                        startActivity(intent);
                                    }
                                }, true, true);
                        dialog.show();
                    }
                }));
        mine_other_layout.addView(setupItemView(R.drawable.icn_mine_btn9,
                "软件分享", true, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The same BaseUtil.titleUrl is used as the share link, appended to the
                        // share text, and passed again as a later argument. BaseUtil.SHARE_PATH is
                        // passed as well.
                        ShareUtil.getInstance().showShare(getActivity(), "鲜食登场，午餐新概念", BaseUtil.titleUrl,
                                "好味小厨新鲜登场，妈妈再也不用担心我的午餐啦！" + BaseUtil.titleUrl, BaseUtil.titleUrl, null, null, null,
                                BaseUtil.SHARE_PATH, false);
                    }
                }));
        mine_other_layout.addView(setupItemView(R.drawable.icn_mine_btn10,
                "意见反馈", true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMainActivity.addFmFragmentFeedback();
                    }
                }));
        mine_other_layout.addView(setupItemView(R.drawable.icn_mine_btn11,
                "鼓励一下", false, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri = Uri.parse("market://details?id="
                                    + mMainActivity.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // FLAG_ACTIVITY_NEW_TASK starts the store in its own task rather than
                            // stacking it onto this app's task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // If no installed app handles the market scheme, the
                            // ActivityNotFoundException is caught and ignored, so the tap does
                            // nothing.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }));

    }

    /**
     * Every menu row comes from here. It inflates the row layout, shows the label with the icon as
     * a left compound drawable, and tags the row with its label. It sets divider visibility and
     * attaches the click listener. For example, setupItemView(R.drawable.icn_mine_btn7, "开具发票",
     * false, l) yields a row tagged "开具发票" whose divider is INVISIBLE.
     */
    private View setupItemView(int iconId, final String name, boolean showLine,
                               OnClickListener listen2) {

        View v = View.inflate(getActivity(), R.layout.mine_item_layout, null);
        TextView textV = (TextView) v.findViewById(R.id.text);
        textV.setText(name);
        v.setTag(name);
        textV.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        View line = v.findViewById(R.id.line);
        // INVISIBLE rather than GONE keeps the divider's space, so rows with and without a line
        // have the same height.
        if (showLine)
            line.setVisibility(View.VISIBLE);
        else
            line.setVisibility(View.INVISIBLE);
        v.setOnClickListener(listen2);
        // The badge gets placeholder text "1" and the tag "badge". getCount2 finds it with
        // findViewWithTag("badge") on the row and then sets both its text and its visibility.
        // Until then the badge keeps the visibility set in the row layout.
        TextView badge = (TextView) v.findViewById(R.id.badge);
        badge.setText("1");
        badge.setTag("badge");
        return v;
    }

    @Override
    protected void setData() {
        // Reads through getView(), so it only works once onCreateView has returned a view.
        TextView textTitle = (TextView) getView()
                .findViewById(R.id.titleText);
        textTitle.setText("我的鲜食");
    }

    @Override
    public void update(Observable ob, Object data) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this call the WaitNumber singleton would keep a reference to this fragment after
        // its view is gone, and would keep notifying it.
        WaitNumber.getWait().deleteObserver(this);
    }

    /**
     * Time of the last refresh, in milliseconds. It starts at 0, so the first logged-in resume
     * always passes the throttle in onResume.
     */
    long lastRequestTs = 0l;

    @Override
    public void onResume() {
        super.onResume();
        if (mMainActivity.checkLogin()) {
            long current = System.currentTimeMillis();
            // Resumes closer together than 500 ms trigger only one refresh. For example, with a
            // refresh at t=10000, a resume at 10300 gives 300 and is skipped, while one at 10600
            // gives 600 and runs. The timestamp moves only when requests are actually sent.
            if (current - lastRequestTs >= 500) {
                lastRequestTs = current;
                Logger.e("request from Mine");
                // The two requests run independently and asynchronously, so their callbacks can
                // arrive in either order. getUserInfo later starts the balance and coupon requests
                // itself.
                getUserInfo();
                getCount2();
            }
        }
    }

    // 清除信息
    public void clear() {
        // Resets the screen to guest state: the tab badge goes to 0, the nickname to "游客", and the
        // avatar URI is replaced. It reads views through getView(), so the view must exist. The
        // balance, coupon count and order badges are left untouched.
        mMainActivity.refreshMineBadge(0);
        TextView textView = (TextView) getView().findViewById(R.id.nickName);

        textView.setText("游客");
        String url = "";
        SimpleDraweeView headProtraitImage = (SimpleDraweeView) getView()
                .findViewById(R.id.headProtrait);
        headProtraitImage.setImageURI(Uri.parse(url));
    }

    public void onClick(View v) {
        // Looked up on every click, but only the coupon branch uses it.
        HomePagerFragment fm1 = (HomePagerFragment) AppFragmentManager
                .getAppManager().getStracFragment(HomePagerFragment.class);
        if (v.getId() == R.id.coinLayout) {
            mMainActivity.addUsmainActivity();
        } else if (v.getId() == R.id.cardLayout) {
            mMainActivity.addFmFragmentCoupon();
            // After the coupon screen opens, the coupon count on the home page is hidden.
            fm1.setCouponCountGONE();
        } else if (v.getId() == R.id.headProtrait) {
            mMainActivity.addFmFragmentPersonInfo();
        }
    }

    //client post获取服务器数据
    public void getUserInfo() {

        // Each entry passed to getSignNo is a parameter name followed by its value. The same
        // pattern shows in getCouponNum, where "limit1000" and "page1" match limit=1000 and
        // page=1. The "clientandroid" entry appears in every request in this fragment.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        String[] srtAll = {"clientandroid"};
        params.put("sign", BaseUtil.getSignNo(srtAll));

        // A new AsyncHttpClient is created for each request, and its callback works with this
        // fragment's views and mMainActivity.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "usercenter/info", params,
                new JsonHttpResponseHandler() {
                    // Failure only delegates to the library, so the screen keeps whatever values
                    // it showed before.
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    ;
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // Login is checked again when the response arrives. If the user logged out
                        // while the request was in flight, the response is ignored.
                        if (mMainActivity.checkLogin()) {
                            try {
                                // Code 401 shows the server's message and logs the user out. Code
                                // 200 fills the views and saved profile. Any other code blanks the
                                // saved profile, yet still fetches balance and coupons.
                                if (response.getInt("code") == 200 || response.getInt("code") == 401) {
                                    if (response.getInt("code") == 401) {
                                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                                        AppUtil.exitLogin(mMainActivity);
                                    } else {
                                        JSONObject data = response.getJSONObject("data");
                                        // name
                                        TextView textView = (TextView) getView()
                                                .findViewById(R.id.nickName);
                                        // isNull is true both for a missing key and for a JSON
                                        // null, so in either case the nickname falls back to "游客".
                                        textView.setText(data.isNull("nickname") ? "游客" : data.getString("nickname"));

                                        // imageUrl
                                        String url = data.getString("avatar");
                                        SimpleDraweeView headProtraitImage = (SimpleDraweeView) getView()
                                                .findViewById(R.id.headProtrait);
                                        headProtraitImage.setImageURI(Uri.parse(url));
                                        // The username is stored as "LoginPHONE", which
                                        // getCouponNum and getCount2 use as the prefix for their
                                        // per-user "Last…Id" keys. A null username stores "", so
                                        // those keys lose their prefix.
                                        AppUtil.saveParam("LoginPHONE", data.isNull("username") ? "" : data.getString("username"));
                                        AppUtil.saveParam("LoginTaste", response.getJSONObject("data").getString("flavor"));//口味
                                        AppUtil.saveParam("LoginBMonth", response.getJSONObject("data").getString("bmonth"));//出生日期  月
                                        AppUtil.saveParam("LoginBDay", response.getJSONObject("data").getString("bday"));// bday
                                        AppUtil.saveParam("LoginNickname", data.isNull("nickname") ? "游客" : data.getString("nickname"));
                                        AppUtil.saveParam("LoginAvatar", data.getString("avatar"));
                                        AppUtil.saveParam("LoginAge", response.getJSONObject("data").getString("age"));//年龄
                                        AppUtil.saveParam("LoginAdress", response.getJSONObject("data").getString("location"));//地区
                                        AppUtil.saveParam("LoginSex", response.getJSONObject("data").getString("sex"));//性别
                                        AppUtil.saveParam("LoginIsReward", response.getJSONObject("data").getString("isReward"));//是否有洋钱领取
                                        // These run after every saveParam call, so getCouponNum
                                        // already sees the updated LoginPHONE prefix when it
                                        // builds its key.
                                        getUserMoney();
                                        getCouponNum();
                                    }
                                } else {
                                    // Clears every profile key to "". Its key list matches the
                                    // success branch.
                                    AppUtil.saveParam("LoginPHONE", "");
                                    AppUtil.saveParam("LoginTaste", "");//口味
                                    AppUtil.saveParam("LoginBMonth", "");//出生日期  月
                                    AppUtil.saveParam("LoginBDay", "");// bday
                                    AppUtil.saveParam("LoginNickname", "");
                                    AppUtil.saveParam("LoginAvatar", "");
                                    AppUtil.saveParam("LoginAge", "");//年龄
                                    AppUtil.saveParam("LoginAdress", "");//地区
                                    AppUtil.saveParam("LoginSex", "");//性别
                                    AppUtil.saveParam("LoginIsReward", "");
                                    getUserMoney();
                                    getCouponNum();
                                }
                            } catch (Exception e) {
                                // Any JSON or view error in this handler is logged and swallowed,
                                // and the screen keeps its earlier values.
                                e.printStackTrace();
                            }
                        }
                    }
                });


    }

    //client post获取服务器数据
    public void getUserMoney() {

        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        String[] srtAll = {"clientandroid"};
        params.put("sign", BaseUtil.getSignNo(srtAll));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "usercenter/moneyInfo", params,
                new JsonHttpResponseHandler() {
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    ;
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getInt("code") == 200) {
                                // optLong returns 0 when "money" is missing. The value goes to
                                // BigDecimalUtil.divString with 100 and 2 as its divisor and
                                // scale, and the resulting string is both saved and displayed.
                                String rs = BigDecimalUtil.divString(response.getJSONObject("data").optLong("money"), 100d, 2);
                                AppUtil.saveParam("LoginMoney", rs);
                                TextView textView = (TextView) getView().findViewById(R.id.coinValue);
                                // The label is rewritten only on code 200. Other codes leave the
                                // previous balance showing.
                                textView.setText("¥" + rs);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


    }

    //client post获取服务器数据
    public void getCouponNum() {

        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        // Requests a single page of up to 1000 coupons. The count shown is the size of that parsed
        // page, not a separate total from the server.
        params.put("page", 1);
        params.put("limit", 1000);
        String[] srtAll = {"clientandroid", "limit1000", "page1"};
        params.put("sign", BaseUtil.getSignNo(srtAll));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "coupon/couponList", params,
                new JsonHttpResponseHandler() {
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    ;
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            if (response.getInt("code") == 200) {
                                CouponParser pp = new CouponParser();

                                List<CouponParser.CouponModel> tempList = (List) pp.parser(response);
                                int size = 0;
                                if (tempList != null && tempList.size() > 0) {
                                    size = tempList.size();
                                    // The key is the saved username followed by "LastMyCouponId",
                                    // so user "u1" reads "u1LastMyCouponId". It defaults to "0",
                                    // which makes every coupon with a positive id count as new.
                                    int lastId = Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "")
                                            + "LastMyCouponId", "0"));
                                    // coupons newer than the last one seen
                                    int wq = 0;
                                    // Counts coupons whose numeric id is greater than the last one
                                    // seen. With lastId 40 and coupon ids 38, 41 and 45, wq
                                    // becomes 2.
                                    for (int i = 0, len = tempList.size(); i < len; i++) {
                                        if (Integer.parseInt(tempList.get(i).coupon_id) > lastId) {
                                            wq++;
                                        }
                                    }

                                    HomePagerFragment fm1 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);

                                    // Both branches write the same "N张" label, for example "3张"
                                    // for three coupons. Only when at least one coupon is newer
                                    // than lastId does the activity also show its pop-up image.
                                    if (wq != 0) {

                                        TextView text2 = (TextView) getView().findViewById(R.id.cardValue);
                                        text2.setText(size + "张");
                                        mMainActivity.showPopImage();
                                    } else {
                                        TextView text2 = (TextView) getView().findViewById(R.id.cardValue);
                                        text2.setText(size + "张");
                                    }

                                } else {
                                    // A null or empty parsed list leaves size at 0, so the label
                                    // reads "0张".
                                    TextView text2 = (TextView) getView().findViewById(R.id.cardValue);
                                    text2.setText(size + "张");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


    }


    /*获取待评论的个数*/
    public void getWaitForCommentCount() {
        // Lists orders with flag 7 (the same flag the pending-review row opens), a single page of
        // up to 1000 orders. The sign is built from the same name-and-value pairs that are posted.
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", 1);
        params.put("limit", 1000);
        params.put("flag", 7);
        String[] srtAll = {"limit1000", "page1", "clientandroid", "flag7"};
        params.put("sign", BaseUtil.getSignNo(srtAll));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "usercenter/orderList", params,
                new JsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    ;

                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // cancelLoadingDialog is called first on success, before the code is
                        // checked, so the dialog closes even when parsing throws.
                        cancelLoadingDialog();
                        try {

                            if (response.getInt("code") == 200) {
                                // success
                                NoTakeMealParser pp = new NoTakeMealParser();
                                // Parses the list with NoTakeMealParser. The result is only
                                // checked for being non-empty.
                                List<NoTakeMealParser.NoTakeMealModel> listModel = (List) pp.parser(response);
                                if (listModel != null && listModel.size() > 0) {

                                }
                            } else {

                                if (response.getInt("code") == 401) {
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends the highest coupon, message, pending-pickup and review ids seen so far, each read from
     * a per-user key prefixed with the saved username. The response carries counts that drive the
     * tab badge and the badges on this screen.
     */
    public void getCount2() {

        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("max_coupon_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0")));// 最大优惠券id
        params.put("max_news_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0")));// 最大消息id
        params.put("max_order_id", Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0")));// 最大待消餐单id
        int max_comment_order_id_int = 0;
        // Only the review id is parsed inside try, so a non-numeric stored value falls back to 0.
        // The other three ids are parsed directly.
        try {
            max_comment_order_id_int = Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastOrderCommentId", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("max_comment_order_id", max_comment_order_id_int);// 最大待评价


        // The same ids are read and parsed again to build the signed strings, so the signed value
        // always matches the int posted. A stored "007" is posted as 7 and signed as
        // "max_coupon_id7".
        String max_coupon_id = "max_coupon_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", "0"));// 最大优惠券id
        String max_news_id = "max_news_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyMessageId", "0"));// 最大消息id
        String max_order_id = "max_order_id" + Integer.parseInt(AppUtil.getParam(AppUtil.getParam("LoginPHONE", "") + "LastMyNoTakeMealId", "0"));// 最大待消餐单id
        String max_comment_order_id = "max_comment_order_id" + (max_comment_order_id_int);// 最大待评价

        // The entries are ordered differently from the put calls above. What getSignNo does with
        // that order is up to it.
        String[] srtAll = {max_coupon_id,
                max_news_id, "clientandroid", max_order_id, max_comment_order_id};
        params.put("sign", BaseUtil.getSignNo(srtAll));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "user/getNotifyNums", params,
                new JsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The loading dialog is dismissed before the response code is examined.
                        cancelLoadingDialog();
                        Log.e("TAG", "response :" + response.toString());
                        try {
                            if (response.getInt("code") == 200) {
                                // success
                                JSONObject jsonObject = response
                                        .getJSONObject("data");

                                // optString with a "0" default makes a missing count behave like
                                // zero, which hides the matching badge below.
                                String coupon_nums = jsonObject.optString("coupon_nums", "0");// 优惠券条数
                                String news_nums = jsonObject.optString(
                                        "news_nums", "0");// 新消息条数
                                String order_nums = jsonObject.optString(
                                        "order_nums", "0");// 新待取餐条数
                                String unEvaluated_nums = jsonObject.optString(
                                        "unEvaluated_nums", "0");// 待评论的订单总数
                                String unpaied_order_nums = jsonObject.optString(
                                        "unpaied_order_nums", "0");// 待支付个数
                                // Children 2 and 3 are the messages and pending-review rows added
                                // by setupMineInfo. Each is searched for the view tagged "badge"
                                // by setupItemView.
                                TextView messageBadge = (TextView) mine_info_layout
                                        .getChildAt(2).findViewWithTag("badge");
                                TextView unCommentBadget = (TextView) mine_info_layout
                                        .getChildAt(3).findViewWithTag("badge");

                                try {
                                    // The tab badge totals pickup, message, unreviewed and unpaid
                                    // counts, leaving out coupons. For example, 2 + 1 + 0 + 3
                                    // gives 6. Any non-numeric count sets the badge to 0 instead.
                                    int count = Integer.parseInt(order_nums) + Integer.parseInt(news_nums)
                                            + Integer.parseInt(unEvaluated_nums) + Integer.parseInt(unpaied_order_nums);
                                    mMainActivity.refreshMineBadge(count);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    mMainActivity.refreshMineBadge(0);
                                }
                                if (jsonObject != null) {

                                    if (!"0".equals(coupon_nums)) {
                                    }

                                    TextView order1Num = (TextView) getView()
                                            .findViewById(R.id.order1Num);// 待消费
                                    // Each count follows the same rule. The exact string "0" hides
                                    // the badge, anything else shows it, and values over 99 are
                                    // shown as "99+". So "150" displays "99+" and "7" displays
                                    // "7".
                                    if (!"0".equals(order_nums)) {
                                        if (Integer.parseInt(order_nums) > 99) {
                                            order_nums = "99+";
                                        }
                                        order1Num.setVisibility(View.VISIBLE);
                                        order1Num.setText(order_nums);
                                    } else {
                                        order1Num.setVisibility(View.GONE);
                                    }
                                    TextView order2Num = (TextView) getView()
                                            .findViewById(R.id.order2Num);// 待付款
                                    // The unpaid count drives the order2 badge.
                                    if (!"0".equals(unpaied_order_nums)) {
                                        if (Integer.parseInt(unpaied_order_nums) > 99) {
                                            unpaied_order_nums = "99+";
                                        }
                                        order2Num.setVisibility(View.VISIBLE);
                                        order2Num.setText(unpaied_order_nums);
                                    } else {
                                        order2Num.setVisibility(View.GONE);
                                    }
                                    // The message count drives the badge on the messages row, not
                                    // a header view.
                                    if (!"0".equals(news_nums)) {
                                        if (Integer.parseInt(news_nums) > 99) {
                                            news_nums = "99+";
                                        }
                                        messageBadge.setVisibility(View.VISIBLE);
                                        messageBadge.setText(news_nums);
                                    } else {
                                        messageBadge.setVisibility(View.GONE);
                                    }

                                    // The unreviewed count drives the badge on the pending-review
                                    // row.
                                    if (!"0".equals(unEvaluated_nums)) {
                                        if (Integer.parseInt(unEvaluated_nums) > 99) {
                                            unEvaluated_nums = "99+";
                                        }
                                        unCommentBadget
                                                .setVisibility(View.VISIBLE);
                                        unCommentBadget.setText(unEvaluated_nums);
                                    } else {
                                        unCommentBadget.setVisibility(View.GONE);
                                    }
                                }
                            } else if (response.getInt("code") == 401) {
                                // Code 401 shows the server's message and logs out, the same way
                                // getUserInfo handles it.
                                ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                                AppUtil.exitLogin(mMainActivity);
                            }

                        } catch (Exception e) {
                            // Any parse or view error here is logged and swallowed. Badges not yet
                            // updated keep their earlier state.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
