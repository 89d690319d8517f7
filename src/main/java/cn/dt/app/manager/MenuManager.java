/*
 * Keeps, as one shared instance, the user's list of vending machines, the current machine, each
 * machine's menu dates and each date's menus grouped by type, and persists them in an ACache
 * store. loadMyVm, loadVmDate and loadMenuDataBy post signed requests. Each merges the server data
 * into the in-memory structures, calls save() to write everything on a background AsyncTask, and
 * then reports through a callback interface. Menu responses are regrouped off the main thread into
 * a type list and a per-type map, stored under the date joined with the machine's innerCode, and
 * read back through the getVmMenu methods. setCurrentMachine wipes cached dates and menus when the
 * machine changes, then notifies CartManager and EventBus subscribers. AliJsonResponse turns raw
 * response text into fastjson objects for the menu and date requests.
 */
package cn.dt.app.manager;

import android.os.AsyncTask;
import android.util.Log;

import cn.dt.app.application.SQApplication;
import cn.dt.app.model.ACache;
import cn.dt.app.parser.VmParser;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.greenrobot.eventbus.EventBus;

/**
 * Callers reach the one instance through getInstance(); the constructor is private. The fields are
 * read and written from HTTP callbacks and AsyncTasks without locking.
 */
public class MenuManager {

    /**
     * Time in milliseconds of the last SaveTask run, read back from the cache's "saveTime" string.
     * It stays 0 when the string is missing or does not parse.
     */
    private long saveTime;
    /**
     * innerCodes of the machines in myVm, used by addVm and removeVm as a fast duplicate check.
     */
    private HashSet<String> myVmSet;
    /**
     * Machine JSON objects in display order; addVm and setCurrentMachine insert at index 0, so the
     * newest entry comes first.
     */
    private JSONArray myVm;
    /**
     * Maps an innerCode to the JSONArray of date entries loaded by loadVmDate. Each entry carries
     * "menu_date" and "is_today".
     */
    private JSONObject vmDateDict;
    /**
     * Maps buildMenuKey(date, innerCode) to an object with "typeItem" (type descriptors) and
     * "item" (type name to menu array), filled by handleMenus.
     */
    private JSONObject vmMenuDict;
    /**
     * Raw JSON of the selected machine; it is never null, and an empty object stands for no
     * selection.
     */
    private JSONObject currentMachine;
    /**
     * Parsed form of currentMachine, or null when no machine is selected. findVmByCode checks it
     * first.
     */
    private VmParser.VmModel currentMachineModel;
    /**
     * Created eagerly when the class loads, so the constructor, and its cache reads, run at that
     * point.
     */
    private static MenuManager sInstance = new MenuManager();
    /**
     * Named on-disk store shared by the constructor, SaveTask, setCurrentMachine and clearAll.
     */
    private ACache cache = ACache.get(SQApplication.getInstacne(), "sanquan_menu");

    /**
     * Restores state from the cache. It runs once, from the static initialiser.
     */
    private MenuManager() {
        saveTime = 0L;
        // saveTime is stored as a string by SaveTask, so it is parsed back here; a malformed value
        // is logged and leaves saveTime at 0.
        String jo = cache.getAsString("saveTime");

        if (!StringUtil.isEmpty(jo)) {
            try {
                saveTime = Long.parseLong(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The current machine is read before the possible cache wipe below, so it survives in
        // memory even when the rest is discarded.
        currentMachine = cache.getAsJSONObject("currentMachine");
        if (currentMachine != null) {
            currentMachineModel = VmParser.setObjectForVm(currentMachine);
        } else {
            currentMachine = new JSONObject();
        }

        // Compares the age of the last save with 1000 ms. For example, a save written 5000 ms ago
        // gives 5000 > 1000, and the whole cache is cleared, so the reads below find nothing and
        // fall back to empty containers.
        if (System.currentTimeMillis() - saveTime > 1000) {
            cache.clear();
        }
        // The set was written through ACache's object serialisation, so it is cast back; a missing
        // entry yields null and a fresh set.
        myVmSet = (HashSet<String>) cache
                .getAsObject("myVmSet");
        if (myVmSet == null) {
            myVmSet = new HashSet<String>();
        }
        myVm = cache.getAsJSONArray("myVm");
        if (myVm == null) {
            myVm = new JSONArray();
        }
        vmDateDict = cache.getAsJSONObject("vmDateDict");
        if (vmDateDict == null) {
            vmDateDict = new JSONObject();
        }
        vmMenuDict = cache.getAsJSONObject("vmMenuDict");
        if (vmMenuDict == null) {
            vmMenuDict = new JSONObject();
        }
    }

    /**
     * Returns the eagerly created singleton.
     */
    public static MenuManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the live set, not a copy, so changes by the caller affect the duplicate checks in
     * addVm and removeVm.
     */
    public HashSet<String> getMyVmSet() {
        return myVmSet;
    }

    /**
     * Returns the live list; callers that modify it must keep myVmSet in step themselves.
     */
    public JSONArray getMyVm() {
        return myVm;
    }

    /**
     * Inserts a machine at the front of myVm unless its innerCode is already in myVmSet. For
     * example, adding A to [B] gives [A, B], and adding A again leaves it unchanged. The new state
     * is not saved here.
     */
    public void addVm(JSONObject vm) {
        if (vm == null) {
            return;
        }
        // Both the set check and the insertion are keyed on the parsed innerCode, not on the JSON
        // object's identity.
        VmModel model = VmParser.setObjectForVm(vm);
        String innerCode = model.innerCode;
        if (!myVmSet.contains(innerCode)) {
            myVmSet.add(innerCode);
            myVm.add(0, vm);
        }
    }

    /**
     * Removes a machine from both the set and the list; nothing changes when its innerCode is not
     * in the set.
     */
    public void removeVm(JSONObject vm) {
        if (vm == null) {
            return;
        }
        VmModel model = VmParser.setObjectForVm(vm);
        String innerCode = model.innerCode;
        // The set lookup is exact, but the list scan below compares innerCodes ignoring case, and
        // only the first match is removed.
        if (myVmSet.contains(innerCode)) {
            myVmSet.remove(innerCode);
            for (int i = 0; i < myVm.size(); i++) {
                JSONObject item = myVm.getJSONObject(i);
                VmModel m = VmParser.setObjectForVm(item);
                if (innerCode.equalsIgnoreCase(m.innerCode)) {
                    myVm.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * 从我的机器或者当前机器中查询编号为innerCode的机器信息
     */
    public JSONObject findVmByCode(String innerCode) {
        // The current machine is matched with a case-sensitive equals, while entries in myVm are
        // matched ignoring case. A code found in neither place yields null.
        VmModel m = null;
        if ((currentMachineModel != null)
                && (currentMachineModel.innerCode.equals(innerCode))) {
            return currentMachineModel.jsonObject;
        } else {
            for (int i = 0; i < myVm.size(); i++) {
                JSONObject item = myVm.getJSONObject(i);
                m = VmParser.setObjectForVm(item);
                if (innerCode.equalsIgnoreCase(m.innerCode)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached date array for a machine. It gives null when vm is null, when the machine
     * is neither current nor in myVm, or when loadVmDate has not stored dates for it.
     */
    public JSONArray getVmDate(JSONObject vm) {
        JSONArray vmDate = null;
        if (vm != null) {
            VmModel model = VmParser.setObjectForVm(vm);
            String innerCode = model.innerCode;
            // Dates are returned only for a known machine, so stale dictionary entries for
            // machines that were dropped stay hidden.
            JSONObject vmData = findVmByCode(innerCode);
            if (vmData != null) {
                vmDate = vmDateDict.getJSONArray(innerCode);

            }
        }
        return vmDate;
    }

    /**
     * Drops a machine's cached dates in memory only; the change is persisted on the next save().
     */
    public void clearVmDate(JSONObject vm) {
        if (vm != null) {
            VmModel model = VmParser.setObjectForVm(vm);
            String innerCode = model.innerCode;
            vmDateDict.remove(innerCode);
        }
    }

    /**
     * Removes the first date entry whose "menu_date" equals requestDate from a known machine's
     * array; it does nothing when the machine or its array is missing.
     */
    public void removeVmDate(JSONObject vm, String requestDate) {
        if (vm != null) {
            VmModel model = VmParser.setObjectForVm(vm);
            String innerCode = model.innerCode;
            JSONObject vmData = findVmByCode(innerCode);
            if (vmData != null) {
                JSONArray vmDate = vmDateDict.getJSONArray(innerCode);
                if (vmDate == null) {
                    return;
                }
                int size = vmDate.size();
                JSONObject d;
                for (int i = 0; i < size; i++) {
                    d = vmDate.getJSONObject(i);
                    String day = d.getString("menu_date");
                    // The match is case-sensitive and exact, so requestDate must use the same
                    // format the server returns in "menu_date".
                    if (day.equals(requestDate)) {
                        vmDate.remove(d);
                        break;
                    }
                }
                // Puts the same array object back; it was already changed in place, so this only
                // re-asserts the mapping.
                vmDateDict.put(innerCode, vmDate);
            }
        }
    }

    /**
     * Looks up the grouped menu stored by handleMenus for a machine and date. A null date means
     * today, formatted by CommonUtil.getTodayFormat().
     */
    public JSONObject getVmMenuByDateAndVm(String date, JSONObject vm) {
        JSONObject menu = null;

        if (vm != null) {

            // The date is defaulted here so the key matches the one loadMenuDataBy builds when it
            // is given today's formatted date.
            if (date == null) {
                date = CommonUtil.getTodayFormat();
            }
            VmModel model = VmParser.setObjectForVm(vm);
            String innerCode = null;
            if (model != null) {

                innerCode = model.innerCode;

                if (innerCode != null) {
                    String key;
                    try {
                        key = buildMenuKey(date, innerCode);
                    } catch (Exception e) {

                        e.printStackTrace();
                        return menu;
                    }
                    // Returns null when that date has not been loaded for this machine, or when
                    // the entry was cleared by clearByDate, clearMenu or a machine change.
                    menu = vmMenuDict.getJSONObject(key);
                }

            }

        }
        return menu;
    }

    /**
     * 根据机器型号和日期获得所有的分类菜单数据
     */
    public JSONArray getVmMenuTypeByDate(String date, JSONObject vm) {

        JSONArray arry = null;

        // Missing data at either level gives null, so callers must handle null rather than an
        // empty array.
        JSONObject result = getVmMenuByDateAndVm(date, vm);
        if (result != null) {
            arry = result.getJSONArray("typeItem");
        }
        return arry;
    }

    /**
     * 根据机器型号 日期 菜单分类名称获得所有的分类菜单数据
     */
    public JSONArray getVmMenusByDateAndType(String date, JSONObject vm,
                                             String type) {
        JSONArray arry = null;
        JSONObject result = getVmMenuByDateAndVm(date, vm);
        if (result != null) {
            // "item" maps each type name to its menus; an unknown type name gives null.
            JSONObject item = result.getJSONObject("item");
            if (item != null) {
                arry = item.getJSONArray(type);
            }
        }

        return arry;
    }

    /**
     * Joins the two strings with no separator. For example, date "d1" and innerCode "A7" give
     * "d1A7". All menu lookups, stores and clears use this one format.
     */
    private String buildMenuKey(String date, String innerCode) {
        return date.concat(innerCode);
    }

    /**
     * Starts a SaveTask each time it is called; the snapshot is taken when the task runs on its
     * background thread, not when save() is called.
     */
    public void save() {
        SaveTask saveTask = new SaveTask();
        saveTask.execute();
    }

    /**
     * Fetches the user's machines from "user/myVm" and merges them into myVm. When the user is not
     * logged in, no request is made and the callback gets (null, null) at once.
     */
    public void loadMyVm(final VmLoadCallBack vmLoadCallBack) {
        if (!AppUtil.isLogin()) {
            if (vmLoadCallBack != null) {
                vmLoadCallBack.vmLoaded(null, null);
            }
            return;
        }
        RequestParams params = BaseUtil
                .getBaseRequestParamsNoSign(SQApplication.getInstacne());
        // The sign covers only the fixed client identifier, because this request adds no
        // parameters of its own.
        String[] paramsArray = {"clientandroid"};
        params.put("sign", BaseUtil.getSignNo(paramsArray));

        AsyncHttpClient client = new AsyncHttpClient();
        Logger.e("user/myVm");
        // Uses the library's org.json handler, unlike the other requests, which go through
        // AliJsonResponse.
        client.post(BaseUtil.BASE_PATH + "user/myVm", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, org.json.JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                        if (vmLoadCallBack != null)
                            vmLoadCallBack.vmLoaded(null, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A text failure is routed to the JSON failure overload with a null body,
                        // so the callback fires once with the throwable.
                        onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          org.json.JSONObject response) {
                        // The org.json response is converted to a string and parsed again with
                        // fastjson, so the rest of the manager works with fastjson types.
                        super.onSuccess(statusCode, headers, response);
                        String str = response.toString();
                        if (!StringUtil.isEmpty(str)) {

                            JSONObject response1 = JSON.parseObject(str);
                            int code = response1.getIntValue("code");
                            // The list is merged only for code 200. The callback still receives
                            // the parsed response for any code, and callers tell success apart by
                            // reading "code".
                            if (code == 200) {
                                JSONArray array = response1
                                        .getJSONObject("data").getJSONArray(
                                                "vm");
                                // Caps the loop at 100000 entries; a list of 3 machines gives
                                // min(100000, 3) = 3 iterations.
                                int size = Math.min(100000, array.size());

                                for (int i = 0; i < size; i++) {
                                    JSONObject dict = array.getJSONObject(i);
                                    VmModel model = VmParser.setObjectForVm(dict);
                                    // addVm skips machines already present, so existing entries
                                    // keep their position while new ones go to the front.
                                    addVm(dict);
                                    // The first machine in the server list becomes current. It is
                                    // assigned directly rather than through setCurrentMachine, so
                                    // cached dates and menus are kept and no "vmChanged" event is
                                    // posted.
                                    if (i == 0) {
                                        currentMachine = dict;
                                        currentMachineModel = model;
                                        CartManager.getInstance().setMachine(dict);
                                    }
                                }

                                // Saves once after the whole list is merged rather than after each
                                // machine.
                                save();
                            }
                            if (vmLoadCallBack != null) {
                                vmLoadCallBack.vmLoaded(response1, null);
                            }
                            return;
                        }

                        // An empty response string yields (null, null), the same as the logged-out
                        // case.
                        if (vmLoadCallBack != null) {
                            vmLoadCallBack.vmLoaded(null, null);
                        }
                    }
                });
    }

    /**
     * Fetches the dates that have menus for one machine and stores them under its innerCode. The
     * callback always receives vm and a null throwable; a null response means failure.
     */
    public void loadVmDate(final JSONObject vm,
                           final VmMenuDateCallBack vmMenuDateCallBack) {
        if (vm == null) {
            if (vmMenuDateCallBack != null) {
                vmMenuDateCallBack.vmMenuDateLoaded(null, vm, null);
            }
            return;
        }
        final VmModel model = VmParser.setObjectForVm(vm);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = BaseUtil.BASE_PATH + "vm/getMenuDateFromVm";
        RequestParams params = BaseUtil
                .getBaseRequestParamsNoSign(SQApplication.getInstacne());
        // The request sends model.getID() as "inner_code", but the result is stored under
        // model.innerCode, the key that getVmDate and findVmByCode use.
        final String id = model.getID();
        final String innerCode = model.innerCode;
        params.put("inner_code", id);

        Logger.e(url);
        // The sign input pairs each parameter name with its value, for example "inner_code"
        // followed by the id. It must list the same parameters put into params.
        String[] paramsArray =

                {"clientandroid", "inner_code" + id};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        client.post(url, params, new AliJsonResponse() {

            @Override
            public void onFailure() {
                super.onFailure();
                if (vmMenuDateCallBack != null) {
                    vmMenuDateCallBack.vmMenuDateLoaded(null, vm, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String str = response.toString();
                if (!StringUtil.isEmpty(str)) {

                    // AliJsonResponse already delivers a fastjson object; the string round trip
                    // here produces a second, separate copy.
                    JSONObject jo = JSON.parseObject(str);
                    int code = jo.getIntValue("code");
                    if (code == 200) {
                        JSONObject data = jo.getJSONObject("data");
                        if (data != null) {

                            // A missing "menuDate" is treated as an empty list, so the today entry
                            // below is still added.
                            JSONArray menuDate = data.getJSONArray("menuDate");
                            if (menuDate == null) {
                                menuDate = new JSONArray();
                            }
                            String menuDay;
                            boolean hasToday = false;
                            // Scans every entry for one whose "is_today" value
                            // CommonUtil.isBoolean accepts; menuDay is read but not used for the
                            // decision.
                            for (int i = 0; i < menuDate.size(); i++) {
                                menuDay = menuDate.getJSONObject(i).getString("menu_date");
                                String b = menuDate.getJSONObject(i)
                                        .getString("is_today");
                                if (CommonUtil.isBoolean(b)) {
                                    hasToday = true;
                                }

                            }
                            // When the server lists no today entry, one is added at index 0 with
                            // is_today true and today's formatted date. A response with 2 future
                            // dates therefore stores 3 entries, today first.
                            if (!hasToday) {
                                JSONObject j = new JSONObject();
                                j.put("is_today", true);
                                j.put("menu_date", CommonUtil.getTodayFormat());
                                menuDate.add(0, j);
                            }

                            // After the insertion above the array always has at least one entry,
                            // so the dates are stored and saved whenever code is 200 and "data" is
                            // present.
                            if (menuDate != null && menuDate.size() > 0) {

                                vmDateDict.put(innerCode, menuDate);
                                save();
                            }

                        }

                    }
                    // The parsed response is passed on even when code is not 200 or "data" is
                    // missing, with nothing stored.
                    if (vmMenuDateCallBack != null) {
                        vmMenuDateCallBack.vmMenuDateLoaded(jo, vm, null);
                    }
                    return;
                }

                if (vmMenuDateCallBack != null) {
                    vmMenuDateCallBack.vmMenuDateLoaded(null, vm, null);
                }
            }

        });
    }

    /**
     * Requests the menus for one machine and date, then regroups and caches them through
     * HandleMenuTask. When vm is null no request is made and the callback is never called.
     */
    public void loadMenuDataBy(final JSONObject vm, final String date,
                               final VmMenuCallBack vmMenuCallBack) {

        if (vm != null) {
            final VmModel model = VmParser.setObjectForVm(vm);
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = BaseUtil
                    .getBaseRequestParamsNoSign(SQApplication.getInstacne());

            String[] paramsArray;
            params.put("inner_code", model.getID());
            // For today the request sends from_today=1; for any other date it sends menu_date. The
            // sign array must mirror whichever parameters were chosen.
            if (CommonUtil.isToday(date)) {

                params.put("from_today", "1");

                paramsArray = new String[]{"clientandroid",
                        "inner_code" + model.getID(), "from_today" + "1"};
            } else {
                params.put("menu_date", date);
                paramsArray = new String[]{"clientandroid",
                        "inner_code" + model.getID(), "menu_date" + date};
            }

            params.put("sign", BaseUtil.getSignNo(paramsArray));

            String url;
            // Only a logged-out request for today goes to "vm/menus_v2"; every other combination
            // uses "vm/menus".
            if (AppUtil.isLogin()) {
                url = BaseUtil.BASE_PATH + "vm/menus";
            } else {
                url = BaseUtil.BASE_PATH + "vm/menus";
                if (CommonUtil.isToday(date)) {
                    url = BaseUtil.BASE_PATH + "vm/menus_v2";
                }
            }
            Logger.e(url);
            // The key is built from the requested date before the call, so the result is cached
            // under that date whatever the server puts in the response.
            final String key = buildMenuKey(date, model.innerCode);

            client.post(url, params, new AliJsonResponse() {
                @Override
                public void onFailure() {
                    super.onFailure();
                    if (vmMenuCallBack != null) {
                        vmMenuCallBack.vmMenuLoad(null, vm, date, null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    String str = response.toString();
                    if (!StringUtil.isEmpty(str)) {

                        JSONObject jo = response;
                        int code = jo.getIntValue("code");
                        if (code == 200) {

                            // Grouping runs on an AsyncTask, and the callback fires from its
                            // onPostExecute after the menus are stored, so getVmMenu lookups made
                            // in the callback see the new data.
                            HandleMenuTask task = new HandleMenuTask();
                            task.vmMenuCallBack = vmMenuCallBack;
                            task.vm = vm;
                            task.date = date;
                            task.execute(jo, key);
                        } else {

                            // A non-200 response goes to the callback without being cached.
                            if (vmMenuCallBack != null) {
                                vmMenuCallBack.vmMenuLoad(jo, vm, date, null);
                            }

                        }
                    } else {

                        if (vmMenuCallBack != null) {
                            vmMenuCallBack.vmMenuLoad(null, vm, date, null);
                        }
                    }
                }

            });
        }

    }

    /**
     * Carries the callback, machine and date from loadMenuDataBy to the main thread.
     * doInBackground expects the response object and the cache key, in that order, as its two
     * parameters.
     */
    private class HandleMenuTask extends AsyncTask<Object, Void, JSONObject> {
        private VmMenuCallBack vmMenuCallBack;
        private JSONObject vm;
        private String date;

        @Override
        protected JSONObject doInBackground(Object... params) {
            JSONObject jsonObject = (JSONObject) params[0];
            String key = (String) params[1];
            // handleMenus catches its own exceptions, so malformed data leaves nothing stored, but
            // the response still reaches the callback.
            handleMenus(jsonObject.getJSONObject("data"), key);

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if (vmMenuCallBack != null) {
                vmMenuCallBack.vmMenuLoad(jsonObject, vm, date, null);
            }

        }
    }

    /**
     * Groups the menu items by their "MDSE_TYPE_NAME", stores the result under key and saves. A
     * null data object is ignored.
     */
    private void handleMenus(JSONObject data, String key) {

        if (data != null) {

            try {
                JSONObject result = new JSONObject();
                // Only the first inner array of "menus" is read; a missing or empty "menus" throws
                // and is swallowed below.
                JSONArray menus = data.getJSONArray("menus").getJSONArray(0);
                String type;
                JSONArray tmpTypeArray = new JSONArray();
                JSONArray menuTypeArray = new JSONArray();
                JSONObject ttypeJo;
                JSONObject menusDataJo = new JSONObject();
                JSONArray array;
                // Items are kept in server order. For example, types X, X, Y give typeItem [X, Y]
                // and item {X: [m1, m2], Y: [m3]}.
                for (int i = 0; i < menus.size(); i++) {
                    JSONObject m = menus.getJSONObject(i);
                    type = m.getString("MDSE_TYPE_NAME");
                    // Items with an empty type name are gathered under one fixed default type
                    // name.
                    if (StringUtil.isEmpty(type)) {
                        type = "分类";
                    }
                    // Each type gets one descriptor, taken from the icon and order of its first
                    // item; later items of the same type do not change it.
                    if (!tmpTypeArray.contains(type)) {
                        String typeIcon = m.getString("TYPE_ICON");
                        String typeOrder = m.getString("TYPE_ORDER");
                        ttypeJo = new JSONObject();
                        ttypeJo.put("name", type);
                        ttypeJo.put("icon", typeIcon);
                        ttypeJo.put("order", typeOrder);
                        menuTypeArray.add(ttypeJo);
                        tmpTypeArray.add(type);
                    }
                    if (menusDataJo.containsKey(type)) {
                        array = menusDataJo.getJSONArray(type);
                    } else {
                        array = new JSONArray();
                        menusDataJo.put(type, array);
                    }
                    array.add(m);
                }

                // The order of typeItem comes from first appearance, not from the "order" value,
                // which is only copied across.
                result.put("typeItem", menuTypeArray);
                result.put("item", menusDataJo);
                vmMenuDict.put(key, result);
                save();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Receives the date response, or null on failure, plus the machine it was requested for.
     */
    public interface VmMenuDateCallBack {
        void vmMenuDateLoaded(JSONObject response, JSONObject vm,
                              Throwable throwable);
    }

    /**
     * Receives the raw machine-list response, or null when the user is logged out, the response is
     * empty or the request failed.
     */
    public interface VmLoadCallBack {
        void vmLoaded(JSONObject response, Throwable throwable);
    }

    /**
     * Receives the menu response, or null on failure, with the machine and date that were
     * requested, so callers can match replies to requests.
     */
    public interface VmMenuCallBack {
        void vmMenuLoad(JSONObject response, JSONObject vm, String date,
                        Throwable throwable);
    }

    /**
     * Replaces the list reference without rebuilding myVmSet, so the duplicate checks keep using
     * the old codes until the set is updated separately.
     */
    public void setMyVm(JSONArray myVm2) {
        myVm = myVm2;

    }

    /**
     * Switches the current machine. When the new machine has the same innerCode as the current
     * one, nothing happens.
     */
    public void setCurrentMachine(JSONObject murrentMachine) {

        VmModel vm = VmParser.setObjectForVm(murrentMachine);
        // A change is also assumed when either side fails to parse or nothing is selected yet, so
        // the first selection always runs the reset.
        if (vm == null || currentMachineModel == null
                || !currentMachineModel.innerCode.equals(vm.innerCode)) {// 表示当前机器改变
            // Dates and menus belong to the old machine, so the disk cache and both dictionaries
            // are emptied before the new state is saved.
            cache.clear();
            vmDateDict.clear();
            vmMenuDict.clear();

            this.currentMachine = murrentMachine;
            currentMachineModel = VmParser.setObjectForVm(this.currentMachine);
            // The new machine is added to the front of myVm only when no entry has the same
            // innerCode (case-sensitive here).
            boolean hasTheVM = false;
            int size = myVm.size();
            for (int i = 0; i < size; i++) {
                JSONObject jo = myVm.getJSONObject(i);
                VmModel model = VmParser.setObjectForVm(jo);
                if (model.innerCode.equals(currentMachineModel.innerCode)) {
                    hasTheVM = true;
                }
            }
            if (!hasTheVM) {

                myVm.add(0, currentMachine);
            }

            // Persists the new machine and list, replacing the cache that was just cleared.
            save();

            CartManager.getInstance().setMachine(this.currentMachine);
            // Subscribers receive the plain string "vmChanged" after CartManager already knows the
            // new machine.
            EventBus.getDefault().post("vmChanged");
        }

    }

    /**
     * Text response handler that decodes the body as UTF-8, parses it with fastjson and hands the
     * result to typed onSuccess or onFailure overloads. Every failure path ends in the no-argument
     * onFailure(), which subclasses override.
     */
    private class AliJsonResponse extends TextHttpResponseHandler {
        public AliJsonResponse() {
            super("UTF-8");
        }

        /**
         * Fired when a request returns successfully and contains a json object
         * at the base of the response string. Override to handle in your own
         * code. You can also use the second arguments to retrieve all headers
         *
         * @param statusCode the status code of the response from the server
         * @param headers    the headers of the HTTP response
         * @param response   the parsed json object found in the server response (if any)
         */
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
        }

        /**
         * Fired when a request returns successfully and contains a json array
         * at the base of the response string. Override to handle in your own
         * code. You can also use the second arguments to retrieve all headers
         *
         * @param statusCode the status code of the response from the server
         * @param headers    the headers of the HTTP response
         * @param response   the parsed json array found in the server response (if
         *                   any)
         */
        public void onSuccess(int statusCode, Header[] headers,
                              JSONArray response) {
        }

        /**
         * Empty hook that every failure overload below calls; subclasses put their error handling
         * here.
         */
        public void onFailure() {

        }

        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            onFailure();
        }

        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONArray errorResponse) {
            onFailure();
        }

        /**
         * Non-JSON success bodies also arrive here, with a JSONException, so they count as
         * failures.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            onFailure();
        }

        /**
         * Left empty because the byte-level onSuccess below handles the body and dispatches to the
         * typed overloads.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              String responseString) {

        }

        /**
         * Final, so the fastjson dispatch cannot be bypassed. A 204 reply skips parsing and is
         * reported as an empty JSONObject.
         */
        @Override
        public final void onSuccess(int statusCode, Header[] headers,
                                    final byte[] responseBytes) {
            if (statusCode != HttpStatus.SC_NO_CONTENT) {
                Runnable parser = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing runs off the calling thread; the result is handed back
                            // through postRunnable before any callback runs.
                            final Object ex = parseResponse(responseBytes);
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // A body that parses to an object goes to the JSONObject
                                    // overload, which is the one MenuManager's requests override.
                                    if (ex instanceof JSONObject) {
                                        onSuccess(statusCode, headers,
                                                (JSONObject) ex);
                                    } else if (ex instanceof JSONArray) {
                                        onSuccess(statusCode, headers,
                                                (JSONArray) ex);
                                    } else if (ex instanceof String) {
                                        onFailure(
                                                statusCode,
                                                headers,
                                                (String) ex,
                                                new JSONException(
                                                        "Response cannot be parsed as JSON data"));
                                    } else {
                                        // Any other parsed type, such as a number or boolean from
                                        // fastjson, is reported as a failure that names the
                                        // runtime class.
                                        onFailure(
                                                statusCode,
                                                headers,
                                                new JSONException(
                                                        "Unexpected response type "
                                                                + ex.getClass()
                                                                .getName()),
                                                (JSONObject) null);
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            // Any exception from parsing is also posted back and reported with a
                            // null body.
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    onFailure(statusCode, headers, e,
                                            (JSONObject) null);
                                }
                            });
                        }
                    }
                };
                // In synchronous mode the parser runs on the current thread; otherwise a new
                // thread is started for each response.
                if (!getUseSynchronousMode()) {
                    new Thread(parser).start();
                } else {
                    // In synchronous mode everything should be run on one
                    // thread
                    parser.run();
                }
            } else {
                onSuccess(statusCode, headers, new JSONObject());
            }
        }

        /**
         * Final, so error bodies are parsed the same way; a null body skips parsing and goes
         * straight to the JSON failure overload.
         */
        @Override
        public final void onFailure(int statusCode, Header[] headers,
                                    final byte[] responseBytes, final Throwable throwable) {
            if (responseBytes != null) {
                Runnable parser = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A JSON error body is passed to the matching failure overload
                            // together with the original throwable.
                            final Object ex = parseResponse(responseBytes);
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    if (ex instanceof JSONObject) {
                                        onFailure(statusCode, headers,
                                                throwable, (JSONObject) ex);
                                    } else if (ex instanceof JSONArray) {
                                        onFailure(statusCode, headers,
                                                throwable, (JSONArray) ex);
                                    } else if (ex instanceof String) {
                                        onFailure(statusCode, headers,
                                                (String) ex, throwable);
                                    } else {
                                        onFailure(
                                                statusCode,
                                                headers,
                                                new JSONException(
                                                        "Unexpected response type "
                                                                + ex.getClass()
                                                                .getName()),
                                                (JSONObject) null);
                                    }
                                }
                            });
                        } catch (final JSONException ex) {
                            // Only fastjson's JSONException is caught on this path.
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    onFailure(statusCode, headers, ex,
                                            (JSONObject) null);
                                }
                            });
                        }
                    }
                };
                if (!getUseSynchronousMode()) {
                    new Thread(parser).start();
                } else {
                    // In synchronous mode everything should be run on one
                    // thread
                    parser.run();
                }
            } else {
                Log.v("JsonHttpResponseHandler",
                        "response body is null, calling onFailure(Throwable, JSONObject)");
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        }

        /**
         * Parses the body with fastjson when it starts with "{" or "[",
         * otherwise returns the trimmed text.
         *
         * @param responseBody raw response bytes
         * @return parsed object, the response text, or null
         */
        protected Object parseResponse(byte[] responseBody) {

            // Returns null only when the body is null; a body that is not JSON comes back as its
            // trimmed text.
            Object result = null;
            if (null == responseBody) {
                return null;
            }
            // The charset is the "UTF-8" given to the superclass constructor.
            String jsonString = getResponseString(responseBody, getCharset());
            if (jsonString != null) {
                jsonString = jsonString.trim();
                // Only text starting with "{" or "[" is parsed, so plain text such as an HTML
                // error page is returned as a string rather than thrown.
                if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
                    result = JSON.parse(jsonString);
                }
            }
            if (result == null) {
                result = jsonString;
            }
            return result;
        }

    }

    /**
     * May be null when no machine is selected or after clearAll.
     */
    public VmModel getCurrentMachineModel() {
        return currentMachineModel;
    }

    /**
     * Drops the cached menu for the given date on the current machine only, in memory; nothing
     * happens when no machine is selected.
     */
    public void clearByDate(String date) {
        if (currentMachineModel != null) {

            try {
                String key = buildMenuKey(date, currentMachineModel.innerCode);
                vmMenuDict.remove(key);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Serialises the model with Java serialisation into the app-private file named string. A null
     * model deletes that file instead.
     */
    protected void setSaveCommon(VmModel modelVm2, String string) {

        if (modelVm2 == null) {
            deletCommon(string);
            return;
        }

        Log.e("TAG", "保存modelVm:" + modelVm2.innerCode);

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            fos = SQApplication.getInstacne().openFileOutput(
                    string,
                    SQApplication.getInstacne().MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(modelVm2);
            Log.e("TAG", "modelVm1:" + modelVm2.innerCode);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats the stored "LoginUID" as logged in unless it is empty or "0".
     */
    public boolean isLoginWithOutActvity() {
        String u = AppUtil.getParam("LoginUID", "");
        return !(StringUtil.isEmpty(u) || "0".equals(u));

    }

    /**
     * Deletes the named file from the app's files directory when it exists; only a log entry is
     * written when it does not.
     */
    protected void deletCommon(String string) {
        File filesDir = SQApplication.getInstacne()
                .getFilesDir();
        File fileD = new File(filesDir, string);
        if (fileD.exists()) {
            fileD.getAbsoluteFile().delete();
        } else {
            Log.e("TAG", "fileD");
        }
    }

    /**
     * Empties the menu dictionary in memory without saving; the flag does not change what is
     * cleared.
     */
    public void clearMenuWithoutPost(boolean fromNet) {

        vmMenuDict.clear();
    }

    /**
     * Empties the menu dictionary in memory; the cached copy is overwritten only on the next
     * save().
     */
    public void clearMenu() {
        vmMenuDict.clear();
    }

    /**
     * Resets every structure to empty, clears the store, then saves the empty state with a new
     * timestamp.
     */
    public void clearAll() {
        myVm.clear();
        myVmSet.clear();
        vmDateDict.clear();
        vmMenuDict.clear();
        currentMachineModel = null;
        currentMachine = new JSONObject();
        cache.clear();
        // Because currentMachineModel is now null, a logged-out user's "com" file is deleted
        // during this save.
        save();

    }

    /**
     * Writes the manager's full state to the cache on a background thread, so disk access stays
     * off the main thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // myVmSet is written as a serialised object, which is why the constructor reads it
            // back with getAsObject and a cast.
            cache.put("myVmSet", myVmSet);
            cache.put("myVm", myVm);
            cache.put("vmDateDict", vmDateDict);
            cache.put("vmMenuDict", vmMenuDict);
            cache.put("currentMachine", currentMachine);
            // The timestamp is stored as a string and compared with the 1000 ms limit when the
            // manager is next constructed.
            cache.put("saveTime", "" + System.currentTimeMillis());

            // Only when the user is not logged in is the current machine also kept in the private
            // "com" file, or that file deleted when no machine is selected.
            if (!isLoginWithOutActvity()) {
                setSaveCommon(currentMachineModel, "com");
            }

            return null;
        }

    }

}
