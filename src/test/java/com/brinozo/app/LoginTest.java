package com.brinozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends BackendTest {

    @Test
    public void signUpThenTheSameNameIsRefused() {
        MainActivity main = start(MainActivity.class);
        View root = main.getWindow().getDecorView();
        type(root, R.id.et_username, "alice");
        type(root, R.id.et_password, "pw");
        click(root, R.id.btn_register);
        awaitToast("注册成功，请登录");

        click(root, R.id.btn_register);
        awaitToast("登录失败：用户名已存在");
        assertTrue(root.findViewById(R.id.btn_register).isEnabled());
    }

    @Test
    public void logInStoresTheUserAndOpensHome() {
        JSONObject bob = user("bob");
        MainActivity main = start(MainActivity.class);
        View root = main.getWindow().getDecorView();

        click(root, R.id.btn_login);
        assertEquals("账号密码不能为空", toast());
        assertTrue("nothing was sent", root.findViewById(R.id.btn_login).isEnabled());

        type(root, R.id.et_username, "bob");
        type(root, R.id.et_password, "wrong");
        click(root, R.id.btn_login);
        awaitToast("登录失败：用户名或密码错误");

        type(root, R.id.et_password, "pw");
        click(root, R.id.btn_login);
        await(main::isFinishing);
        Intent home = next(main);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(id(bob), home.getIntExtra("user_id", 0));
        assertEquals(bob.optString("user_id"), home.getStringExtra("user_id_str"));
        assertEquals("bob", home.getStringExtra("username"));
        SharedPreferences sp = prefs("user_info");
        assertTrue(sp.getBoolean("is_logged_in", false));
        assertEquals(id(bob), sp.getInt("user_id", 0));
        assertEquals(bob.optString("user_id"), sp.getString("user_id_str", ""));
    }

    @Test
    public void startWhileLoggedInGoesStraightHome() {
        prefs("user_info").edit()
                .putBoolean("is_logged_in", true).putInt("user_id", 7).putString("user_id_str", "10007")
                .putString("username", "carol").commit();
        MainActivity main = start(MainActivity.class);
        Intent home = next(main);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(7, home.getIntExtra("user_id", 0));
        assertEquals("10007", home.getStringExtra("user_id_str"));
        assertEquals("carol", home.getStringExtra("username"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRepackagedCopyFailsTheStartCheck() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(SecurityUtils.checkAll(app));
        assertFalse(SecurityUtils.checkAll(new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.example.copy"; }
        }));
    }

    @Test
    public void apiClientTellsSuccessFromRefusalAndNetworkFailure() {
        JSONObject notice = api("get_notice.php");
        assertEquals(200, notice.optInt("code"));
        assertEquals(NOTICE, notice.optJSONObject("data").optString("content"));

        JSONObject refused = api("login.php", "username", "nobody", "password", "x");
        assertFalse("refusals go to onError", refused.has("code"));
        assertEquals("用户名或密码错误", refused.optString("msg"));

        ApiClient.BASE_URL = "http://127.0.0.1:1/";
        assertEquals("网络错误", api("get_notice.php").optString("msg"));
    }
}
