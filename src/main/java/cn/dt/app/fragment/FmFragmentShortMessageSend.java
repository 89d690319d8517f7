/*
 * Sends a not-taken meal order as a gift in an SMS text. The caller stores the order model and the
 * originating page through the two-argument setData. The view shows the meal names, the pickup
 * code, the address and the pickup window, and the user types or picks a recipient phone number
 * and adds a note. The share button validates the number, builds one message string from the note
 * and the order fields, signs it with the other parameters and posts it to user/gift. On code 200
 * the not-taken lists, the CurrNotTakeMealActivity list and the order screens are refreshed and
 * the fragment closes; on code 401 the user is logged out.
 */
package cn.dt.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.CurrNotTakeMealActivity;
import cn.dt.app.R;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentShortMessageSend extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    private EditText shareContent;
    private EditText sharePhone;
    private TextView mealName;
    private TextView mealNickName;
    private TextView mealFoodCode;
    private TextView mealAddress;
    private TextView mealGetDate;

    private TextView shareBut;


    /**
     * Order being gifted; sendRequest reads mdse_names, order_ids and the pickup fields from it,
     * so it must be stored before sharing.
     */
    private NoTakeMealParser.NoTakeMealModel model;
    private LinearLayout titleLayout;

    private TextView titleText;
    private CheckBox sendName;


    /**
     * Tag passed to dialogs and toasts; it is "tab04" unless setData supplies another one. The 401
     * toast ignores it and always uses "tab04".
     */
    private String fromPage = "tab04";


    public FmFragmentShortMessageSend() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FmFragmentShortMessageSend"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FmFragmentShortMessageSend");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shortmessage_send, null);
        shareContent = (EditText) view.findViewById(R.id.shareContent);
        sharePhone = (EditText) view.findViewById(R.id.sharePhone);

        mealName = (TextView) view.findViewById(R.id.mealName);
        mealNickName = (TextView) view.findViewById(R.id.mealNickName);
        mealFoodCode = (TextView) view.findViewById(R.id.mealFoodCode);
        mealAddress = (TextView) view.findViewById(R.id.mealAddress);
        mealGetDate = (TextView) view.findViewById(R.id.mealGetDate);
        sendName = (CheckBox) view.findViewById(R.id.sendName);

        titleLayout = (LinearLayout) view.findViewById(R.id.title);
        view.findViewById(R.id.titleBackButton).setOnClickListener(this);
        shareBut = (TextView) view.findViewById(R.id.shareBut);
        shareBut.setOnClickListener(this);
        view.findViewById(R.id.getContact).setOnClickListener(this);


        titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText("订单赠送");
        // Touching the scroll view hides the keyboard through onTouch.
        view.findViewById(R.id.scrollView).setOnTouchListener(this);

        return view;
    }

    @Override
    protected void setData() {
        if (model != null) {
            // Turns the comma-separated names into one line each: "A,B,C" becomes "A<br/>B<br/>C",
            // which Html.fromHtml renders. The last name gets no trailing break, and an empty
            // mdse_names yields a single empty entry.
            String[] arrString = model.mdse_names.split(",");
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < arrString.length; i++) {
                if (i == arrString.length - 1) {
                    name.append(arrString[i]);

                } else {
                    name.append(arrString[i] + "<br/>");
                }
            }

            mealName.setText(Html.fromHtml(name.toString()));
            mealAddress.setText(model.node_address + "");
            // Shows mergedCode when it is non-empty, otherwise food_code; sendRequest applies the
            // same rule inside the message.
            mealFoodCode.setText("取餐码：" + (StringUtil.isEmpty(model.mergedCode) ? model.food_code + "" : model.mergedCode));
            // The pickup window is the fixed text 11:30-22:30 appended to the date; the gift
            // message repeats it.
            mealGetDate.setText("取餐时间：" + model.food_date + "：11:30-22:30");
        }
    }

    public void setData(NoTakeMealParser.NoTakeMealModel model, String fromPage) {
        this.model = model;
        this.fromPage = fromPage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBackButton:
                this.getFragmentManager().popBackStackImmediate();
                // Hides any soft keyboard still open from the two text fields after leaving the
                // page.
                CommonUtil.setHideInputMethod(getActivity());
                break;
            case R.id.getContact:
                Intent contactIntent = new Intent();
                contactIntent.setAction("android.intent.action.PICK");
                contactIntent.setData(ContactsContract.Contacts.CONTENT_URI);
                // Request code 999 is what onActivityResult matches in order to read the picked
                // contact.
                startActivityForResult(contactIntent, 999);
                break;
            case R.id.shareBut:

                sendRequest();
                break;

            default:
                break;
        }
    }

    private void sendRequest() {

        String phoneNum = sharePhone.getText().toString();
        // Only emptiness and an exact length of 11 characters are checked: a 10-character entry is
        // rejected, while any 11 characters pass.
        if (StringUtil.isEmpty(phoneNum)) {
            ToastUtil.showToastAllCustom(getActivity(), "对方手机号不能为空。", fromPage);
            return;
        }
        if (phoneNum.length() != 11) {
            ToastUtil.showToastAllCustom(getActivity(), "对方手机号格式不正确。", fromPage);
            return;
        }

        // The loading dialog opens only after validation passes, and every response callback
        // cancels it.
        createLoadingDialog("提示", "努力提交中...", fromPage);

        RequestParams rp = BaseUtil.getBaseRequestParamsNoSign(getActivity());
        rp.put("Mobileno", phoneNum);
        String message = shareContent.getText().toString() + "; 餐品名称：" + model.mdse_names
                + "; 取餐码："
                + (StringUtil.isEmpty(model.mergedCode) ? model.food_code + "" : model.mergedCode) + "; 售货机："
                + model.node_name + "#" + model.inner_code + "; 取餐地址：" + model.node_address + "; 取餐时间："
                + model.food_date + "：11:30-22:30";
        // An unchecked box appends the giver's stored login phone, or the fallback text when none
        // is saved.
        if (!sendName.isChecked()) {

            message += ";赠送人：" + AppUtil.getParam("LoginPHONE", "暂无手机号码");
        }
        // The trailing ";" completes the message before it is posted and signed, so the signature
        // covers exactly the text that is sent.
        message = message + ";";
        rp.put("Message", message);
        rp.put("Order_ids", model.order_ids);
        //是否显示名称
        rp.put("Anonymous", (sendName.isChecked() ? "0" : "1"));
        //sign的参数
        String[] signStr = new String[]{
                "clientandroid", "Mobileno" + phoneNum, "Message" + message,
                "Order_ids" + model.order_ids, "Anonymous" + (sendName.isChecked() ? "0" : "1")
        };
        // signStr repeats each posted key with its value, plus "clientandroid". Anonymous is "0"
        // when the box is checked and "1" otherwise, computed the same way in both places, so any
        // change to a posted value must be mirrored in signStr.
        rp.put("sign", BaseUtil.getSignNo(signStr));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "user/gift", rp, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(getActivity(), "赠送失败", fromPage);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes a non-JSON failure body to the JSON overload with a null body, so both
                // failure kinds close the dialog and show the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                cancelLoadingDialog();
                try {
                    if (response.getInt("code") != 200) {
                        // Code 401 shows the server message under the fixed "tab04" tag and logs
                        // out through mMainActivity; other non-200 codes only show the message.
                        if(response.getInt("code") == 401){
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                            AppUtil.exitLogin(mMainActivity);
                        } else {
                            ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
                        }
                    } else {
                        ToastUtil.showToastAllCustom(getActivity(), "赠送成功", fromPage);
                        // An orderId of "-1" reloads the whole not-taken list; any other value
                        // reloads the current list; nothing happens if the manager holds no such
                        // fragment.
                        FmFragmentNotTakeMeal fm = (FmFragmentNotTakeMeal) AppFragmentManager.getAppManager().getStracFragment(FmFragmentNotTakeMeal.class);
                        if (fm != null) {
                            if ("-1".equals(fm.orderId)) {
                                fm.reloadList();
                            } else {
                                fm.reloadCurrList();
                            }
                        }

                        // The activity list is refreshed only if the manager currently holds that
                        // activity.
                        CurrNotTakeMealActivity activity = (CurrNotTakeMealActivity) AppFragmentManager.getAppManager().getStracFragmentActivity(CurrNotTakeMealActivity.class);
                        if (activity != null) {
                            activity.reloadCurrList();
                        }

                        // Looks up the same fragment class again, so when present it also gets
                        // reloadList, even after the reloadCurrList call above.
                        FmFragmentNotTakeMeal fragment = (FmFragmentNotTakeMeal) AppFragmentManager.getAppManager().getStracFragment(FmFragmentNotTakeMeal.class);
                        if (fragment != null) {
                            fragment.reloadList();
                        }
                        EventBus.getDefault().post("orderRefresh"); // 待取餐等订单页
                        // Closes the page only after every refresh has been triggered.
                        getFragmentManager().popBackStackImmediate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null Intent are checked; the last segment of the
        // returned contact URI is used as the contact id.
        if (requestCode == 999 && data != null) {
            // 这里通过 data.getData()获取Uri结果。
            Uri uri = data.getData();
            String contactId = uri.getLastPathSegment();
            String number = getPhoneContacts(contactId);
            // An empty lookup result leaves the number the user already typed unchanged.
            if (!StringUtil.isEmpty(number)) {
                sharePhone.setText(number);
            }
        }
    }

    // 获取联系人电话
    private String getPhoneContacts(String num) {
        // Returns the number from the first phone row for the contact id, or "" when there is no
        // row or the query throws; the finally block closes the cursor whenever one was obtained.
        String number = "";
        Cursor phoneCursor = null;
        try {
            boolean flag = true;
            // 获取游标
            phoneCursor = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
                    new String[]{num}, null);
            // 这里其实只会进入一次
            while (flag && phoneCursor.moveToFirst()) {
                flag = false;
                // 取得电话号码(可能存在多个号码)
                int columnIndex = phoneCursor.getColumnIndex(Phone.NUMBER);
                String strPhoneNumber = phoneCursor.getString(columnIndex);
                number = strPhoneNumber;
            }
        } catch (Exception e) {
            number = "";
            e.printStackTrace();
        } finally {
            if (phoneCursor != null)
                phoneCursor.close();
        }
        return number;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {


        // Any touch on the scroll view hides the keyboard for both fields; returning false lets
        // the scroll view still handle the touch and scroll.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService
                (Context
                        .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(shareContent.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(sharePhone.getWindowToken(), 0);
        return false;
    }
}
