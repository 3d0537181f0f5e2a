/*
 * Registers a new account from three text fields. A click on the register button validates the
 * trimmed input locally. Then register opens the loading dialog and starts a two-step server
 * exchange: checkUsername posts the name, and only when the server answers result 0 does
 * createUser post the name and password. Every way out of that chain ends in hideLoading: a
 * failure, a taken name, an unexpected answer, a parse exception or a created account. A
 * successful registration hands the username back to the caller as an activity result and closes
 * the screen.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户注册
 */

public class RegisterActivity extends BaseActivity {

    /**账号*/
    private EditText accountEt;
    /**密码*/
    private EditText passwordEt;
    /**再输入*/
    private EditText passwordAffirmEt;
    /**加载进度*/
    private LoadingDialog loadingDialog;

    /**
     * Called from onCreate after initView; its body is empty, so all setup lives in initView.
     */
    private void initData() { }

    @Override
    protected void onEventCallback(ParamHolder ph) { }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) { }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initView looks the views up with findViewById, which finds them only after
        // setContentView has inflated this layout, so the order of these calls matters.
        initView();
        initData();
    }

    /**
     * 注册
     * @param username 用户名
     * @param password 密码
     */
    private void register(String username, String password){
        // The dialog opens before the first request and stays up across both requests; whichever
        // callback ends the chain in checkUsername or createUser closes it.
        showLoading();
        checkUsername(username, password);
    }

    private void initView() {
        initTopBarOnlyTitle(R.id.register_actionbar,R.string.register_title_txt);
        accountEt = findViewById(R.id.register_account_et);
        passwordEt = findViewById(R.id.register_password_et);
        passwordAffirmEt = findViewById(R.id.register_password_affirm_et);
        // The register button is the only view wired to clickListener, so the switch in the
        // listener has a single case.
        findViewById(R.id.register_register_bt).setOnClickListener(clickListener);
    }

    /**按钮监听*/
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            // Checks run in order and stop at the first that fails: any empty field, then a
            // mismatch between the two passwords, then a length below 6. For example, an account
            // typed as "  reader " trims to "reader" (6 characters) and passes, while "abc12"
            // fails the last check even when both passwords match.
            switch (v.getId()) {
                case R.id.register_register_bt:
                    // All three values are trimmed, so surrounding spaces neither count toward the
                    // 6-character minimum nor reach the server.
                    String username = accountEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    String passwordAffirm = passwordAffirmEt.getText().toString().trim();
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordAffirm)) {
                        ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_account_pwd_isnull_txt));
                    } else if(!password.equals(passwordAffirm)) {
                        ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_pwd_inconformity_txt));
                    } else if (username.length() < 6 || password.length() < 6) {
                        ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_account_count_insufficient_txt));
                    } else {
                        register(username, password);
                    }
                    break;
            }
        }
    };

    /**
     * 检查用户名
     * @param username 用户名
     * @param password 密码
     */
    private void checkUsername(final String username, final String password) {
        // Only the name is posted here with action checkusername; the password rides along in the
        // callback closure for the second request.
        Map<String, String> params = new HashMap<>();
        params.put("action", "checkusername");
        params.put("username", username);
        HttpHelper.newRequester(this, HttpHelper.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ServerUrls.getBookActionUrl8())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try{
                            // A response without a data object leaves data null, so optInt throws
                            // and the catch below shows the failure message. A data object lacking
                            // a result key reads as 0 through optInt's default and continues to
                            // createUser.
                            JSONObject data = json.optJSONObject("data");
                            int result = data.optInt("result");
                            // A result of 0 chains straight into createUser without hiding the
                            // dialog; 1 shows the name-exists message; any other value shows the
                            // generic failure message.
                            if(result == 0){
                                createUser(username, password);
                            }else if(result == 1) {
                                ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_username_exist_txt));
                                hideLoading();
                            }else{
                                ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                                hideLoading();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                            hideLoading();
                        }
                    }
                });
    }

    /**
     * 加载进度
     */
    private void showLoading(){
        try {
            // The dialog is created on the first call and reused afterwards. Any exception while
            // creating or showing it is only logged, and registration goes on without a visible
            // dialog.
            if(loadingDialog == null){
                loadingDialog = LoadingDialog.create(this, false);
            }
            loadingDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 创建用户
     * @param username 用户名
     * @param password 密码
     */
    private void createUser(final String username, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "newuser");
        params.put("username", username);
        params.put("password", password);
        // repassword repeats the same value because the click handler already required both local
        // password fields to match.
        params.put("repassword", password);
        HttpHelper.newRequester(this, HttpHelper.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ServerUrls.getRegisterUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String msg) {
                        // Here the callback's msg is shown as it arrives, whereas the failure
                        // branch in checkUsername always shows a fixed string.
                        ToastUtils.show(RegisterActivity.this, msg);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        ToastUtils.show(RegisterActivity.this, ResourceUtils.getString(RegisterActivity.this, R.string.register_success_txt));
                        Intent intent = new Intent();
                        intent.putExtra("username", username);
                        // The Intent carries the registered name under the key username. setResult
                        // has to come before finish for the result to reach the launching screen.
                        setResult(RESULT_OK, intent);
                        hideLoading();
                        RegisterActivity.this.finish();
                    }
                });
    }

    /**
     * 隐藏加载框
     */
    private void hideLoading(){
        // runOnUiThread runs the body at once when already on the main thread and posts it
        // otherwise, so any callback thread can call this. When the dialog was never created, the
        // null check skips dismissing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
