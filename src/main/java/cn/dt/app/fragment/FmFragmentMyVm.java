/*
 * Shows the signed-in user's vending machines in a swipeable list, where a row can be deleted by
 * swiping, marked as the regular machine, or marked as one-time, and the choice is then saved to
 * the server. reloadList posts the stored location to the server, parses the reply into listModel,
 * and MyAdapter draws the rows from that shared list. Checkbox clicks change the flags on the
 * listModel entries in place. The title menu button turns those flags into a request through
 * packageVm. A successful change refreshes the home fragment and updates MenuManager. Changing the
 * machine while the cart holds items first asks whether to clear the cart or go and check out.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.parser.MyVmParser;
import cn.dt.app.parser.MyVmParser.MyVmModel;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentMyVm extends BaseFragment implements OnClickListener {

    /**
     * Swipe-enabled list whose rows come from mMyAdapter; the swipe menu and its click handling
     * are set up in initListView.
     */
    private SwipeMenuListView vmListView;
    private ImageView titleMenuButton;
    /**
     * Shown with a message when loading fails or there are no machines, and hidden after a
     * non-empty load.
     */
    private TextView noDataText;
    /**
     * Holds the cart-warning dialog last created, by either the header button or a row checkbox,
     * so its button listeners can close it through this field.
     */
    private Dialog dialog;
    /**
     * Set to the row count after each successful, non-empty load.
     */
    private int number = 0;

    /**
     * Shared by the adapter, the request callbacks and the checkbox listeners; the isCommon and
     * isNoCommon flags on its entries are what gets sent when saving.
     */
    private List<MyVmModel> listModel = new ArrayList<>();
    private MyAdapter mMyAdapter = new MyAdapter();

    private boolean isF = true;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics library can time how long this page is
        // visible.
        MobclickAgent.onPageStart("FmFragmentMyVm"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FmFragmentMyVm");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout params on the layout's root are not applied
        // against a container.
        View view = inflater.inflate(R.layout.myvm, null);

        this.vmListView = ((SwipeMenuListView) view.findViewById(R.id.listView));
        view.findViewById(R.id.titleBackButton).setOnClickListener(this);
        // Both header buttons and the settings button route into this fragment's onClick, which
        // tells them apart by view id.
        view.findViewById(R.id.settingVmButtom).setOnClickListener(this);

        titleMenuButton = (ImageView) view.findViewById(R.id.titleMenuButton);
        titleMenuButton.setOnClickListener(this);
        TextView titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText("我的贩售机");

        noDataText = (TextView) view.findViewById(R.id.noDataText);
        return view;
    }

    @Override
    protected void setData() {
        // The adapter is attached before the request starts, so the list is ready when the
        // asynchronous load fills listModel.
        initListView();
        reloadList();
    }

    private void initListView() {
        vmListView.setAdapter(mMyAdapter);

        // Reads the cached object stored in the private file "com"; here it is only logged, and
        // read returns null when the file is missing or cannot be deserialized.
        VmModel modelVm = (VmModel) read("com");
        if (modelVm != null) {
            Log.e("TAG", "modelVm:" + modelVm.toString());
        }

        // Every row gets the same single-item menu, a 90 dp delete button with an icon, which is
        // shown when the row is swiped.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(mMainActivity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,0x25)));
                // set item width
                deleteItem.setWidth(CommonUtil.dip2px(mMainActivity, 90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        vmListView.setMenuCreator(creator);

        // The index is the position of the item in the order the creator added it, so 0 is the
        // delete button; the row is deleted at once through deleteVm.
        vmListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                MyVmModel item = listModel.get(position);
                switch (index) {
                    case 0:
                        deleteVm(item.innerCode);
                        break;

                    case 1:
                        break;
                }
                // Returning false lets the list close the open swipe menu after the click.
                return false;
            }
        });
    }

    //设置为常用
    public void setSettingS() {
        // Uses the machine cached in the "com" file; if none is cached, no request is sent.
        VmModel modelVm = (VmModel) read("com");
        if (modelVm == null) {
            return;
        }

        try {
            // Builds {"inner_codes":[{"inner_code":code,"vmtype":"1"}]}, the same shape packageVm
            // builds, but with only this one machine, marked as regular.
            JSONObject jsonObj = new JSONObject();
            JSONObject jsonO = new JSONObject();
            jsonO.put("inner_code", modelVm.innerCode);
            jsonO.put("vmtype", "1");

            JSONArray ja = new JSONArray();
            ja.put(jsonO);
            jsonObj.put("inner_codes", ja);

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
            params.put("inner_codes", jsonObj);

            // The sign input joins each parameter name to its value, "inner_codes" plus the JSON
            // text, so it must be built from the same jsonObj that is put into params.
            String[] paramsArray = { "clientandroid", "inner_codes" + jsonObj.toString() };
            params.put("sign", BaseUtil.getSignNo(paramsArray));

            client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failed request only goes to the base handler; nothing is shown to the
                    // user.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // The home fragment is looked up through the app's fragment manager and may
                    // not exist; when it does, isFirst is set before its list is reloaded so it
                    // treats the next load as a first load.
                    HomePagerFragment fragment1 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
                    if (fragment1 != null) {
                        fragment1.isFirst = true;
                        fragment1.reloadList();
                    }

                    reloadList();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the named file from the app's private files directory, the same place read loads
     * from, and only logs when the file is not there.
     */
    protected void deletCommon(String string) {
        File filesDir = getActivity().getFilesDir();

        File fileD = new File(filesDir, string);
        if (fileD.exists()) {
            fileD.getAbsoluteFile().delete();
        } else {
            Log.e("TAG", "fileD");
        }

    }
    /**
     * Deserializes one object from a private app file with Java serialization; any exception, such
     * as a missing file or a class that no longer matches, is printed and null is returned.
     */
    private Object read(String name) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = getActivity().openFileInput(name);
            ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, each in its own try, so a failing close of one
            // does not stop the other from closing.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取数据
     */
    public void reloadList() {

        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);

        // The saved longitude and latitude are sent as x and y; when nothing is saved, the fixed
        // default coordinates are used, so the request always has a location.
        String x = AppUtil.getParam("LocationLongitude", "116.471001");
        String y = AppUtil.getParam("LocationLatitude", "39.915699");

        params.put("x", x);
        params.put("y", y);

        // The sign array lists "clientandroid" followed by each name joined to its value, in the
        // same order as the posted x and y.
        String[] paramsArray = { "clientandroid", "x" + x, "y" + y };
        params.put("sign", BaseUtil.getSignNo(paramsArray));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "user/myVm", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText("售货机列表加载失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures whose body is plain text rather than JSON go through the JSON failure
                // handler, so both kinds show the same load-failed message.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                try {
                    // The HTTP call can succeed while the body's "code" reports an error: 401
                    // shows the server message and logs the user out, and any other non-200 code
                    // empties the list and shows the no-machines text.
                    if (response.getInt("code") != 200) {
                        if (response.getInt("code") == 401) {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                            AppUtil.exitLogin(mMainActivity);//退出登录
                        } else {
                            listModel.clear();
                            mMyAdapter.notifyDataSetChanged();

                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText("对不起，暂无贩售机哦~");
                        }
                    } else {
                        MyVmParser parser = new MyVmParser();
                        // The parser result replaces listModel only when it has entries; a 200
                        // reply with no machines clears the list and shows the empty message
                        // instead.
                        List<MyVmModel> tempList = (List<MyVmModel>) parser.parser(response);
                        if (tempList != null && tempList.size() > 0) {
                            listModel.clear();
                            listModel.addAll(tempList);
                            number = listModel.size();
                            mMyAdapter.notifyDataSetChanged();
                            noDataText.setVisibility(View.GONE);
                        } else {
                            listModel.clear();
                            mMyAdapter.notifyDataSetChanged();

                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText("对不起，暂无贩售机哦~");
                        }

                        //保存我的贩售机列表
                        com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                        for (int i = 0; i < tempList.size(); i++) {
                            MyVmModel vm = tempList.get(i);
                            array.add(vm.jsonObject);
                        }
                        MenuManager.getInstance().setMyVm(array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.titleBackButton:
                // Pops this fragment off the back stack right away instead of waiting for the next
                // frame.
                getFragmentManager().popBackStackImmediate();
                break;
            case R.id.settingVmButtom:
                // A machine change is held back while the cart has items: the first dialog button
                // empties the cart and opens the settings screen, and the second closes the dialog
                // and switches to tab index 3.
                if (CartManager.getInstance().getTotalOrderCount() > 0) {
                    dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "购物车内有未结算餐品", "清空购物车", "去结算", "tab03", new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            CartManager.getInstance().clearAll();
                            mMainActivity.addFmFragmentDefaultLocal("tab04", null, null);
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            mMainActivity.tabHost.setCurrentTab(3);
                        }
                    }, true, true);
                    dialog.show();
                } else {
                    mMainActivity.addFmFragmentDefaultLocal("tab04", null, null);
                }
                break;
            case R.id.titleMenuButton:
                // Saves the regular and one-time flags currently set in listModel.
                settingCommonButtonClicked();
                break;
            default:
                break;
        }
    }

    /* *************************** Function *************************** */

    private void preDeleteVm(final String innerCode) {
        this.showLoadingDialog("提示", "删除贩售机", "确定", "取消", new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteVm(innerCode);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FmFragmentMyVm.this.cancelLoadingDialog();
            }
        }, "tab04", true, true);
    }

    /**
     * 删除贩售机
     */
    private void deleteVm(final String innerCode) {
        // Posts inner_code together with a sign made from "inner_code" joined to the same value,
        // while a loading dialog covers the screen until a callback closes it.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(getActivity());
        params.put("inner_code", innerCode);

        String[] paramsArray = { "clientandroid", "inner_code" + innerCode };
        params.put("sign", BaseUtil.getSignNo(paramsArray));

        this.createLoadingDialog("提示", "加载中...", "tab04");

        client.post(BaseUtil.BASE_PATH + "user/deleteUserVm", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure handlers end here, closing the loading dialog and showing a toast;
                // listModel is left unchanged.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(mMainActivity, "删除失败", "tab04");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                /********************* 重新加载 *********************/
                cancelLoadingDialog();
                try {
                    if (response.getInt("code") != 200) {
                        // A 200 HTTP reply with another body code counts as failure, and the
                        // server's message is shown.
                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                    } else {
                        ToastUtil.showToastAllCustom(mMainActivity, "删除成功", "tab04");

                        //首页重新刷新贩售机
                        HomePagerFragment fm1 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
                        if (fm1 != null) {
                            fm1.isFirst = true;
                            fm1.reloadList();
                        }

                        //清空已保存的菜单数据
                        MenuManager.getInstance().clearAll();
                        //我的贩售机重新刷新贩售机
                        reloadList();
                        //通知刷新贩售机
                        EventBus.getDefault().post("vmRefresh");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取选中贩售机
     */
    private com.alibaba.fastjson.JSONObject getSelectVm() {

        // Returns the raw JSON of the first entry flagged isCommon, or null when none is; the
        // checkbox logic keeps at most one entry flagged.
        com.alibaba.fastjson.JSONObject jsonObject = null;
        for (int i = 0; i < listModel.size(); i++) {
            JSONObject jsonO = new JSONObject();
            MyVmModel model = listModel.get(i);
            if (model.isCommon) {//当前选中
                jsonObject = model.jsonObject;
                break;
            }
        }

        return jsonObject;
    }

    /**
     * 默认服务贩售机
     */
    private JSONObject packageVm() {
        // Builds {"inner_codes":[...]} with one entry per row: vmtype "1" for the regular machine
        // and "0" for every other row, one-time or not. For example, rows A, B and C with B
        // regular give [{A,"0"},{B,"1"},{C,"0"}]. Null is returned if a JSONException occurs.
        JSONObject jsonObj = null;
        JSONArray ja = new JSONArray();

        try {
            for (int i = 0; i < listModel.size(); i++) {
                JSONObject obj = new JSONObject();
                MyVmModel model = listModel.get(i);

                if (model.isCommon) {//当前选中，要传给后台

                    obj.put("inner_code", model.innerCode);
                    obj.put("vmtype", "1");
                    ja.put(obj);

                } else if (model.isNoCommon) {//当前有贩售机，但是没有设置为常用贩售机

                    obj.put("inner_code", model.innerCode);
                    obj.put("vmtype", "0");
                    ja.put(obj);

                } else {//普通

                    obj.put("inner_code", model.innerCode);
                    obj.put("vmtype", "0");
                    ja.put(obj);
                }
            }

            //转成对象
            jsonObj = new JSONObject();
            jsonObj.put("inner_codes", ja);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * 设置默认服务贩售机
     */
    private void settingCommonButtonClicked() {

        // With an empty list nothing is sent and a no-machines toast is shown.
        if (listModel != null && listModel.size() > 0) {

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = BaseUtil.getBaseRequestParamsNoSign(getActivity());
            // packageVm is called twice, once for the value and once for the sign; both calls read
            // the same unchanged listModel, so the signed text matches what is posted.
            params.put("inner_codes", packageVm());

            String[] paramsArray = { "clientandroid", "inner_codes" + packageVm().toString() };
            params.put("sign", BaseUtil.getSignNo(paramsArray));

            this.createLoadingDialog("提示", "加载中...", "tab04");

            client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    cancelLoadingDialog();
                    ToastUtil.showToastAllCustom(mMainActivity, "设置失败", "tab04");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    cancelLoadingDialog();
                    try {
                        if (response.getInt("code") != 200) {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                        } else {
                            ToastUtil.showToastAllCustom(mMainActivity, "保存成功", "tab04");
                            // The fragment may already be detached when the reply arrives, so the
                            // back stack is popped only when a fragment manager is still
                            // available.
                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStackImmediate();
                            }

                            Handler handler = new Handler();
                            // After 1.5 seconds the selected regular machine's JSON is saved as
                            // the current machine in MenuManager; if no row is flagged regular,
                            // the current machine is not changed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //保存常用贩售机
                                    com.alibaba.fastjson.JSONObject jsonObject = getSelectVm();
                                    if (jsonObject != null) {
                                        MenuManager.getInstance().setCurrentMachine(jsonObject);
                                    }
                                }
                            },1500);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            ToastUtil.showToastAllCustom(getActivity(), "没有贩售机", "tab04");
        }
    }

    /* *************************** Adapter *************************** */

    static class ViewHolder {

        /**
         * Holds the row's views after the first inflate so recycled rows skip findViewById; vmCode
         * is never set by getView.
         */
        private RelativeLayout baseLayout;
        public TextView vmName;
        public TextView vmAddress;
        public TextView vmCode;
        public TextView vmDistance;
        public CheckBox vmCommon;
        public CheckBox vmNoCommon;
    }



    public class MyAdapter extends BaseAdapter {

        /**
         * Row highlighted in red by getView; it stays -1, so no row is highlighted, until
         * setSelectItem is called.
         */
        private int selectItem = -1;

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
            // The position is used as the id, so ids do not stay the same for an item when
            // listModel changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A recycled row reuses the holder kept in its tag; a new row is inflated and gets its
            // holder attached.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.vm_setting_item, null);
                holder.baseLayout = (RelativeLayout) convertView.findViewById(R.id.baseLayout);

                holder.vmName = (TextView) convertView.findViewById(R.id.vmName);
                holder.vmAddress = (TextView) convertView.findViewById(R.id.vmAddress);
                holder.vmDistance = (TextView) convertView.findViewById(R.id.vmDistance);

                holder.vmCommon = (CheckBox) convertView.findViewById(R.id.vmCommon);
                holder.vmNoCommon = (CheckBox) convertView.findViewById(R.id.vmNoCommon);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            MyVmModel model = listModel.get(position);
            if (model != null) {

                // The name and inner code are joined with "#", for example "Lobby#1002".
                holder.vmName.setText(model.name + "#" + model.innerCode);
                holder.vmAddress.setText(model.address);

                // Distances over 1000 m are shown in whole km by integer division, for example
                // "2500" gives "2km". Above 1000 km, that is from 1,001,000 m up, the text is
                // blank. If parseInt fails, for example on "350.7", d stays 0, so the metre branch
                // parses the text as a double and shows "350m".
                int d = 0;
                try {
                    d = Integer.parseInt(model.distance);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (d > 1000) {
                    if (d / 1000 > 1000) {
                        holder.vmDistance.setText("");
                    } else {
                        holder.vmDistance.setText(d / 1000 + "km");
                    }
                } else {
                    // An empty distance or "0" leaves the field blank rather than showing "0m".
                    if (StringUtil.isEmpty(model.distance) || "0".equals(model.distance)) {
                        holder.vmDistance.setText("");
                    } else {
                        holder.vmDistance.setText((int) Double.parseDouble(model.distance) + "m");
                    }
                }

                // Both colours are set because recycled rows would otherwise keep the background
                // of the row they last showed.
                if (position == selectItem) {   //设置背景和选中的item一致
                    convertView.setBackgroundColor(0xffff0000);
                } else {
                    convertView.setBackgroundColor(0x00000000);
                }

                /********************* 是否是常用 *********************/
                holder.vmCommon.setChecked(model.isCommon);
                holder.vmCommon.setTag(model);
                holder.vmCommon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        // Before a new regular machine is chosen, a non-empty cart triggers the
                        // same clear-cart-or-checkout dialog as the settings button; the flags
                        // change only after the cart has been cleared.
                        if (CartManager.getInstance().getTotalOrderCount() > 0) {
                            dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "购物车内有未结算餐品", "清空购物车", "去结算", "tab03", new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                    CartManager.getInstance().clearAll();

                                    MyVmModel model = (MyVmModel) arg0.getTag();
                                    // Matching by innerCode, clicking the current regular row
                                    // clears it. Clicking any other row makes it regular, clears
                                    // its one-time flag and clears the regular flag on every other
                                    // row, so at most one row is regular.
                                    for (int i=0; i<listModel.size(); i++) {
                                        MyVmModel m = listModel.get(i);
                                        if (m.innerCode.equals(model.innerCode)) {
                                            if (m.isCommon) {
                                                listModel.get(i).isCommon = false;
                                            } else {
                                                listModel.get(i).isCommon = true;
                                                listModel.get(i).isNoCommon = false;
                                            }
                                        } else {
                                            listModel.get(i).isCommon = false;
                                        }
                                    }

                                    // Redrawing from listModel resets every checkbox to the model
                                    // flags, including the box that was just toggled by the click.
                                    mMyAdapter.notifyDataSetChanged();
                                }
                            }, new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    AppUtil.cancelLoadingBtnDialog(dialog);
                                    // Checkout clears the whole fragment back stack before
                                    // switching to tab index 3, so this screen is left behind.
                                    mMainActivity.popBackAllFragments();
                                    mMainActivity.tabHost.setCurrentTab(3);
                                }
                            }, true, true);
                            dialog.show();
                        } else {
                            // The same toggle as in the dialog path, applied at once because the
                            // cart is empty.
                            MyVmModel model = (MyVmModel) arg0.getTag();
                            for (int i=0; i<listModel.size(); i++) {
                                MyVmModel m = listModel.get(i);
                                if (m.innerCode.equals(model.innerCode)) {
                                    if (m.isCommon) {
                                        listModel.get(i).isCommon = false;
                                    } else {
                                        listModel.get(i).isCommon = true;
                                        listModel.get(i).isNoCommon = false;
                                    }
                                } else {
                                    listModel.get(i).isCommon = false;
                                }
                            }

                            mMyAdapter.notifyDataSetChanged();
                        }
                    }
                });

                /********************* 是否一次性设置 *********************/
                holder.vmNoCommon.setChecked(model.isNoCommon);
                holder.vmNoCommon.setTag(model);
                holder.vmNoCommon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // The one-time flag toggles on the clicked row only; turning it on clears
                        // that row's regular flag, and other rows keep their flags, so several
                        // rows can be one-time at once.
                        MyVmModel model = (MyVmModel) arg0.getTag();
                        for (int i=0; i<listModel.size(); i++) {
                            MyVmModel m = listModel.get(i);
                            if (m.innerCode.equals(model.innerCode)) {
                                if (m.isNoCommon) {
                                    listModel.get(i).isNoCommon = false;
                                } else {
                                    listModel.get(i).isNoCommon = true;
                                    listModel.get(i).isCommon = false;
                                }
                            }
                        }

                        // Redraws every row so the regular checkbox of the clicked row shows it
                        // was cleared.
                        mMyAdapter.notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }

        /**
         * Only stores the position; the highlight shows once the list is redrawn, for example
         * after notifyDataSetChanged.
         */
        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

    }
}
