/*
 * Shows one of two shopping carts, chosen by the isToday flag from setIsToday, as a list in which
 * a pinned date row is followed by the food rows ordered for that date, all read from CartManager.
 * A footer under the list holds four payment-way selectors, a coupon picker and the total, and
 * refreshPrice recomputes the total from the price field that matches currentPayWay, minus the
 * chosen coupon's amount. Tapping gotoPay hands the cart arrays, coupon and pay type to a fresh
 * PayManager, whose callBack clears the cart and switches screens when payment ends. EventBus
 * string events rebuild the list or reset coupon state, and requestCoupon fetches the coupon list
 * for the current machine.
 */
package cn.dt.app.fragment.cart;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.dialog.PickerDialog;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.PayManager;
import cn.dt.app.parser.CouponParser;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.PinnedSectionListView;
import cn.dt.app.widget.view.LoopView;
import cn.dt.app.widget.view.OnItemSelectedListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

public class CartListFragment  extends BaseFragment {
    private View content;
    private View empty;
    private Button button;
    private View clear;
    private View clearPart;
    private TextView priceTextView;
    private PinnedSectionListView listView;
    private View headerView;
    private View footerView;
    private CartFoodAdapter adapter;
    /**
     * Dates of the current cart, parallel to jsonArray: entry i of jsonArray is the array of
     * orders for date i, and setData relies on both having the same length.
     */
    private JSONArray dateArray;
    /**
     * One order array per date in dateArray; each order is a JSONObject with keys such as
     * order_count, the price fields and DAY_TITLE.
     */
    private JSONArray jsonArray;
    private boolean isToday;
    /**
     * Count that the adapter's list was last built for; setData rebuilds rows only when the
     * CartManager count differs from it, and it starts at 0, so an empty cart never builds a list.
     */
    private int currentCount;
    private View zfblayout;
    private View wxlayout;
    private View yllayout;
    private View sqlayout;
    private ImageButton zfb;
    private ImageButton wx;
    private ImageButton yl;
    private ImageButton sq;
    private Button gotoPay;
    private Dialog dialog;
    private TextView couponText;
    /**
     * Coupons returned by requestCoupon; null or empty means the footer shows couponError instead
     * of a selectable coupon.
     */
    private List<CouponParser.CouponModel> couponListModel;
    /**
     * Coupon amount subtracted from the total after it is divided by 100, so it is in the same
     * units as price/100 in refreshPrice; it is set from selectCouponModel.money in refreshFooter.
     */
    private float reducePrice;
    /**
     * Coupon chosen in the picker, or null for none; its coupon_id is sent with the payment and
     * its money becomes reducePrice.
     */
    private CouponParser.CouponModel selectCouponModel;

    /**
     * Receives PayManager progress; every end state closes the loading dialog opened by
     * onRequestOrderStart.
     */
    PayManager.PaymentCallBack callBack = new PayManager.PaymentCallBack() {
        @Override
        public void onRequestOrderStart() {
            Logger.d("onRequestOrderStart");
            createLoadingDialog("提示", "努力加载中...", "tab04");
        }

        @Override
        public void onRequestOrderFailure() {
            Logger.d("onRequestOrderFailure");
            cancelLoadingDialog();
        }

        @Override
        public void onRequestOrderFailure(JSONObject e) {
            cancelLoadingDialog();
            ToastUtil.showToastAllCustom(mMainActivity,e.getString("message"),"tab03");
        }

        // A failed payment still clears the active cart, then opens the order list 500 ms later;
        // the post is skipped when the view is already gone.
        @Override
        public void onPayFailure() {
            Logger.d("onPayFailure");
            cancelLoadingDialog();
            if (isToday){
                CartManager.getInstance().clearTodayCart();
            }else {
                CartManager.getInstance().clearPrebuyCart();
            }
            if (getView() != null) getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMainActivity.addOrderListFragment(1);
                }
            }, 500);
        }

        @Override
        public void onExecutePay() {
            cancelLoadingDialog();
        }

        // On success the active cart is cleared and the pay way used is saved as CartPayWay, which
        // onViewCreated reads back to preselect it next time.
        @Override
        public void onPaySuccess(String orderid) {
            cancelLoadingDialog();
            ToastUtil.showToastAllCustom(mMainActivity,"支付成功","tab02");
            if (isToday){
                CartManager.getInstance().clearTodayCart();
            }else {
                CartManager.getInstance().clearPrebuyCart();
            }
            mMainActivity.addWillGetOrderFragment();
            AppUtil.saveParam("CartPayWay", Integer.valueOf(currentPayWay));
        }
    };
    /**
     * Replaced with a new instance on each pay tap, so no PayManager state is carried from one
     * attempt to the next.
     */
    PayManager payManager;
    /**
     * Builds the views and wires every listener; setIsToday must already have been called, because
     * the empty-state button text and later price fields depend on isToday.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cart_list_layout, null);
        content = view.findViewById(R.id.content);
        empty = view.findViewById(R.id.empty);
        button = (Button) view.findViewById(R.id.button);
        listView = (PinnedSectionListView) view.findViewById(R.id.listView);
        listView.initShadow(false);
        priceTextView = (TextView) view.findViewById(R.id.price);
        // Only acts when logged in; it moves to tab 1 for the today cart and tab 2 for the other,
        // and does nothing otherwise.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainActivity.isLogin()){
                    if (isToday) {
                        mMainActivity.tabHost.setCurrentTab(1);
                    }else {
                        mMainActivity.tabHost.setCurrentTab(2);
                    }
                }
            }
        });
        clear = view.findViewById(R.id.clear);
        clearPart = view.findViewById(R.id.clearPart);
        if(isToday){
            button.setText("去当日购");
        }else {
            button.setText("去抢鲜订");
        }
        // Both clear actions ask for confirmation first, and only the confirm button clears the
        // cart that matches isToday.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = "";
                if (isToday){
                    s = "确定要将当日购购物车清空吗?";
                }else {
                    s = "确定要将抢鲜订购物车清空吗?";
                }
                dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", s, "取消", "确定", "tab03",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AppUtil.cancelLoadingBtnDialog(dialog);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AppUtil.cancelLoadingBtnDialog(dialog);
                                if (isToday){
                                    CartManager.getInstance().clearTodayCart();
                                }else {
                                    CartManager.getInstance().clearPrebuyCart();
                                }
                                // setData refreshes this list from CartManager, and refreshCart
                                // updates the activity's own cart display.
                                setData();
                                mMainActivity.refreshCart();
                            }
                        }, true, true);
                dialog.show();
            }
        });
        // Same confirm flow as clear, but it removes only the invalid orders of the active cart.
        clearPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "是否清除无效商品", "取消", "确定", "tab03",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AppUtil.cancelLoadingBtnDialog(dialog);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AppUtil.cancelLoadingBtnDialog(dialog);
                                if (isToday){
                                    CartManager.getInstance().clearTodayInvalidateOrder();
                                }else {
                                    CartManager.getInstance().clearPreBuyInvalidateOrder();
                                }
                                setData();
                                mMainActivity.refreshCart();
                            }
                        }, true, true);
                dialog.show();
            }
        });


        gotoPay = (Button) view.findViewById(R.id.gotoPay);
        // Payment goes ahead only when logged in; the coupon id stays an empty string when no
        // coupon is selected.
        gotoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainActivity.isLogin()) {
                    payManager = PayManager.newInstance();
                    payManager.setPaymentCallBack(callBack);
                    payManager.setCurrentAcitity(mMainActivity);
                    String couponId = "";
                    if (selectCouponModel != null) {
                        couponId = selectCouponModel.coupon_id;
                    }
                    payManager.setCouponId(couponId);
                    payManager.setVmModel(CartManager.getInstance().getCurrentMachineModel());
                    payManager.setDateArray(dateArray);
                    payManager.setDateOrderArray(jsonArray);
                    // currentPayWay maps to the pay type as 0 to "2", 1 to "3", 2 to "4" and 3 to
                    // "1"; any other value sends an empty string.
                    String payType = "";
                    if (currentPayWay == 0) {
                        payType = "2";
                    } else if (currentPayWay == 1) {
                        payType = "3";
                    } else if (currentPayWay == 2) {
                        payType = "4";
                    } else if (currentPayWay == 3) {
                        payType = "1";
                    }
                    payManager.setPayType(payType);

                    // isToday tells PayManager which of the two carts the date and order arrays
                    // belong to.
                    payManager.requestPayment(isToday);

                }

            }
        });
        // Header and footer are added before setAdapter; the header later shows the current
        // machine's name and address.
        headerView = inflater.inflate(R.layout.cart_machine_header, null);
        footerView = inflater.inflate(R.layout.cart_footer, null);
       listView.addFooterView(footerView);
        listView.addHeaderView(headerView);
        adapter = new CartFoodAdapter();
        listView.setAdapter(adapter);
        // initFooter must run before refreshFooter and onViewCreated, since both use the footer
        // views it looks up.
        initFooter();
        refreshFooter();
        // Registers for the string events handled by onEvent.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Restores the saved pay way; a stored value that is not a number falls back to 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            currentPayWay = Integer.parseInt(AppUtil.getParam("CartPayWay","0"));

        }catch (NumberFormatException e){
            e.printStackTrace();
            currentPayWay = 0;

        }
        // Ways 0, 1 and 3 go through performClick so their listeners set the selection,
        // currentPayWay and price in one place.
        if (currentPayWay == 0) {
            zfblayout.performClick();
        } else if (currentPayWay == 1) {
            wxlayout.performClick();
        } else if (currentPayWay == 2) {
            // Way 2 is set by hand instead of by clicking yllayout, because that listener would
            // also call addFmFragmentYL.
            zfb.setSelected(false);
            wx.setSelected(false);
            yl.setSelected(true);
            sq.setSelected(false);
            refreshPrice();
        } else if (currentPayWay == 3) {
            sqlayout.performClick();
        }
    }

    /**
     * cartChanged rebuilds the rows; vmChanged, vmRefresh and refreshMenu all drop the coupon
     * list, selection and reduction, since coupons are fetched per machine.
     */
    @Subscribe
    public void onEvent(String event){
        if (event.equals("cartChanged")){
            setData();
        }else if (event.equals("vmChanged")){
            couponListModel = null;
            selectCouponModel = null;
            reducePrice = 0;
        }else if (event.equals("vmRefresh")){
            couponListModel = null;
            selectCouponModel = null;
            reducePrice = 0;
        }else if (event.equals("refreshMenu")){
            couponListModel = null;
            selectCouponModel = null;
            reducePrice = 0;
        }
        // Runs for every event, including unknown ones, so the footer labels and total always
        // follow the latest state.
        refreshFooter();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up the footer's pay-way rows and buttons and wires them so exactly one of the four
     * buttons is selected at a time.
     */
    private void initFooter() {
        zfblayout = footerView.findViewById(R.id.zfblayout);
        wxlayout = footerView.findViewById(R.id.wxlayout);
        yllayout = footerView.findViewById(R.id.yllayout);
        sqlayout = footerView.findViewById(R.id.sqlayout);
        zfb = (ImageButton) footerView.findViewById(R.id.zfb);
        wx = (ImageButton) footerView.findViewById(R.id.wx);
        yl = (ImageButton) footerView.findViewById(R.id.yl);
        sq = (ImageButton) footerView.findViewById(R.id.sq);
        // Each icon button forwards its tap to its row layout, so a tap on either one runs the
        // same row listener.
        wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxlayout.performClick();
            }
        });
        zfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zfblayout.performClick();
            }
        });
        yl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yllayout.performClick();
            }
        });
        sq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sqlayout.performClick();
            }
        });
        // Each row listener selects its own button, clears the other three, stores its way from 0
        // to 3 and recomputes the total.
        zfblayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zfb.setSelected(true);
                wx.setSelected(false);
                yl.setSelected(false);
                sq.setSelected(false);
                currentPayWay = 0;
                refreshPrice();
            }
        });
        wxlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zfb.setSelected(false);
                wx.setSelected(true);
                yl.setSelected(false);
                sq.setSelected(false);
                currentPayWay = 1;
                refreshPrice();
            }
        });
        yllayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zfb.setSelected(false);
                wx.setSelected(false);
                yl.setSelected(true);
                sq.setSelected(false);
                currentPayWay = 2;
                refreshPrice();
                // Only this pay way also opens another fragment in the activity after selecting
                // it.
                mMainActivity.addFmFragmentYL();
            }
        });
        sqlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zfb.setSelected(false);
                wx.setSelected(false);
                yl.setSelected(false);
                sq.setSelected(true);
                currentPayWay = 3;
                refreshPrice();
            }
        });
        couponText = (TextView) footerView.findViewById(R.id.couponText);
        // The picker opens only when at least one coupon was loaded; otherwise the tap does
        // nothing.
        footerView.findViewById(R.id.coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (couponListModel != null && couponListModel.size() != 0) {
                    final PickerDialog pickerDialog = new PickerDialog(mMainActivity);
                    final LoopView loopView = new LoopView(mMainActivity);
                    // Wheel index 0 is the no-coupon entry, so index i above 0 maps to
                    // couponListModel.get(i - 1); with three coupons the wheel has four entries
                    // and index 2 selects the second coupon.
                    loopView.setListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int index) {
                            Logger.e(index + "");
                            if (index > 0) {
                                CouponParser.CouponModel sm = couponListModel.get(index - 1);
                                selectCouponModel = sm;
                            } else {
                                selectCouponModel = null;
                            }
                        }
                    });
                    // Each label shows money, name and the date range, taking only the text before
                    // the first space of start_time and end_time.
                    List<String> list = new ArrayList<>();
                    list.add("不使用优惠券");
                    for (CouponParser.CouponModel m : couponListModel) {
                        list.add("￥"+m.money + "  " + m.name +"("+m.start_time.split(" ")[0]+"~"+m.end_time.split(" ")[0]+")");
                    }
                    loopView.setNotLoop();
                    loopView.setItems(list);
                    loopView.setInitPosition(0);
                    loopView.setTextSize(14);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    pickerDialog.getContent().addView(loopView, layoutParams);
                    // Confirm re-reads the wheel's selected index and calls refreshFooter, which
                    // is where the coupon label and reducePrice are updated.
                    pickerDialog.getConfirm().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickerDialog.dismiss();
                            int index = loopView.getSelectedItem();
                            if (index > 0){
                                CouponParser.CouponModel sm = couponListModel.get(index - 1);
                                selectCouponModel = sm;
                            }else {
                                selectCouponModel = null;
                            }
                            refreshFooter();

                        }
                    });
                    pickerDialog.getCancel().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickerDialog.dismiss();
                        }
                    });
                    pickerDialog.show();
                }
            }
        });
        // Requests position 10000, far past the rows built by setData, to move toward the list's
        // end.
        footerView.findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(10000);

            }
        });
    }
    /**
     * Syncs the four pay-way buttons with currentPayWay, sets the coupon label and reducePrice,
     * then recomputes the total; any exception thrown inside is caught and ignored.
     */
    private void refreshFooter() {
        try{
            if (currentPayWay == 0) {
                zfb.setSelected(true);
                wx.setSelected(false);
                yl.setSelected(false);
                sq.setSelected(false);

            } else if (currentPayWay == 1) {
                zfb.setSelected(false);
                wx.setSelected(true);
                yl.setSelected(false);
                sq.setSelected(false);

            } else if (currentPayWay == 2) {
                zfb.setSelected(false);
                wx.setSelected(false);
                yl.setSelected(true);
                sq.setSelected(false);

            } else if (currentPayWay == 3) {
                zfb.setSelected(false);
                wx.setSelected(false);
                yl.setSelected(false);
                sq.setSelected(true);

            }


            footerView.findViewById(R.id.coupon);
            // With coupons loaded, a null selection resets reducePrice to 0; a selected coupon's
            // money string is parsed as a float, for example "5" gives 5.0.
            if (couponListModel != null && couponListModel.size() > 0) {
                if (selectCouponModel == null){
                    couponText.setText("选择优惠券");
                    reducePrice = 0;
                }else {
                    couponText.setText("￥"+selectCouponModel.money + "  " + selectCouponModel.name);
                    reducePrice = Float.parseFloat(selectCouponModel.money);
                }
            }else {
                // With no coupons, the label shows the server message stored by requestCoupon, or
                // a default text when none was stored.
                if (StringUtil.isEmpty(couponError)){
                    couponError = "暂无可用优惠券";
                }
                couponText.setText(couponError);
            }
            refreshPrice();
        }catch (Exception e){

        }
    }

    /**
     * Reloads the active cart's dates, orders and count from CartManager, toggles the empty view
     * and header, and rebuilds the rows only when the count changed.
     */
    @Override
    protected void setData() {
        int tmpCount = 0;
        if (isToday){
            dateArray = CartManager.getInstance().getOrderDateToday();
            jsonArray = CartManager.getInstance().getTodayOrder();
            tmpCount = CartManager.getInstance().getTodayOrderCount();
        }else {
            dateArray = CartManager.getInstance().getOrderSortedDateWithoutToday();
            jsonArray = CartManager.getInstance().getPreBuyOrder();
            tmpCount = CartManager.getInstance().getPreBuyOrderCount();
        }

        // content and empty are null before onCreateView, so this method can run earlier and then
        // only refresh the arrays.
        if (content != null && empty != null){
            if (tmpCount == 0){
                content.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }else {
                content.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);

            }
        }
        if (headerView != null){
            TextView name = (TextView) headerView.findViewById(R.id.name);
            TextView address = (TextView) headerView.findViewById(R.id.address);
            if (CartManager.getInstance().getCurrentMachineModel() != null) {
                name.setText(CartManager.getInstance().getCurrentMachineModel().nodeName + " #" + CartManager.getInstance().getCurrentMachineModel().innerCode);
                address.setText(CartManager.getInstance().getCurrentMachineModel().nodeAddress);
            }
        }
        if (tmpCount > 0 && tmpCount != currentCount) {

        }

        // For 2 dates with 3 and 1 orders the rebuilt list has 6 items: section, 3 foods, section,
        // 1 food.
        if (tmpCount != currentCount){
            List<CartFoodItem> list = new ArrayList<>();
            for (int i = 0;i<dateArray.size();i++){
                CartFoodItem section = new CartFoodItem();
                section.type = 1;
                section.jsonObject = new JSONObject();
                section.jsonObject.put("menu_date",dateArray.getString(i));
                list.add(section);
                JSONArray orders = jsonArray.getJSONArray(i);
                for (int j = 0;j<orders.size();j++){
                    CartFoodItem food = new CartFoodItem();
                    food.type = 2;
                    food.jsonObject = orders.getJSONObject(j);
                    // A section copies DAY_TITLE from its first order, which CartDateHolder needs;
                    // a date with no orders gets a section without that key.
                    if (j == 0){
                        section.jsonObject.put("DAY_TITLE",food.jsonObject.getString("DAY_TITLE"));
                    }
                    list.add(food);
                }
            }
            // currentCount is updated only when the list really reaches the adapter, so a call
            // before the adapter exists is rebuilt again later.
            if(adapter != null){
                adapter.setList(list);
                currentCount = tmpCount;
            }

            refreshPrice();
        }
    }
    /**
     * Selected pay way from 0 to 3, the same index used by refreshPrice, refreshFooter, the pay
     * type mapping and the CartPayWay setting.
     */
    private int currentPayWay = 0;
    /**
     * Picks the price field for currentPayWay, asks CartManager for the active cart's total in
     * that field, subtracts the coupon and clamps at zero.
     */
    private void refreshPrice() {
        float price = 0;
        String type = "";
        if (currentPayWay == 0) {
            type = "APP_ZFB_PRICE";
        } else if (currentPayWay == 1) {
            type = "APP_WX_PRICE";
        } else if (currentPayWay == 2) {
            type = "APP_YL_PRICE";
        } else if (currentPayWay == 3) {
            type = "YE_PRICE";
        }
        if (isToday){
            price = CartManager.getInstance().getTodayOrderPrice(type);
        }else {
            price = CartManager.getInstance().getPreBuyOrderPrice(type);
        }
        // Worked example: a total of 1550 with a 5 coupon gives 15.5 - 5 = 10.5, shown from the
        // string "1050.0"; a total of 300 with the same coupon gives -2, clamped to 0.
        float payPrice = price/100 - reducePrice;
        payPrice = Math.max(0,payPrice);
        if (priceTextView != null){
            priceTextView.setText("￥" + CommonUtil.formatNumber(payPrice*100+""));
        }
        // Rows redraw so each food row shows the price field of the newly chosen pay way.
        try{
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Binds a date section row; it holds only the one text view.
     */
    class CartDateHolder{
        private TextView textView;
        public CartDateHolder(TextView textView) {
            this.textView = textView;
        }

        public void setData(JSONObject jsonObject,int position){
            // Removes every "prebuy" and "today" from menu_date, then formats the rest together
            // with the day title set by setData.
            String d = jsonObject.getString("menu_date").replaceAll("prebuy", "").replaceAll("today", "");
            String theme = jsonObject.getString("DAY_TITLE");
            String date = CommonUtil.coverString2Date(d,theme);
            textView.setText(date);
        }
    }




    /**
     * Binds one food row and owns its add and minus buttons; jsonObject is the order currently
     * shown, replaced on each bind, so the buttons act on whatever order the row shows when
     * tapped.
     */
    class CartFoodHolder {
        private SimpleDraweeView image;
        private TextView title;
        private TextView desc;
        private TextView price;
        private TextView num;
        private ImageButton add;
        private ImageButton minus;
        private JSONObject jsonObject;
        private Dialog dialog;

        public CartFoodHolder(View view) {
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            desc = (TextView) view.findViewById(R.id.desc);
            price = (TextView) view.findViewById(R.id.price);
            num = (TextView) view.findViewById(R.id.num);
            add = (ImageButton) view.findViewById(R.id.add);
            minus = (ImageButton) view.findViewById(R.id.minus);
            // Ignores taps while the cart animation runs; otherwise it tags the order with
            // isToday, adds one to the cart, rebuilds the list and starts the flying-image
            // animation.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mMainActivity.isCartAnimationing()) {
                        jsonObject.put("isToday", isToday);
                        CartManager.getInstance().addOrder(jsonObject);
                        CartListFragment.this.setData();
                        // The animation starts 20 dp from the left edge, raised by half the image
                        // height above the button's window y position.
                        int[] start_location = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
                        v.getLocationInWindow(start_location);

                        MainActivity.RoateCartImageView buyImg = new MainActivity.RoateCartImageView(v.getContext());// buyImg是动画的图片
                        JSONArray icons = jsonObject.getJSONArray("ICONS");
                        if (icons != null && icons.size() > 0) {
                            icons.getString(0);
                        }
                        String url = null;
                        if (StringUtil.isEmpty(url)){
                            url = jsonObject.getString("ICON2");
                        }
                        if (StringUtil.isEmpty(url)){
                            url = "";
                        }
                        buyImg.setImageURI(Uri.parse(url));

                        mMainActivity.setBuyImg(buyImg);
                        final View addview = (View) buyImg;
                        start_location[0] = CommonUtil.dip2px(getActivity(), 20);
                        start_location[1] = start_location[1] - image.getHeight()/2;
                        mMainActivity.setAnim(addview, start_location);// 开始执行动画
                        refreshPrice();
                    }
                }
            });
            // Decrementing to zero asks for confirmation first; any other count is decremented at
            // once.
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orderCount = jsonObject.getIntValue("order_count");
                    jsonObject.put("isToday", isToday);
                    // Both paths call refreshCart on the activity of this fragment's parent
                    // fragment, so the fragment must be nested in another fragment.
                    if(orderCount -1 == 0){
                        // Any earlier delete dialog of this row is closed before a new one
                        // replaces it in the dialog field.
                        AppUtil.cancelLoadingBtnDialog(dialog);
                        dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "是否删除该商品", "取消", "确定", "tab03",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        AppUtil.cancelLoadingBtnDialog(dialog);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        CartManager.getInstance().minusOrder(jsonObject);
                                        CartListFragment.this.setData();
                                        ((MainActivity)getParentFragment().getActivity()).refreshCart();
                                        refreshPrice();
                                        AppUtil.cancelLoadingBtnDialog(dialog);
                                    }
                                }, true, true);
                        dialog.show();
                    }else {
                        CartManager.getInstance().minusOrder(jsonObject);
                        CartListFragment.this.setData();
                        ((MainActivity)getParentFragment().getActivity()).refreshCart();
                        refreshPrice();
                    }

                }
            });

        }


        /**
         * Fills the row from the order object and keeps it for the button listeners.
         */
        public void setData(JSONObject jsonObject,int position){
            this.jsonObject = jsonObject;
            JSONArray icons = jsonObject.getJSONArray("ICONS");
            if (icons != null && icons.size() > 0) {
                icons.getString(0);
            }
            String url = null;
            if (StringUtil.isEmpty(url)){
                url = jsonObject.getString("ICON2");
            }
            if (StringUtil.isEmpty(url)){
                url = "";
            }
            image.setImageURI(Uri.parse(url));
            title.setText(jsonObject.getString("MDSE_NAME")); //商品标题
            String descStr = jsonObject.getString("MDSE_NICKNAME").concat(",")
                    .concat(jsonObject.getString("MDSE_SMALLGRID")).concat(",")
                    .concat(jsonObject.getString("MDSE_STAPLEFOOD")).concat(",")
                    .concat(jsonObject.getString("MDSE_SUBGRID"));
            desc.setText(descStr); //商品描述
            jsonObject.getString("OFFER_PRICE");
            String realPriceStr = jsonObject.getString("APP_ZFB_PRICE");
            num.setText(jsonObject.getString("order_count"));
            int orderCount = jsonObject.getIntValue("order_count");


            // The today cart shows the price field for the current pay way; the other cart shows
            // RESERVE_PRICE when it is set, else APP_ZFB_PRICE.
            String type = "APP_ZFB_PRICE";
            if (currentPayWay == 0) {
                type = "APP_ZFB_PRICE";
            } else if (currentPayWay == 1) {
                type = "APP_WX_PRICE";
            } else if (currentPayWay == 2) {
                type = "APP_YL_PRICE";
            } else if (currentPayWay == 3) {
                type = "YE_PRICE";
            }

            if (isToday){
                realPriceStr = jsonObject.getString(type);
            }else {
                String reserve_price = jsonObject.getString("RESERVE_PRICE");
                if (!StringUtil.isEmpty(reserve_price)){
                    realPriceStr = reserve_price;
                }
            }
            // fastjson getIntValue yields 0 for a missing key, so a missing SURPLUS_SUM disables
            // add; with SURPLUS_SUM 3 and order_count 3, add is disabled too.
            int totalCount = jsonObject.getIntValue("SURPLUS_SUM");
            if (orderCount <= 0) {
                minus.setEnabled(false);
            } else {
                minus.setEnabled(true);
            }
            if (orderCount >= totalCount) {
                add.setEnabled(false);
            } else {
                add.setEnabled(true);
            }
            String formatPrice = CommonUtil.formatNumber(realPriceStr);
            price.setText("￥".concat(formatPrice)); //商品价格

        }
    }
    /**
     * One list row: type 1 is a date section whose jsonObject holds menu_date and DAY_TITLE, type
     * 2 is an order object from CartManager.
     */
    private class CartFoodItem{
        public int type;
        public JSONObject jsonObject;
    }
    /**
     * Serves the rows built by setData; type 1 rows are pinned by PinnedSectionListView while the
     * list scrolls.
     */
    private class CartFoodAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private List<CartFoodItem> list;

        public void setList(List<CartFoodItem> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        /**
         * Types 1 and 2 are used, and ListView needs every type below the type count, so the count
         * is 3.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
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
        public CartFoodItem getItem(int position) {
            return list.get(position);
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled views are reused only within the same view type, so each tag holds the holder
         * class that matches the row's type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1){
                if (convertView == null){
                    convertView = View.inflate(getActivity(), R.layout.cell_cart_section, null);
                    CartDateHolder cartDateHolder = new CartDateHolder((TextView) convertView.findViewById(R.id.text));
                    convertView.setTag(cartDateHolder);
                }
                CartDateHolder cartDateHolder =  (CartDateHolder) convertView.getTag();
                cartDateHolder.setData(getItem(position).jsonObject,position);
            }else {
                if (convertView == null){
                    convertView = View.inflate(getActivity(), R.layout.cell_cart_food, null);
                    CartFoodHolder cartFoodHolder = new CartFoodHolder(convertView);
                    convertView.setTag(cartFoodHolder);
                }
                CartFoodHolder cartFoodHolder =  (CartFoodHolder) convertView.getTag();
                cartFoodHolder.setData(getItem(position).jsonObject,position);
            }
            return convertView;
        }
    }
    /**
     * Time of the last accepted requestCoupon call in milliseconds; it starts at 0, so the first
     * call always passes.
     */
    long lastRequestTs;
    /**
     * Clears the coupon state and the footer right away, then fetches the first page of coupons
     * for the current machine; with no machine nothing is requested.
     */
    public void requestCoupon() {
        long now = System.currentTimeMillis();
        // Calls less than 1000 ms after the last accepted one return without changing anything.
        if (now - lastRequestTs < 1000){
            return;
        }
        lastRequestTs = now;
        if(couponListModel != null){
            couponListModel.clear();
        }
        reducePrice = 0;
        selectCouponModel = null;
        // The footer refresh shows the no-coupon label and the total without a coupon while the
        // request is running.
        refreshFooter();
        VmParser.VmModel myVmModel = CartManager.getInstance().getCurrentMachineModel();
        if (myVmModel != null) {
            RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
            params.put("page", 1);
            params.put("inner_code", myVmModel.innerCode);
            params.put("limit", BaseUtil.pageSize);
            // These signed pairs mirror the page, limit and inner_code put above, so changing a
            // request parameter needs the same change here.
            String paramsArray[] = {"clientandroid", "limit" + BaseUtil.pageSize, "page" + 1, "inner_code" + myVmModel.innerCode};
            params.put("sign", BaseUtil.getSignNo(paramsArray));
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(BaseUtil.BASE_PATH + "coupon/couponList", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ToastUtil.showToastAllCustom(getActivity(), "优惠劵加载失败", "tab02");
                }
                // The text-response failure forwards to the JSON failure with a null body, so both
                // show the same toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A non-200 code stores the server message for the footer label; a 200
                        // code parses the coupon list and refreshes the footer.
                        if (response.getInt("code") != 200) {
                            couponError = response.getString("message");
                            refreshFooter();
                        } else {
                            CouponParser parser = new CouponParser();
                            couponListModel = (List<CouponParser.CouponModel>) parser.parser(response);
                            if (couponListModel != null && couponListModel.size() > 0) {
                            }
                            refreshFooter();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Label shown when no coupons are available; set from a non-200 response, or given a default
     * by refreshFooter.
     */
    private String couponError;
    /**
     * Must be set before onCreateView, since the list, prices and pay flow all branch on this
     * flag.
     */
    public void setIsToday(boolean isToday){
        this.isToday = isToday;
    }
}
