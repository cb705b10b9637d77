/*
 * Serves as the entry screen: after an environment check it either forwards an already logged-in
 * user to HomeActivity or shows a login form. Login and register both post the trimmed username
 * and password through ApiClient, with the action name choosing the endpoint, and pass every
 * successful reply to handleResponse. A successful login writes the user_info preferences that the
 * start-up check reads, so later launches skip the form; registration only reports its result.
 * Both buttons are disabled while a request runs and are re-enabled on every reply.
 */
package com.brinozo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private EditText etUser, etPwd;
    private Button btnLogin, btnReg;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 允许窗口布局延伸到屏幕边界之外
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // 执行安全检查，不通过则提示后退出
        if (!SecurityUtils.checkAll(this)) {
            Toast.makeText(this, "应用环境异常，即将退出", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> finish(), 2000);
            return;
        }

        // ================= 登录状态检查 =================
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        boolean isLoggedIn = sp.getBoolean("is_logged_in", false);

        // The flag is only set by a successful login in handleResponse. When it is true, the same
        // three values are read back and passed as extras, and finishing removes this screen from
        // the back stack.
        if (isLoggedIn) {
            // 如果已经登录，直接跳入首页
            int userId = sp.getInt("user_id", 0);
            String uidStr = sp.getString("user_id_str", "");
            String username = sp.getString("username", "");

            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("user_id_str", uidStr);
            intent.putExtra("username", username);
            startActivity(intent);
            finish();
            return;
        }

        // The layout is inflated only when no saved login exists, so every view lookup below must
        // stay after the early returns.
        setContentView(R.layout.activity_main);

        // 应用玻璃磨砂效果
        View loginCard = findViewById(R.id.login_card);
        if (loginCard != null) {
            loginCard.setBackground(createGlassBackground(28));
        }
        btnLogin = findViewById(R.id.btn_login);
        if (btnLogin != null) {
            btnLogin.setBackground(createGlassButtonBackground());
        }

        etUser = findViewById(R.id.et_username);
        etPwd  = findViewById(R.id.et_password);
        btnReg = findViewById(R.id.btn_register);

        // Both buttons share doRequest, and the action string alone selects the endpoint.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doRequest("login"); }
        });

        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doRequest("register"); }
        });
    }

    /**
     * Validates the fields, locks both buttons and posts to action + ".php", so "login" becomes
     * "login.php". If either field is empty after trimming, it stops with a toast and leaves the
     * buttons enabled.
     */
    private void doRequest(final String action) {
        final String user = etUser.getText().toString().trim();
        final String pwd  = etPwd.getText().toString().trim();
        if (user.isEmpty() || pwd.isEmpty()) {
            Toast.makeText(MainActivity.this, "账号密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        btnLogin.setEnabled(false);
        btnReg.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", pwd);

        ApiClient.post(action + ".php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The object is turned back into text and parsed again in handleResponse, so any
                // JSON error there lands in its catch.
                handleResponse(action, json.toString());
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(MainActivity.this, "登录失败：" + msg, Toast.LENGTH_LONG).show();
                btnLogin.setEnabled(true);
                btnReg.setEnabled(true);
            }
        });
    }

    private void handleResponse(String action, String response) {
        // The buttons are re-enabled before parsing, so every path below, including the catch,
        // leaves them usable.
        btnLogin.setEnabled(true);
        btnReg.setEnabled(true);
        try {
            JSONObject json = new JSONObject(response);
            // A missing code becomes -1, which falls into the failure branches.
            int code = json.optInt("code", -1);

            // Registration stores nothing; the user still has to log in afterwards with the same
            // fields.
            if ("register".equals(action)) {
                if (code == 200) {
                    Toast.makeText(MainActivity.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                } else {
                    String msg = json.optString("msg", "注册失败");
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // 登录逻辑
            if (code == 200) {
                Toast.makeText(MainActivity.this, "登录成功，正在进入...", Toast.LENGTH_SHORT).show();
                // getJSONObject throws when "data" is missing, which ends in the catch with the
                // generic retry toast.
                JSONObject data = json.getJSONObject("data");
                int userId = data.optInt("id", 0);
                String uidStr = data.optString("user_id", "");
                String username = data.optString("username", "");
                // The nickname falls back to the username, and it is the nickname that is saved
                // and passed on under the "username" key.
                String nickname = data.optString("nickname", username);

                // 存入 SharedPreferences
                SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("is_logged_in", true);
                editor.putInt("user_id", userId);
                editor.putString("user_id_str", uidStr);
                editor.putString("username", nickname);
                // apply writes in the background; the intent carries the same values directly.
                editor.apply();

                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                intent.putExtra("user_id", userId);
                intent.putExtra("user_id_str", uidStr);
                intent.putExtra("username", nickname);
                startActivity(intent);
                finish();
            } else {
                String msg = json.optString("msg", "登录失败");
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
}
