/*
 * Shows one vending machine's menu for a chosen date and food category as a pull-to-refresh list
 * whose rows add items to or remove them from the cart. The host passes machine code, name,
 * category, mode, date list and food list through the setters, then setData picks the shown date
 * and fills the header. getFoodMenusRequest reads the MenuManager cache by date and category and,
 * on a miss, loads from the network and re-enters itself. The date header opens a list of other
 * dates only when isToday is false, and picking one clears the list and requests that date. Row
 * holders send cart changes to CartManager and ask the main activity to animate or refresh the
 * cart.
 */
package cn.dt.app.fragment.buy;

import android.app.Dialog;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.facebook.drawee.view.SimpleDraweeView;
import com.orhanobut.logger.Logger;

import java.util.HashMap;

public class FoodListFragment extends BaseFragment {

    private PtrClassicFrameLayout pullLayout;
    private JSONArray foodList;
    private ListView listView;
    private FoodListAdapter adapter;
    private String machineCode;
    private String machineName;
    /**
     * currentDate is the date being shown; it keys themeMap, builds the cart key in FoodHolder and
     * lets the load callback drop answers for dates no longer shown.
     */
    private String currentDate, currentType;
    /**
     * Switches which price fields are read, the cart key prefix, the header icon and whether the
     * date menu can open.
     */
    private boolean isToday;
    private TextView date;
    /**
     * Entries carry menu_date and is_today; setData and buildCurrentDateArray read them.
     */
    private JSONArray dateArray;
    /**
     * Maps a date string to the DAY_TITLE of the first item loaded for that date; the header and
     * date menu rows use it as the day's title, and it can be missing for dates not loaded yet.
     */
    private HashMap<String, String> themeMap = new HashMap<String, String>();
    private ListView dateMenu;
    private DateMenuAdapter dateMenuAdapter;
    private Dialog dialog;

    public void setIsToday(boolean isToday) {
        this.isToday = isToday;
    }

    public void setFoodList(JSONArray foodList) {
        // Titles are cleared so titles from an earlier machine or list are not reused.
        themeMap.clear();
        if (foodList == null || foodList.size() == 0) {
            // The request uses adapter and pullLayout, so this path needs onCreateView to have run
            // and currentDate and machineCode to be set.
            getFoodMenusRequest(currentDate);
        } else {
            this.foodList = foodList;
            try {
                // The whole day's title comes from the first item; a failure while reading it or
                // formatting the header is printed and ignored, so the list itself is still kept.
                String theme = foodList.getJSONObject(0).getString("DAY_TITLE");
                themeMap.put(currentDate, theme);
                setDateText(CommonUtil.coverString2Date(currentDate, themeMap.get(currentDate)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setDateArray(JSONArray dateArray) {
        this.dateArray = dateArray;
        if (isToday) {
            if (this.dateArray == null || this.dateArray.size() == 0) {
                JSONObject j = new JSONObject();
                j.put("is_today", true);
                j.put("menu_date", CommonUtil.getTodayFormat());
                this.dateArray = new JSONArray();
                this.dateArray.add(j);
            }
        }
    }

    public void setCurrentType(String currentType) {
        this.currentType = currentType;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.food_list_layout, null);
        pullLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pullLayout);
        pullLayout.setPullToRefresh(true);
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new FoodListAdapter();
        // A blank header 20dp high gives top spacing; it sits outside the adapter, so adapter
        // positions in getView are unaffected.
        View v = new View(getActivity());
        AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtil.dip2px(getActivity(), 20));
        v.setLayoutParams(p);
        listView.addHeaderView(v);
        listView.setAdapter(adapter);
        date = (TextView) view.findViewById(R.id.date);

        dateMenu = (ListView) view.findViewById(R.id.dateMenu);
        dateMenu.setVisibility(View.GONE);
        dateMenuAdapter = new DateMenuAdapter();
        dateMenu.setAdapter(dateMenuAdapter);
        dateMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a date makes it current; the header label uses the cached title, which
                // may be null if that date was never loaded.
                JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
                String dateStr = jsonObject.getString("menu_date");
                currentDate = dateStr;
                String t = themeMap.get(dateStr);
                setDateText(CommonUtil.coverString2Date(currentDate, t));
                dateMenu.setVisibility(View.GONE);
                // The old date's items are dropped and the list cleared at once, so they are not
                // shown under the new date while it loads.
                foodList = null;
                adapter.notifyDataSetInvalidated();
                getFoodMenusRequest(currentDate);
            }
        });
        pullLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout arg0, View arg1, View arg2) {
                return PtrDefaultHandler.checkContentCanBePulledDown(arg0, arg1, arg2);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout arg0) {
                // Clearing the cache makes the following lookup miss, so a pull always goes to the
                // network.
                MenuManager.getInstance().clearMenu();
                getFoodMenusRequest(currentDate);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Any touch on the list hides an open date menu; returning false leaves the touch
                // to the list so it still scrolls.
                if (dateMenu.getVisibility() == View.VISIBLE) {
                    dateMenu.setVisibility(View.GONE);
                }
                return false;
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The date menu is offered only for advance ordering; it is rebuilt on each open
                // so it always leaves out the date now shown.
                if (!isToday) {
                    if (dateMenu.getVisibility() == View.GONE) {
                        dateMenu.setVisibility(View.VISIBLE);
                        dateMenuAdapter.setList(buildCurrentDateArray());
                    } else {
                        dateMenu.setVisibility(View.GONE);
                    }
                }
            }
        });
        view.findViewById(R.id.titleText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                gotoSearchVm();
            }
        });
        return view;
    }

    /**
     * Redraws rows so each one re-reads its cart count from CartManager, for example after the
     * cart changed elsewhere.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.titleBackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The parent must be a BuyPagerFragment, or this cast throws; going back is left
                // to it.
                BuyPagerFragment fargment = (BuyPagerFragment) getParentFragment();
                fargment.onBackDown();
            }
        });
    }

    /**
     * Checks the MenuManager cache first. On a miss it loads from the network, and after a
     * successful, non-empty load that holds currentType it calls itself again, so the second
     * lookup hits the cache.
     */
    private void getFoodMenusRequest(final String date) {
        JSONObject machine = MenuManager.getInstance().findVmByCode(machineCode);
        JSONArray jsonArray = MenuManager.getInstance().getVmMenusByDateAndType(date, machine, currentType);
        if (jsonArray != null) {
            foodList = jsonArray;
            // A cache hit is read at index 0, so the cached array must be non-empty.
            String theme = foodList.getJSONObject(0).getString("DAY_TITLE");
            themeMap.put(date, theme);
            // The title is stored under the requested date, while the header is drawn for
            // currentDate.
            setDateText(CommonUtil.coverString2Date(currentDate, theme));
            adapter.notifyDataSetInvalidated();
            pullLayout.refreshComplete();
            cancelLoadingDialog();
        } else {
            // The blocking loading dialog is shown only while the list is empty, so a pull over
            // existing rows shows just the pull indicator.
            if (adapter.getCount() == 0) createLoadingDialog("提示", "努力加载中...", "tab04");
            MenuManager.getInstance().loadMenuDataBy(machine, date, new MenuManager.VmMenuCallBack() {
                @Override
                public void vmMenuLoad(JSONObject result, JSONObject vm, String date, Throwable error) {
                    // A response for a date that is no longer shown is ignored.
                    if (date != null && !date.equals(currentDate)) return;
                    try {
                        // A load counts as good only with code 200 and a non-empty data.menus
                        // array.
                        if (result.getInteger("code").intValue() == 200 && result.getJSONObject("data") != null && result.getJSONObject("data").getJSONArray("menus") != null && result.getJSONObject("data").getJSONArray("menus").size() > 0) {
                            // The cache is checked again for this category; if present, the
                            // recursive call takes the cache branch and shows it.
                            if (MenuManager.getInstance().getVmMenusByDateAndType(date, vm, currentType) != null) {
                                getFoodMenusRequest(date);
                            } else { // 该日菜单没有这一类: 列表为空, 不再加载
                                foodList = null;
                                adapter.notifyDataSetInvalidated();
                                pullLayout.refreshComplete();
                                cancelLoadingDialog();
                            }
                        } else {
                            // When the server sends no message, a default text saying the machine
                            // has no meals set yet is shown.
                            if (result.getString("message") == null) result.put("message", "该贩售机暂未配餐");
                            ToastUtil.showToastAllCustom(getActivity(), result.getString("message"), "");
                            pullLayout.refreshComplete();
                            cancelLoadingDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while reading the answer, such as a missing code, ends here
                        // and shows the server message or the default one.
                        if (result.getString("message") == null) result.put("message", "该贩售机暂未配餐");
                        ToastUtil.showToastAllCustom(getActivity(), result.getString("message"), "");
                        cancelLoadingDialog();
                    }
                }
            });
        }
    }

    /**
     * Builds the date menu's rows from every entry that is neither the shown date nor flagged
     * today by CommonUtil.isBoolean. Example: entries A flagged today, B and C, with B shown, give
     * [C].
     */
    private JSONArray buildCurrentDateArray() {
        JSONArray jsonArray = new JSONArray();
        if (dateArray != null && dateArray.size() > 0) {
            for (int i = 0; i < dateArray.size(); i++) {
                JSONObject jo = dateArray.getJSONObject(i);
                String date = jo.getString("menu_date");
                if (!date.equals(currentDate) && !CommonUtil.isBoolean(jo.getString("is_today"))) jsonArray.add(jo);
            }
        }
        return jsonArray;
    }

    /**
     * Called once the view exists, since it reaches getView and the adapter.
     */
    protected void setData() {
        if (dateArray != null) {
            if (StringUtil.isEmpty(currentDate)) {
                // Only when no date was set beforehand: the today screen takes the first entry,
                // flagged or not, and the advance screen takes the first entry not flagged as
                // today.
                for (int i = 0; i < dateArray.size(); i++) {
                    String d = dateArray.getJSONObject(i).getString("menu_date");
                    String b = dateArray.getJSONObject(i).getString("is_today");
                    if (isToday && CommonUtil.isBoolean(b)) {
                        currentDate = d;
                        break;
                    }
                    if (!CommonUtil.isBoolean(b)) {
                        currentDate = d;
                        break;
                    }
                }
                // The title is read from the first food item, so foodList must be set and
                // non-empty when no date was given.
                String theme = foodList.getJSONObject(0).getString("DAY_TITLE");
                themeMap.put(currentDate, theme);
            }
            try {
                setDateText(CommonUtil.coverString2Date(currentDate, themeMap.get(currentDate)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView titleText = (TextView) getView().findViewById(R.id.titleText);
            titleText.setText(machineName);
        }
        adapter.notifyDataSetInvalidated();
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Pages full-size images from a list of URL strings, one SimpleDraweeView per page with a
     * white background.
     */
    private class FoodPagerAdapter extends PagerAdapter {
        JSONArray icons;

        public void setIcons(JSONArray icons) {
            this.icons = icons;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return icons == null ? 0 : icons.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(container.getContext());
            simpleDraweeView.setBackgroundColor(0xFFFFFFFF);
            simpleDraweeView.setImageURI(Uri.parse(icons.getString(position)));
            container.addView(simpleDraweeView);
            return simpleDraweeView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object); //删除页卡
        }
    }

    /**
     * Reads the outer foodList directly; replacing that field and notifying the adapter is how the
     * list changes.
     */
    private class FoodListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return foodList == null ? 0 : foodList.size();
        }

        @Override
        public Object getItem(int position) {
            return foodList.getJSONObject(position);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            // Each recycled row keeps its FoodHolder in its tag; only setData runs again when the
            // row is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_food, null);
                FoodHolder foodHolder = new FoodHolder(convertView);
                convertView.setTag(foodHolder);
            }
            FoodHolder foodHolder = (FoodHolder) convertView.getTag();
            foodHolder.setData((JSONObject) getItem(arg0), arg0);
            return convertView;
        }
    }

    /**
     * Rows are plain TextViews built in code, 44dp high, white and centred, labelled with the date
     * and its cached title.
     */
    private class DateMenuAdapter extends BaseAdapter {
        private JSONArray list;

        public void setList(JSONArray list) {
            this.list = list;
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.getJSONObject(position);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            if (convertView == null) {
                convertView = new TextView(arg2.getContext());
                convertView.setMinimumHeight(CommonUtil.dip2px(arg2.getContext(), 44));
                convertView.setBackgroundColor(0xFFFFFFFF);
                ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                ((TextView) convertView).setGravity(Gravity.CENTER);
                ((TextView) convertView).setTextColor(0xFF333333);
            }
            TextView textView = ((TextView) convertView);
            JSONObject jsonObject = (JSONObject) getItem(arg0);
            // The title can be null for a date not loaded yet, and it is then passed to the
            // formatter as null.
            String theme = themeMap.get(jsonObject.getString("menu_date"));
            textView.setText(CommonUtil.coverString2Date(jsonObject.getString("menu_date"), theme));
            return convertView;
        }
    }

    /**
     * Holds one food row's views; jsonObject is the item bound last, and the click listeners read
     * it, so a recycled row acts on whatever item it shows now.
     */
    private class FoodHolder {
        private TextView price, origin_price;
        private SimpleDraweeView image;
        private ImageButton add;
        private ImageButton minus;
        private TextView num;
        private TextView loseNumText;
        private JSONObject jsonObject;

        public FoodHolder(View view) {
            price = (TextView) view.findViewById(R.id.price);
            origin_price = (TextView) view.findViewById(R.id.origin_price);
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            add = (ImageButton) view.findViewById(R.id.add);
            minus = (ImageButton) view.findViewById(R.id.minus);
            num = (TextView) view.findViewById(R.id.num);
            loseNumText = (TextView) view.findViewById(R.id.loseNumText);
            // Image height follows screen width at a 40:64 ratio; a 1080 px wide screen gives 675
            // px.
            image.getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels * 40.0f / 64);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps are ignored while a cart animation is running.
                    if (mMainActivity.isCartAnimationing()) return;
                    int numValue = jsonObject.getIntValue("hugo_orderNum");
                    jsonObject.put("hugo_orderNum", numValue++);
                    // The item is tagged with the shown date and mode before it goes to
                    // CartManager.
                    jsonObject.put("order_date", currentDate);
                    jsonObject.put("isToday", isToday);
                    CartManager.getInstance().addOrder(jsonObject);
                    // Redrawing makes setData re-read the count and enable or disable the plus and
                    // minus buttons.
                    adapter.notifyDataSetChanged();

                    int[] start_location = new int[2];//一个整型数组，用来存储按钮的在屏幕的X、Y坐标
                    v.getLocationInWindow(start_location);
                    MainActivity.RoateCartImageView buyImg = new MainActivity.RoateCartImageView(v.getContext());//buyImg是动画的图片

                    // The flying image uses the same URL choice as the row: the first ICONS entry,
                    // else ICON2, else an empty string.
                    JSONArray icons = jsonObject.getJSONArray("ICONS");
                    String url = "";
                    if (icons != null && icons.size() > 0) {
                        url = icons.getString(0);
                    }
                    if (StringUtil.isEmpty(url)) {
                        url = jsonObject.getString("ICON2");
                    }
                    if (StringUtil.isEmpty(url)) {
                        url = "";
                    }
                    buyImg.setImageURI(Uri.parse(url));

                    mMainActivity.setBuyImg(buyImg);
                    // The animation starts at a fixed 20dp from the left, and half the image
                    // height above the button.
                    start_location[0] = CommonUtil.dip2px(getActivity(), 20);
                    start_location[1] -= image.getHeight() / 2;
                    mMainActivity.setAnim(buyImg, start_location);//开始执行动画
                }
            });
            // Removing an item refreshes the cart view directly and has no animation.
            minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    int numValue = jsonObject.getIntValue("hugo_orderNum");
                    jsonObject.put("hugo_orderNum", numValue--);
                    jsonObject.put("order_date", currentDate);
                    jsonObject.put("isToday", isToday);
                    CartManager.getInstance().minusOrder(jsonObject);
                    adapter.notifyDataSetChanged();
                    mMainActivity.refreshCart();
                }
            });
        }

        public void setData(JSONObject jsonObject, int position) {
            this.jsonObject = jsonObject;
            JSONArray icons = jsonObject.getJSONArray("ICONS");
            try {
                // Logging is wrapped so a failure there does not stop the row from binding.
                Logger.d("FoodCell " + position + " " + jsonObject.getString("MDSE_TYPE_NAME"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String url = "";
            if (icons != null && icons.size() > 0) {
                url = icons.getString(0);
            }
            if (StringUtil.isEmpty(url)) {
                url = jsonObject.getString("ICON2");
            }
            if (StringUtil.isEmpty(url)) {
                url = "";
            }
            image.setImageURI(Uri.parse(url));
            jsonObject.getString("OFFER_PRICE");
            String realPriceStr = "";
            String originPriceStr = "";
            // Today shows APP_ZFB_PRICE only; advance orders show RESERVE_PRICE, falling back to
            // APP_ZFB_PRICE, with APP_ZFB_PRICE as the struck-through original.
            if (isToday) {
                realPriceStr = jsonObject.getString("APP_ZFB_PRICE");
                originPriceStr = jsonObject.getString("APP_ZFB_PRICE");
            } else {
                realPriceStr = jsonObject.getString("RESERVE_PRICE");
                if (StringUtil.isEmpty(realPriceStr)) realPriceStr = jsonObject.getString("APP_ZFB_PRICE");
                originPriceStr = jsonObject.getString("APP_ZFB_PRICE");
            }
            String orderId = jsonObject.getString("MDSE_ID");
            // Cart counts are looked up per mode and date: advance mode on date X gives the key
            // "prebuy" followed by X.
            String key = (isToday ? "today" : "prebuy") + currentDate;
            int orderCount = CartManager.getInstance().orderCountByDate(key, orderId);
            int totalCount = jsonObject.getIntValue("SURPLUS_SUM");
            // Minus is off at zero; plus is off once the count reaches SURPLUS_SUM, so a stock of
            // 2 with 2 in the cart disables plus.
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
            // A stock of -1 shows not restocked, 0 shows sold out, and 1 to 3 shows how many boxes
            // are left; above 3 the label is hidden but keeps its space.
            if (totalCount <= 3) {
                if (totalCount == -1) {
                    loseNumText.setText("未补货");
                } else if (totalCount == 0) {
                    loseNumText.setText("已售罄");
                } else if (totalCount <= 3) {
                    loseNumText.setText("库存仅剩" + totalCount + "盒");
                }
                loseNumText.setVisibility(View.VISIBLE);
            } else {
                loseNumText.setVisibility(View.INVISIBLE);
            }

            // The price is split at the decimal point so the whole part gets a bigger style; the
            // formatted text must contain a point, or the substring calls throw. Example: 12.50
            // gives 12 and .50.
            String formatPrice = CommonUtil.formatNumber(realPriceStr);
            int index = formatPrice.indexOf(".");
            String p1 = formatPrice.substring(0, index);
            String p2 = formatPrice.substring(index, formatPrice.length());
            num.setText(orderCount + "");
            SpannableStringBuilder builder = new SpannableStringBuilder()
                    .append(CommonUtil.formatString(getActivity(), "￥", R.style.PriceOrangeSmall))
                    .append(CommonUtil.formatString(getActivity(), p1, R.style.PriceOrangeBig))
                    .append(CommonUtil.formatString(getActivity(), p2, R.style.PriceOrangeSmall))
                    .append(CommonUtil.formatString(getActivity(), " /份 ", R.style.PriceBlackSmall));
            // Advance orders add an original-price label, and put the struck-through original in
            // its own view.
            if (!isToday) {
                builder.append(CommonUtil.formatString(getActivity(), "原价:", R.style.PriceGraySmall));
                SpannableStringBuilder builder11 = new SpannableStringBuilder()
                        .append(CommonUtil.formatString(getActivity(), CommonUtil.formatNumber(originPriceStr), R.style.PriceGraySmall));
                origin_price.setText(builder11);
                origin_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            this.price.setText(builder.subSequence(0, builder.length()));
        }
    }

    private void gotoSearchVm() {
        // With items in the cart, changing machine first asks the user to either empty the cart
        // and open machine search, or go to tab 3 to check out; with an empty cart it opens the
        // search at once.
        if (CartManager.getInstance().getTotalOrderCount() > 0) {
            dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "购物车内有未结算餐品", "清空购物车", "去结算", "tab03",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            CartManager.getInstance().clearAll();
                            mMainActivity.addVmSearchFragment();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            mMainActivity.tabHost.setCurrentTab(3);
                        }
                    }, true, true);
            dialog.show();
        } else {
            mMainActivity.addVmSearchFragment();
        }
    }

    /**
     * Styles the header in three parts, characters 0 to 10, 10 to 15 and the rest, with the middle
     * part styled differently; the text needs at least 15 characters or substring throws.
     */
    private void setDateText(String dateText) {
        String p1, p2, p3;
        p1 = dateText.substring(0, 10);
        p2 = dateText.substring(10, 15);
        p3 = dateText.substring(15, dateText.length());
        SpannableStringBuilder builder = new SpannableStringBuilder()
                .append(CommonUtil.formatString(getActivity(), p1, R.style.MenuDateNormal))
                .append(CommonUtil.formatString(getActivity(), p2, R.style.MenuDateCenter))
                .append(CommonUtil.formatString(getActivity(), p3, R.style.MenuDateNormal));
        date.setText(builder);
        // Only the today screen gets the left menu icon.
        if (isToday) {
            date.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_food_menu_left, 0, 0, 0);
        }
    }
}
