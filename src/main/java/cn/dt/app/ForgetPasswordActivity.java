/*
 * Lets a user reset a forgotten password by phone. One button asks the server to text a
 * verification code, and another sends the phone number, code and new password to the reset
 * endpoint. The phone field is prefilled from the "LoginInputMobile" intent extra, which the login
 * screen fills with whatever number was typed there. Requesting a code starts a 60-second
 * MyCountDownTime that relabels and locks the code button, and onDestroy cancels it. Both requests
 * use AsyncHttpClient with JSON handlers, where a "code" of 200 means success and any other value
 * shows the server's "message".
 */
package cn.dt.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private Button buttonGetPhoneVeriCode;
    private Button buttonConfirm;

    private EditText editTelephone;
    private EditText editPassword;
    private EditText editPhoneVeriCode;

    /**
     * Sent as the "no" parameter with each code request and incremented afterwards, so the first
     * request sends 1 and the second sends 2.
     */
    private int getVeriCodeNum = 1;

    private TextView title;
    /**
     * Holds the countdown created on the most recent code request, and stays null until the first
     * request passes validation.
     */
    private MyCountDownTime myTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forget_password);

        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setLongClickable(false);//禁止长按
        // Every ActionMode callback refuses, so no text-selection menu with copy, cut or paste can
        // open on the password field.
        editPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                return false;
            }
        });
        // Stops the soft keyboard from switching to a full-screen extracted editor, for example in
        // landscape.
        editPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editPhoneVeriCode = (EditText) findViewById(R.id.editPhoneVeriCode);
        editTelephone = (EditText) findViewById(R.id.editTelephone);
        buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
        buttonGetPhoneVeriCode = (Button) findViewById(R.id.buttonGetPhoneVeriCode);

        buttonConfirm.setOnClickListener(this);
        buttonGetPhoneVeriCode.setOnClickListener(this);

        findViewById(R.id.titleBackButton).setOnClickListener(this);
        // If the extra is absent, the phone field is left empty.
        String phone = getIntent().getStringExtra("LoginInputMobile");
        editTelephone.setText(phone);
        title = (TextView) findViewById(R.id.titleText);
        title.setText("忘记密码");

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish calls from touching the code button once
        // the activity is gone.
        if (myTime != null) {
            myTime.cancel();
        }
        super.onDestroy();
    }

    /**
     * Despite its name, this submits the password reset. Checks run in order and stop at the first
     * failure with a toast: the phone must be exactly 11 characters, the code exactly 6 and the
     * password exactly 6. For example, an 11-character number with a 5-character code stops at the
     * code-length toast before the password is read.
     */
    private void buttonLoginClicked() {
        String mobile = editTelephone.getText().toString();
        if (StringUtil.isEmpty(mobile) || mobile.length() != 11) {
            ToastUtil.showToastAllCustom(this, "手机号不能为空或手机号码格式不正确", "tab04");
            return;
        }

        String deleteMoreImage = editPhoneVeriCode.getText().toString();
        if (StringUtil.isEmpty(deleteMoreImage)) {
            ToastUtil.showToastAllCustom(this, "验证码不能为空", "tab04");
            return;
        }
        if (deleteMoreImage.length() != 6) {
            ToastUtil.showToastAllCustom(this, "验证码需要6位", "tab04");
            return;
        }


        String password = editPassword.getText().toString();

        if (StringUtil.isEmpty(password)) {
            ToastUtil.showToastAllCustom(this, "密码不能为空", "tab04");
            return;
        }
        if (password.length() != 6) {
            ToastUtil.showToastAllCustom(ForgetPasswordActivity.this, "密码需要6位", "tab04");
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = BaseUtil.getBaseRequestParams(this);
        params.put("mobileno", mobile);
        // The password is hashed twice, md5(md5(password)), before sending. The login screen
        // hashes the same way, so the reset value matches what login later sends.
        params.put("password", MD5.md5(MD5.md5(password)));
        params.put("vcode", deleteMoreImage);
        // Every response path below dismisses this dialog, either in onFailure or at the start of
        // onSuccess.
        createLoadingDialog("提示", "努力请求中...");
        client.post(BaseUtil.BASE_PATH + "user/resetPasswd", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);


                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(ForgetPasswordActivity.this, "修改失败", "tab04");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is routed to the JSON overload with a null body,
                // so both kinds of failure dismiss the dialog and show the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // The dialog is dismissed before parsing, so it closes even when "code" is
                    // missing and a JSONException is thrown.
                    cancelLoadingDialog();
                    int code = response.getInt("code");
                    if (code == 200) {
                        ToastUtil.showToastAllCustom(ForgetPasswordActivity.this, "修改成功，请重新登录！", "tab04");
                        // The screen closes only on code 200; other codes keep it open with the
                        // server's message shown.
                        defaultFinish();
                    } else {
                        ToastUtil.showToastAllCustom(ForgetPasswordActivity.this, response.getString("message"), "tab04");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Requests an SMS code for the typed number. No loading dialog is shown, and the server is
     * contacted only if StringUtil.isMobile accepts the number.
     */
    private void buttonGetPhoneVeriCodeClicked() {

        String mobile = editTelephone.getText().toString();

        if (!StringUtil.isMobile(mobile)) {
            ToastUtil.showToastAllCustom(this, "手机号码不能为空", "tab04");
            return;
        }
        // The countdown starts before the request is sent, so the button stays locked for 60
        // seconds even if the request fails. The total is 60000 ms with one tick every 1000 ms.
        myTime = new MyCountDownTime(60000, 1000);
        myTime.start();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = BaseUtil.getBaseRequestParams(this);
        params.put("mobileno", mobile);
        params.put("no", getVeriCodeNum++);
        client.post(BaseUtil.BASE_PATH + "sms/sendAuthCode", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        ToastUtil.showToastAllCustom(ForgetPasswordActivity.this, "获取失败", "tab04");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            int code = response.getInt("code");
                            // A 200 reply is silent, and only other codes surface the server
                            // message.
                            if (code != 200) {
                                ToastUtil.showToastAllCustom(ForgetPasswordActivity.this, response.getString("message"), "tab04");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonGetPhoneVeriCode:


                buttonGetPhoneVeriCodeClicked();
                break;
            case R.id.buttonConfirm:
                buttonLoginClicked();
                break;
            case R.id.titleBackButton:
                this.finish();
                break;

            default:
                break;
        }
    }


    /**
     * An inner class, so its callbacks reach buttonGetPhoneVeriCode directly; each tick relabels
     * and disables the button, and finishing restores it.
     */
    class MyCountDownTime extends CountDownTimer {

        public MyCountDownTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            buttonGetPhoneVeriCode.setText("获取验证码");
            buttonGetPhoneVeriCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the remaining time, so 59987 ms gives 59987 / 1000 = 59
            // and the label reads "59秒后重新获取".
            buttonGetPhoneVeriCode.setText(millisUntilFinished / 1000 + "秒后重新获取");
            buttonGetPhoneVeriCode.setClickable(false);
        }

    }


}
