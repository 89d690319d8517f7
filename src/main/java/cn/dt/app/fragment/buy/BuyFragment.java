/*
 * Shows the vending-machine menu categories for the buy tab and hands a tapped category to the
 * food list page. Loading goes through a chain of steps: requestVm picks a machine,
 * loadMyMachineListRequest resolves it, getMenuDateForVm picks the menu date, and
 * getFoodMenusRequest fills FoodTypeAdapter. Each async callback in that chain either calls the
 * next step or calls itself again once MenuManager's cache is filled. The steps share requestDate,
 * currentMachineCode, menuDateArray, isToday and lastRequestTime. lastRequestTime is a one-second
 * debounce for setData and EventBus events. Pull-to-refresh and EventBus messages restart the
 * chain.
 */
package cn.dt.app.fragment.buy;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.FmFragmentDefaultLocal;
import cn.dt.app.fragment.FmFragmentVmSetting;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

/**
 * Holds the pull-to-refresh list of menu types, with a header image, plus an empty view shown in
 * place of the list when there are no types. Today mode and pre-order mode share all the loading
 * code and differ only through getIsToday.
 */
public class BuyFragment extends BaseFragment {
    /**
     * The one dialog reference shared by the button dialogs in gotoSearchVm and in the code-400
     * branch, so their click handlers can close whichever one is showing.
     */
    private Dialog dialog;

    private PtrClassicFrameLayout pullLayout;
    private ListView myListView;
    private FoodTypeAdapter mAdapter;
    /**
     * Set by requestVm just before each load. setData and onEvent ignore calls less than 1000 ms
     * later: with a load at t=5000, an event at t=5600 gives 600 < 1000 and is dropped.
     */
    private long lastRequestTime;
    private TextView errorMessage;
    private View header;
    View empty;
    /**
     * Copied from getIsToday in setData and read throughout the loading chain, so it is false
     * until setData runs once.
     */
    protected boolean isToday;
    protected BuyPagerFragment pagerFragment;
    /**
     * Kept so showLoadingOrToast can compare the pager's index with the host's current tab.
     */
    public void setPagerFragment(BuyPagerFragment pagerFragment) {
        this.pagerFragment = pagerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_buy_layout, null);

        myListView = (ListView) view.findViewById(R.id.listView);
        pullLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pullLayout);
        pullLayout.setPullToRefresh(true);

        // Converts 50 dp to pixels for this device, so the refresh header keeps the same physical
        // height while loading.
        int offsetToKeepHeaderWhileLoading=CommonUtil.dip2px(getActivity(), 50);
            pullLayout.setOffsetToKeepHeaderWhileLoading(offsetToKeepHeaderWhileLoading);
        mAdapter = new FoodTypeAdapter();

        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        header = inflater.inflate(R.layout.buy_header, null);
        // Today mode gets its own header artwork here. setData sets the image again on each call,
        // picking the artwork for either mode.
        if (getIsToday()) {
            ((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.bg_header_todaybuy);
        }
        // Because of this header, ListView wraps mAdapter, so the click positions given to
        // getItemAtPosition are offset past the header row.
        myListView.addHeaderView(header);
        view.findViewById(R.id.titleBackButton).setVisibility(View.INVISIBLE);

        /**
         * 设置下拉刷新监听器事件
         */
        pullLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when the list is scrolled to its top, so a pull in
                // mid-list scrolls instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 下拉刷新进行的操作
                if (!StringUtil.isEmpty(requestDate)) {
                    // Drops MenuManager's entries for the current menu date first, so the reload
                    // fetches them again and does not reuse the cached menu types.
                    MenuManager.getInstance().clearByDate(requestDate);
                }
                // Goes straight to requestVm, so a pull-to-refresh is not subject to setData's
                // one-second debounce and does not open the loading dialog.
                requestVm();
            }
        });
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Logger.e("goto Food  " + requestDate);
                    Logger.json(menuDateArray.toJSONString());
                    // Uses the type's name as the key to select that category's dishes for
                    // requestDate on the current machine. Any exception here, such as a click on
                    // the header row, is caught below and the click is ignored.
                    String type = ((JSONObject) parent.getItemAtPosition(position)).getString("name");
                    JSONObject machine = MenuManager.getInstance().findVmByCode(currentMachineCode);
                    JSONArray jsonArray = MenuManager.getInstance().getVmMenusByDateAndType(requestDate, machine, type);

                    // Passes the type, mode, date list, machine code and machine name to the food
                    // list page, then fills it and slides the pager to page 1 with animation.
                    BuyPagerFragment buyPagerFragment = (BuyPagerFragment) getParentFragment();
                    FoodListFragment foodListFragment = buyPagerFragment.getFoodListFragment();
                    foodListFragment.setCurrentType(type);
                    foodListFragment.setIsToday(isToday);

                    foodListFragment.setDateArray(menuDateArray);
                    foodListFragment.setMachineCode(currentMachineCode);
                    foodListFragment.setMachineName(curMachineModel.nodeName);
                    foodListFragment.setFoodList(jsonArray);
                    foodListFragment.setData();
                    buyPagerFragment.getViewPager().setCurrentItem(1, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.titleText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                gotoSearchVm();
            }
        });

        empty = view.findViewById(R.id.empty);
        // Starts in the empty state: no title change, because getView is still null here, the
        // empty view shown and the list hidden until types arrive.
        setNothing();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus eventBus = EventBus.getDefault();
        // Registers for the String events handled by onEvent. The view must exist by now, since
        // those handlers touch the list and header.
        eventBus.register(this);
    }

    @Subscribe
    public void onEvent(String message) {
        // Uses the same one-second debounce as setData, so an event that comes right after a load
        // started is dropped.
        long now = System.currentTimeMillis();
        if (now - lastRequestTime < 1000) {
            return;
        }
        BuyPagerFragment buyPagerFragment = (BuyPagerFragment) getParentFragment();
        FoodListFragment foodListFragment = buyPagerFragment.getFoodListFragment();
        // On a machine change or refresh, the type list is emptied first (which shows the empty
        // view), then setData reloads. The food list's date is reset to an empty string, which is
        // passed on to the food list page.
        if (message.equals("vmChanged")) {
            mAdapter.setFoodTypeArray(null);
            setData();
            
            if (foodListFragment != null) {
                foodListFragment.setCurrentDate("");
            }
        } else if (message.equals("vmRefresh")) {
            mAdapter.setFoodTypeArray(null);
            setData();
            if (foodListFragment != null) {
                foodListFragment.setCurrentDate("");
            }
        } else if (message.equals("refreshMenu")) {
            // Calls requestVm directly. The adapter keeps its current types while the reload runs
            // and no loading dialog is opened.
            requestVm();
            if (foodListFragment != null) {
                foodListFragment.setCurrentDate("");
            }
        }
    }

    /**
     * 是否是当日菜单
     */
    protected boolean getIsToday() {
        // Always today mode here. Subclasses can override this protected method to give the
        // pre-order mode that the rest of the class supports.
        return true;
    }

    @Override
    protected void setData() {
        // Re-reads the mode every time, so the header image and isToday follow getIsToday even
        // when this fragment is reused.
        isToday = getIsToday();
        try {
            if (getIsToday()) {
                ((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.bg_header_todaybuy);
            } else {
                ((ImageView) header.findViewById(R.id.image)).setImageResource(R.drawable.bg_header_prebuy);
            }
        } catch (Exception e) {
        }
        if (myListView != null) {

            // Attaches the adapter only once, so setData can be called again and again without
            // resetting scroll position.
            if (myListView.getAdapter() != mAdapter) {
                myListView.setAdapter(mAdapter);
            }
            long now = System.currentTimeMillis();
            // The debounce is checked after the adapter is attached, so a dropped call still
            // leaves the list usable.
            if (now - lastRequestTime < 1000) {
                return;
            }
            // The blocking loading dialog appears only for a first load with no types yet, and
            // only when this page is the one the user is looking on.
            if (mAdapter.getCount() == 0 && showLoadingOrToast()) {
                createLoadingDialog("提示", "努力加载中...", "");
            }

            requestVm();
        }
    }

    /**
     * 获取IOT机器
     */
    private void requestVm() {
        errorMessage.setText("努力加载中...");
        lastRequestTime = System.currentTimeMillis();
        // A logged-in user, or a guest who already has a current machine, goes the same way. Only
        // a guest with no machine falls back to searching for nearby machines.
        if (AppUtil.isLogin()) {//用户登录状态
            loadMyMachineListRequest();
        } else { //用户未登陆
            if (MenuManager.getInstance().getCurrentMachineModel()!=null) {
                loadMyMachineListRequest();
            }else {
                getNearbyMachinesRequest();
            }
        }
    }

    /**
     * 获取附近机器
     */
    private void getNearbyMachinesRequest() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Sends the stored GPS longitude and latitude as x and y, with fixed default coordinates
        // when none are stored.
        RequestParams params = BaseUtil.getBaseRequestVmParams(getActivity());

        String x = AppUtil.getParam("LocationLongitudeGPS", "116.471001");
        String y = AppUtil.getParam("LocationLatitudeGPS", "39.915699");
        params.put("x", x);
        params.put("y", y);
        // The signature is built from the client tag and each parameter name joined to its value.
        // It must cover the same values sent in params, or the server check will not match.
        String sign = BaseUtil.getSignNo(new String[]{"clientandroid", "x" + x, "y" + y});
        params.put("sign", sign);

        client.post(BaseUtil.BASE_PATH + "vm/nearby", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                BuyPagerFragment buyPagerFragment = (BuyPagerFragment) getParentFragment();
                // The failure toast shows only when the buy tab is the current tab. The dialog and
                // refresh spinner are always closed.
                if (mMainActivity.tabHost.getCurrentTab() == buyPagerFragment.index) {
                    ToastUtil.showToastAllCustom(getActivity(), "获取附近贩售机失败", "");
                }
                cancelLoadingDialog();
                pullLayout.refreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends failures with a plain text body to the JSON failure handler, passing a
                // null body, so both kinds of failure are handled alike.
                onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                cancelLoadingDialog();
                try {
                    // A 401 shows the server message tied to tab04 and logs the user out. Other
                    // non-200 codes toast only when the page is visible. Both stop the spinner.
                    if (response.getInt("code") != 200) {
                        if (response.getInt("code") == 401) {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                            pullLayout.refreshComplete();
                            AppUtil.exitLogin(mMainActivity);
                        } else {
                            if (showLoadingOrToast()) {
                                ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "");
                            }
                            pullLayout.refreshComplete();
                        }
                    } else {
                        VmParser parser = new VmParser();
                        List<VmParser.VmModel> vmModellist = (List) parser.parser(response);
                        if (vmModellist != null && vmModellist.size() > 0) {
                            // Only the first machine in the server's list is used. Making it the
                            // current machine is what lets the next load resolve it through
                            // MenuManager.
                            VmParser.VmModel vm = vmModellist.get(0);
                            lastRequestTime = 0; // 让随后的"vmChanged"加载菜单, 不被防抖跳过
                            MenuManager.getInstance().setCurrentMachine(vm.jsonObject);
                        } else {
                            ToastUtil.showToastAllCustom(getActivity(), "附近没有贩售机", "");
                            pullLayout.refreshComplete();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The resolved current machine, read later by onItemClick for the machine name it gives the
     * food list page.
     */
    protected VmParser.VmModel curMachineModel;

    private void loadMyMachineListRequest() {
        Logger.d("loadMyMachineListRequest  "+this);
        // When a current machine is known, its name goes into the title and loading goes on to the
        // menu dates at once. The user's machine list is fetched in the background only if
        // MenuManager holds none, with no callback.
        if (MenuManager.getInstance().getCurrentMachineModel() != null) {
            curMachineModel = MenuManager.getInstance().getCurrentMachineModel();
            TextView titleText = (TextView) getView().findViewById(R.id.titleText);
            titleText.setText(curMachineModel.nodeName);
            getMenuDateForVm(curMachineModel.innerCode);
           if (MenuManager.getInstance().getMyVm().size()==0){
               MenuManager.getInstance().loadMyVm(null);
           }
        } else {
            // No current machine yet: the user's machines are loaded first. On success this method
            // calls itself again to re-read the current machine from MenuManager.
            MenuManager.getInstance().loadMyVm(new MenuManager.VmLoadCallBack() {
                @Override
                public void vmLoaded(JSONObject result, Throwable throwable) {
                    if (result != null && result.getInteger("code") == 200) {
                        loadMyMachineListRequest();
                    }else {
                        cancelLoadingDialog();
                        pullLayout.refreshComplete();
                        // Shows the server message. If reading it throws, for example on a null
                        // result, the catch shows a fixed fallback text instead.
                        try {
                            errorMessage.setText(result.getString("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage.setText(" 该贩售机暂未配餐");
                        }
                        if (result != null && showLoadingOrToast()) {
                            // Code 400 opens a two-button dialog: one button starts the machine
                            // search, the other opens the machine page. Any other code shows the
                            // server message as a toast.
                            if (result.getIntValue("code") == 400) {

                                dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "请先设置贩售机", "现在设置", "立刻申请", "tab02", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {

                                        AppUtil.cancelLoadingBtnDialog(dialog);
                                        gotoSearchVm();
                                    }
                                }, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {

                                        AppUtil.cancelLoadingBtnDialog(dialog);
                                        // Pops this back stack, opens the machine page, then
                                        // removes the two settings fragments from the app fragment
                                        // stack so they are not left under it.
                                        getFragmentManager().popBackStackImmediate();
                                        mMainActivity.addFmFragmentMachine();
                                        AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentDefaultLocal.class);
                                        AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentVmSetting.class);

                                    }
                                }, true, true);
                                dialog.show();
                            } else {
                                ToastUtil.showToastAllCustom(getActivity(), result.getString("message"), "");
                            }

                        }

                    }
                }
            });
        }
    }

    /**
     * The list of menu dates that goes with the current machine, copied from MenuManager's cache
     * and given to the food list page.
     */
    protected JSONArray menuDateArray;
    /**
     * The date whose menus are shown. The next load keeps it, and pull-to-refresh uses it to clear
     * the cache.
     */
    protected String requestDate;
    /**
     * The machine that the newest load is for. Menu responses for any other machine are thrown
     * away.
     */
    protected String currentMachineCode;

    private void getMenuDateForVm(final String innerCode) {
        currentMachineCode = innerCode;
        JSONObject machine = MenuManager.getInstance().findVmByCode(innerCode);
        JSONArray date = MenuManager.getInstance().getVmDate(machine);
        Logger.d("getMenuDateForVm   "+this);
        // Today mode does not use the cached dates. It builds a one-entry list marked as today,
        // with the date from CommonUtil.getTodayFormat, so no date request is ever needed.
        if (isToday) {
            date = new JSONArray();
            JSONObject j = new JSONObject();

            j.put("is_today", "yes");
            j.put("menu_date", CommonUtil.getTodayFormat());
            date.add(j);
        }
        if (date != null) {
            Logger.json(date.toJSONString());
        }
        if (date != null) {

            // Copies the entries into a new array so later cache changes do not alter the list
            // handed to the food list page.
            menuDateArray = new JSONArray();
            menuDateArray.addAll(date);
            if (isToday) {
                for (int i = 0; i < date.size(); i++) {
                    JSONObject d = date.getJSONObject(i);
                    if (d.getString("is_today").equalsIgnoreCase("yes")) {

                        requestDate = d.getString("menu_date");
                        break;
                    }
                }
                // Fallback when no entry is marked today. Because the check is for an empty value,
                // a requestDate left over from an earlier load would be kept.
                if (StringUtil.isEmpty(requestDate)) {
                    requestDate = CommonUtil.getTodayFormat();
                }

            } else {
                // Pre-order needs at least two entries, the first one presumably being today. With
                // fewer, the load ends with a message shown only when the page is visible.
                if (date.size() < 2) {
                    cancelLoadingDialog();
                    pullLayout.refreshComplete();
                    if (showLoadingOrToast()) {
                        ToastUtil.showToastAllCustom(mMainActivity, "抢鲜订没有菜单", "");
                        try {
                            errorMessage.setText("抢鲜订没有菜单");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } else {
                    for (int i = 0; i < date.size(); i++) {
                        JSONObject d = date.getJSONObject(i);
                        if (d.getString("is_today").equalsIgnoreCase("no")) {
                            requestDate = d.getString("menu_date");
                            if (d.equals(CommonUtil.getTodayFormat())) {
                                continue;
                            }
                            break;
                        }
                    }

                    try {
                        // Takes the second entry's date. With dates [D0 yes, D1 no, D2 no], this
                        // gives D1. If the entry can't be read, the cached dates are cleared and
                        // this method runs again, which then reaches the load branch below.
                        requestDate = date.getJSONObject(1).getString("menu_date");
                    } catch (Exception e) {
                        e.printStackTrace();
                        MenuManager.getInstance().clearVmDate(machine);
                        getMenuDateForVm(innerCode);
                        return;
                    }
                }


            }

            getFoodMenusRequest(innerCode, requestDate);
        } else {
            // No dates are cached for this machine yet, so they are fetched. On code 200 this
            // method runs again and then finds them in the cache.
            MenuManager.getInstance().loadVmDate(machine, new MenuManager.VmMenuDateCallBack() {
                @Override
                public void vmMenuDateLoaded(JSONObject result, JSONObject vm, Throwable throwable) {
                    if (result != null && result.getInteger("code") == 200) {
                        getMenuDateForVm(innerCode);
                    } else {
                        cancelLoadingDialog();
                        pullLayout.refreshComplete();
                        try {
                            errorMessage.setText(result.getString("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage.setText(" 该贩售机暂未配餐");
                        }
                        if (result != null && showLoadingOrToast()) {
                        }
                    }

                }
            });


        }


    }

    private void getFoodMenusRequest(final String machineCode, final String date) {
        Logger.d("getFoodMenusRequest   "+this+"   "+date);
        // Builds a model from the cached machine only to compare its code. If the user has moved
        // to another machine since this chain started, the load stops here.
        final JSONObject machine = MenuManager.getInstance().findVmByCode(machineCode);
        VmParser.VmModel vmModel = VmParser.setObjectForVm(machine);
        if (!vmModel.innerCode.equals(currentMachineCode)) {
            cancelLoadingDialog();
            pullLayout.refreshComplete();
            return;
        }
        // Cached menu types for this date and machine go straight into the adapter and end the
        // load. This is also how the second pass ends once loadMenuDataBy succeeds.
        JSONArray array = MenuManager.getInstance().getVmMenuTypeByDate(date, machine);
        if (array != null) {
            mAdapter.setFoodTypeArray(array);
            cancelLoadingDialog();
            pullLayout.refreshComplete();
            return;
        }

        // Fetches the menus for this machine and date. The callback gets back the machine and date
        // it was asked for.
        MenuManager.getInstance().loadMenuDataBy(machine, date, new MenuManager.VmMenuCallBack() {

            @Override
            public void vmMenuLoad(JSONObject result, JSONObject vm, String date, Throwable throwable) {

                VmParser.VmModel vmModel = VmParser.setObjectForVm(vm);
                // Checks the machine again, because currentMachineCode may have changed while the
                // request was out.
                if (!vmModel.innerCode.equals(currentMachineCode)) {
                    cancelLoadingDialog();
                    pullLayout.refreshComplete();
                    return;
                }
                // A successful response with at least one menu sends the flow back into this
                // method, which now finds the types in the cache.
                if (result != null && result.getInteger("code") == 200 && result.getJSONObject("data") != null && result.getJSONObject("data").getJSONArray("menus") != null && result.getJSONObject("data").getJSONArray("menus").size() > 0) {
                    getFoodMenusRequest(machineCode, date);
                } else {
                    // In today mode an empty or failed response ends the load with the server
                    // message, or the fallback text if there is none.
                    if (isToday) {
                        try {
                            if (result.getString("message") == null) {
                                result.put("message","该贩售机暂未配餐");
                            }
                            errorMessage.setText(result.getString("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage.setText("该贩售机暂未配餐");
                        }
                        if (result != null && showLoadingOrToast()) {
                        }
                        cancelLoadingDialog();
                        pullLayout.refreshComplete();
                    } else {

                        try {
                            // Pre-order mode skips a date that has no menus: it removes that date
                            // from the cache, moves requestDate to the next pre-order date, and
                            // rebuilds menuDateArray so the food list page does not offer the
                            // removed date.
                            MenuManager.getInstance().removeVmDate(machine, requestDate);
                            requestNextDateFood(machineCode);
                            JSONArray dateArray = MenuManager.getInstance().getVmDate(machine);
                            menuDateArray = new JSONArray();

                            if (dateArray != null) {
                                menuDateArray.addAll(dateArray);
                            }
                            // An empty requestDate means no pre-order date is left, so the load
                            // ends with a message. Otherwise the next date is loaded. With [D0
                            // yes, D1 no, D2 no] and D1 empty, D1 is removed and D2 is tried.
                            if (StringUtil.isEmpty(requestDate)) {

                                try {
                                    if (result.getString("message") == null) {
                                        result.put("message","该贩售机暂未配餐");
                                    }
                                    errorMessage.setText(result.getString("message"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorMessage.setText("该贩售机暂未配餐");
                                }
                                if (result != null && showLoadingOrToast()) {
                                }
                                cancelLoadingDialog();
                                pullLayout.refreshComplete();
                            } else {
                                getFoodMenusRequest(machineCode, requestDate);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in the date-skipping steps ends the load here with the
                            // server message or the fallback text, and stops the dialog and
                            // spinner.
                            try {
                                if (result.getString("message") == null) {
                                    result.put("message","该贩售机暂未配餐");
                                }
                                errorMessage.setText(result.getString("message"));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                errorMessage.setText("该贩售机暂未配餐");
                            }

                            cancelLoadingDialog();
                            pullLayout.refreshComplete();


                        }

                    }
                }


            }
        });


    }

    public void requestNextDateFood(String innercode) {
        // Keeps the previous date, then clears requestDate, so it stays null when no other
        // pre-order date exists.
        String lastReqeustDate = new String(requestDate);
        requestDate = null;
        JSONObject machine = MenuManager.getInstance().findVmByCode(innercode);
        JSONArray jsonArray = MenuManager.getInstance().getVmDate(machine);
        // Picks the first entry not marked today whose date differs from the previous one. Entries
        // marked today are never picked.
        for (int i = 0, size = jsonArray.size(); i < size; i++) {
            JSONObject d = jsonArray.getJSONObject(i);
            if (d.getString("is_today").equalsIgnoreCase("no")) {
                String day = d.getString("menu_date");
                if (day.equals(lastReqeustDate)) {
                    continue;
                }
                requestDate = day;
                return;
            }
        }


    }

    /**
     * 本页面是否显示加载框或者toast
     */
    private boolean showLoadingOrToast() {
        // True only when three checks all pass: the buy tab is the current tab, the activity's
        // current size is 5, and the pager is the activity's current fragment for it. Toasts and
        // dialogs are shown only then.
        return (mMainActivity.tabHost.getCurrentTab() == pagerFragment.getIndex() && mMainActivity.getCurrentSize() == 5 && mMainActivity.getCurrentFragment(pagerFragment) == pagerFragment);
    }

    private void setNothing() {
        // The title is cleared only once the view exists, so the call from onCreateView leaves it
        // alone.
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.titleText)).setText("");
        }
        empty.setVisibility(View.VISIBLE);
        myListView.setVisibility(View.GONE);
    }

    private void hasContent() {
        empty.setVisibility(View.GONE);
        myListView.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter over the menu-type array. Each element is a JSONObject with at least a name and an
     * icon URL.
     */
    private class FoodTypeAdapter extends BaseAdapter {
        private JSONArray foodTypeArray;

        public void setFoodTypeArray(JSONArray foodTypeArray) {
            this.foodTypeArray = foodTypeArray;
            notifyDataSetChanged();
            // Shows the empty view when the array is null or empty, and the list otherwise, so the
            // two are never shown together.
            if (this.getCount() == 0) {
                setNothing();
            } else {
                hasContent();
            }
        }

        @Override
        public int getCount() {
            // A null array counts as zero rows, so setFoodTypeArray(null) gives an empty list and
            // not a crash.
            return foodTypeArray == null ? 0 : foodTypeArray.size();
        }

        @Override
        public Object getItem(int position) {
            return foodTypeArray.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new cell only when there is no view to reuse and stores its holder in
                // the tag. Reused views keep their holder.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_food_type, null);
                FoodCellHolder holder = new FoodCellHolder(convertView);
                convertView.setTag(holder);
            }
            FoodCellHolder holder = (FoodCellHolder) convertView.getTag();
            JSONObject jsonObject = (JSONObject) getItem(position);

            holder.setData(jsonObject, position);

            return convertView;
        }
    }

    private class FoodCellHolder {
        SimpleDraweeView image;
        TextView text;

        public FoodCellHolder(View view) {
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            text = (TextView) view.findViewById(R.id.text);
        }

        public void setData(JSONObject data, int position) {
            try {
                // A missing icon becomes an empty URI, so the image view is given an empty URI.
                // Any exception while binding is logged and the cell keeps its old content.
                String url = data.getString("icon");
                if (StringUtil.isEmpty(url)) {
                    url = "";
                }
                text.setText(data.getString("name"));
                image.setImageURI(Uri.parse(url));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void gotoSearchVm() {
        // With items in the cart, a dialog offers a choice before the machine search opens.
        // Without items, the search opens at once.
        if (CartManager.getInstance().getTotalOrderCount() > 0) {
            dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "购物车内有未结算餐品", "清空购物车", "去结算", "tab03", new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    AppUtil.cancelLoadingBtnDialog(dialog);
                    CartManager.getInstance().clearAll();
                    // Empties the cart first, so no items are left over when the user moves to a
                    // new machine.
                    mMainActivity.addVmSearchFragment();
                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    AppUtil.cancelLoadingBtnDialog(dialog);
                    // Switches to the tab at index 3 to check out, and does not start the machine
                    // search.
                    mMainActivity.tabHost.setCurrentTab(3);
                }
            }, true, true);
            dialog.show();
        } else {
            mMainActivity.addVmSearchFragment();
        }
    }
}
