/*
 * Logs a user in by phone number and password, saves the returned user id, phone and hashed
 * password through AppUtil, and refreshes screens that are already open. After a 200 reply it
 * looks for a serialized VmParser.VmModel in the private file "com". If one exists, setSettingS
 * posts its innerCode, deletes the file and then calls update; otherwise update runs at once.
 * update reloads each registered fragment it finds, calls MainActivity.modifyToken, dismisses the
 * loading dialog and closes this screen. The register and forget-password links open other
 * activities, and the typed number is passed on to the reset screen.
 */
package cn.dt.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dt.app.fragment.FmFragmentMyVm;
import cn.dt.app.fragment.FmFragmentTab02;
import cn.dt.app.fragment.FmFragmentTab04;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button buttonLogin;

    private EditText editName;
    private EditText editPassword;

    /**
     * Becomes true only after the server answers code 200, and is read in finish.
     */
    private boolean isLoginSuccess = false;

    private void initView() {

        editName = (EditText) findViewById(R.id.editName);
        editPassword = (EditText) findViewById(R.id.editPassword);

        editPassword.setLongClickable(false);//禁止长按
        // All ActionMode callbacks refuse, so no copy, cut or paste menu can open on the password
        // field.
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
        // Keeps the keyboard from switching to a full-screen extracted editor.
        editPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText("登录");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        initView();
        findViewById(R.id.forgetPassword).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.titleBackButton).setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
    }

    /**
     * Validates input before posting and stops at the first failure with a toast. The name must be
     * non-empty and exactly 11 bytes long, and the password must be at least 6 characters.
     */
    void buttonLoginClicked() {

        String name = editName.getText().toString();

        if (StringUtil.isEmpty(name)) {
            ToastUtil.showToastAllCustom(this, "登录名不能为空", "tab04");
            return;
        }
        // This counts bytes in the platform default charset, not characters, so 11 ASCII digits
        // pass while any multi-byte character changes the count.
        if (name.getBytes().length != 11) {
            ToastUtil.showToastAllCustom(this, "登录号码位数不对", "tab04");
            return;
        }

        String password = editPassword.getText().toString();

        if (StringUtil.isEmpty(password)) {
            ToastUtil.showToastAllCustom(this, "登录密码不能为空", "tab04");
            return;
        }
        if (password.length() < 6) {
            ToastUtil.showToastAllCustom(this, "登录密码为6位或以上", "tab04");
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = BaseUtil.getBaseRequestParams(this);
        params.put("username", name);
        // The password is hashed twice, md5(md5(password)), which matches how the reset screen
        // sends new passwords.
        params.put("userpass", MD5.md5(MD5.md5(password)));
        createLoadingDialog("提示", "努力登录中...");
        client.post(BaseUtil.BASE_PATH + "user/login", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(LoginActivity.this, "登录失败", "tab04");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is forwarded to the JSON overload with a null
                // body, so both kinds of failure dismiss the dialog and show the login-failed
                // toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {

                    int code = response.getInt("code");

                    // On a non-200 code the dialog is dismissed here. On 200 it stays open until
                    // update dismisses it, possibly after the setSettingS request finishes.
                    if (code != 200) {
                        cancelLoadingDialog();
                        ToastUtil.showToastAllCustom(LoginActivity.this, response.getString("message"), "tab04");
                    } else {
                        isLoginSuccess = true;
                        // The user id is read from the "data" object of the reply. If that object
                        // or its "user_id" is missing, the JSONException branch dismisses the
                        // dialog and none of the remaining values are saved.
                        AppUtil.saveParam("LoginUID", response.getJSONObject("data").getInt("user_id"));
                        Log.e("ll", "LoginUID:" + response.getJSONObject("data").getInt("user_id"));
                        AppUtil.saveParam("LoginPHONE", editName.getText().toString());
                        AppUtil.saveParam("LoginPW", MD5.md5(MD5.md5(editPassword.getText().toString())));
                        // A null result covers both a missing "com" file and any read failure, and
                        // either case goes straight to update.
                        VmParser.VmModel modelVm = (VmParser.VmModel) read("com");
                        if (modelVm != null) {
                            setSettingS();
                        } else {
                            update();
                        }
                    }

                } catch (JSONException e) {
                    cancelLoadingDialog();
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 读取保存
     */
    private Object read(String name) {
        // Returns null whenever opening, reading or deserializing throws, because every Exception
        // is caught and only printed. The caller must cast the result to the expected type.
        Object object = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = getApplication().openFileInput(name);
            ois = new ObjectInputStream(fis);
            object = ois.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, each in its own try, so a failure closing one
            // still lets the other be closed.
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
        return object;
    }


    /**
     * Each fragment is looked up in AppFragmentManager, and only the ones found are refreshed.
     * isFirst is set before reloadList is called on the home fragment.
     */
    void update() {
        HomePagerFragment fmFragment = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
        if (fmFragment != null) {
            fmFragment.isFirst = true;
            fmFragment.reloadList();
        }

        FmFragmentTab04 fmFragmentTab04 = (FmFragmentTab04) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab04.class);
        if (fmFragmentTab04 != null) {
            fmFragmentTab04.getUserInfo();
            fmFragmentTab04.getCount();
        }
        FmFragmentTab02 fmFragmentTab02 = (FmFragmentTab02) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab02.class);
        FmFragmentMyVm fmFragmentMyVm = (FmFragmentMyVm) AppFragmentManager.getAppManager().getStracFragment(FmFragmentMyVm.class);
        if (fmFragmentTab02 != null) {
            fmFragmentTab02.reloadMyVm();
            fmFragmentTab02.reloadMenu();
        }
        MainActivity mainActivity = (MainActivity) AppFragmentManager.getAppManager().getStracFragmentActivity(MainActivity.class);

        // mainActivity is used without a null check, so this path needs MainActivity to be
        // registered with AppFragmentManager.
        mainActivity.modifyToken();
        cancelLoadingDialog();
        defaultFinish();
    }

    /**
     * Reads the "com" file again and posts its innerCode to user/addUserVm. It is called only
     * after the caller's read returned non-null.
     */
    private void setSettingS() {
        VmParser.VmModel model = (VmParser.VmModel) read("com");
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = BaseUtil.getBaseRequestParamsNoSignS(getApplication());
            params.put("inner_code", model.innerCode);
            // The values to sign are a fixed string and "inner_code" joined to the code, so an
            // innerCode of "A1" gives "inner_codeA1".
            String[] s = {"clientandroid", "inner_code" + model.innerCode};
            Log.e("TAG", "上传：modelVm.innerCode:" + model.innerCode);
            params.put("sign", BaseUtil.getSignNo(s));
            client.post(BaseUtil.BASE_PATH + "user/addUserVm", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // On failure the stored model is still deleted and login still completes
                    // through update.
                    deletCommon("com");
                    update();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("TAG", "贩售机添加:" + response.toString());

                    try {
                        // The FmFragmentMyVm list is reloaded only on code 200. The file is then
                        // deleted and update called for any code, unless reading "code" throws.
                        if (response.getInt("code") == 200) {
                            FmFragmentMyVm fmFragmentMyVm = (FmFragmentMyVm) AppFragmentManager.getAppManager().getStracFragment(FmFragmentMyVm.class);
                            if (fmFragmentMyVm != null) {
                                fmFragmentMyVm.reloadList();
                            }
                        }
                        deletCommon("com");
                        update();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the named file from the app's private files directory and only logs when the file
     * does not exist.
     */
    protected void deletCommon(String name) {
        Context context = getApplication();
        String fileName = name;
        File filesDir = context.getFilesDir();
        File fileD = new File(filesDir, fileName);
        if (fileD.exists()) {
            fileD.getAbsoluteFile().delete();
        } else {
            Log.e("TAG", "fileD");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:
                buttonLoginClicked();
                break;
            case R.id.register:
                Intent resIntent = new Intent(this, RegisterActivity.class);
                startActivity(resIntent);
                break;
            case R.id.forgetPassword:
                Intent forIntent = new Intent(this, ForgetPasswordActivity.class);
                // The typed number travels as the "LoginInputMobile" extra, which
                // ForgetPasswordActivity puts into its phone field.
                forIntent.putExtra("LoginInputMobile", editName.getText().toString());
                startActivity(forIntent);
                break;
            case R.id.titleBackButton:
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void finish() {

        if (!isLoginSuccess) {
            MainActivity mainActivity = (MainActivity) AppManager.getAppManager().getStracActivity(MainActivity.class);
        }
        super.finish();
    }
}
