package com.brinozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends BackendTest {

    @Test
    public void eachBottomItemShowsItsPageAndASwipeSelectsItsItem() {
        HomeActivity home = start(HomeActivity.class, "user_id", 1, "username", "alice");
        ViewPager2 pager = home.findViewById(R.id.view_pager);
        BottomNavigationView nav = home.findViewById(R.id.bottom_nav);
        int[] items = {R.id.nav_home, R.id.nav_chat, R.id.nav_contacts, R.id.nav_profile};
        Class<?>[] pages = {HomeFragment.class, ChatListFragment.class, ContactsFragment.class, ProfileFragment.class};
        for (int i = items.length - 1; i >= 0; i--) {
            nav.setSelectedItemId(items[i]);
            idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(page(home, i)));
        }

        // Through a swipe to the chats, the depth transformer fades and shrinks the incoming page
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        View incoming = (View) page(home, 1).requireView().getParent();
        assertEquals(0.6f, incoming.getAlpha(), 0.02f);
        assertEquals(0.9f, incoming.getScaleX(), 0.01f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.nav_chat, nav.getSelectedItemId());
    }

    @Test
    public void homePageEchoesTheTextAndHidesItAfterThreeSeconds() {
        HomeActivity home = start(HomeActivity.class, "user_id", 1, "username", "alice");
        View page = page(home, 0).requireView();
        assertEquals("alice，输入内容点击发送", text(page, R.id.tv_welcome_subtitle));
        click(page, R.id.btn_send);
        assertEquals("请输入内容", toast());

        type(page, R.id.et_input, "你好");
        click(page, R.id.btn_send);
        TextView result = page.findViewById(R.id.tv_send_result);
        assertEquals("已发送: 你好", result.getText().toString());
        assertEquals(View.VISIBLE, result.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, result.getVisibility());
    }

    @Test
    public void profilePageRenamesRefusesACardCodeAndOpensSettings() {
        JSONObject alice = user("alice");
        prefs("user_info").edit().putInt("user_id", id(alice))
                .putString("user_id_str", alice.optString("user_id")).putString("username", "alice").commit();
        ActivityController<HomeActivity> controller = launch(HomeActivity.class, "user_id", id(alice), "username", "alice");
        HomeActivity home = controller.get();
        View page = open(home, R.id.nav_profile, 3);
        assertEquals("alice", text(page, R.id.tv_username));
        assertEquals("ID: " + alice.optString("user_id"), text(page, R.id.tv_user_id));
        assertEquals("0", text(page, R.id.tv_tcon));
        assertEquals("普通用户", text(page, R.id.tv_pro_status));
        assertEquals("未开通 Pro", text(page, R.id.tv_pro_end));

        click(page, R.id.card_user_info);
        answerDialog("阿丽");
        awaitToast("修改成功");
        assertEquals("阿丽", text(page, R.id.tv_username));
        assertEquals("阿丽", api("login.php", "username", "alice", "password", "pw").optJSONObject("data").optString("nickname"));
        controller.pause().resume();
        assertEquals("阿丽，输入内容点击发送", text(open(home, R.id.nav_home, 0), R.id.tv_welcome_subtitle));

        click(page, R.id.btn_activate);
        assertEquals("请输入卡密", toast());
        type(page, R.id.et_card_code, "ABCD-1234");
        click(page, R.id.btn_activate);
        assertFalse(page.findViewById(R.id.btn_activate).isEnabled());
        awaitToast("激活失败：卡密无效");
        assertTrue(page.findViewById(R.id.btn_activate).isEnabled());
        assertEquals("普通用户", text(page, R.id.tv_pro_status));

        click(page, R.id.entry_settings);
        assertEquals(SettingsActivity.class.getName(), next(home).getComponent().getClassName());

        // The screen is closed before the rename's reply is in
        click(page, R.id.card_user_info);
        answerDialog("小丽");
        controller.pause().stop().destroy();
        await(() -> text(page, R.id.tv_username).equals("小丽"));
    }

    @Test
    public void pagesFarFromTheCurrentOneAreHiddenAndTheLeftOneIsReset() {
        View page = new View(RuntimeEnvironment.getApplication());
        DepthPageTransformer transformer = new DepthPageTransformer();
        transformer.transformPage(page, 0.5f);
        transformer.transformPage(page, -0.5f);
        assertEquals(1f, page.getAlpha(), 0);
        assertEquals(1f, page.getScaleX(), 0);
        assertEquals(0f, page.getTranslationZ(), 0);
        transformer.transformPage(page, -1.5f);
        assertEquals(0f, page.getAlpha(), 0);
        transformer.transformPage(page, 0.5f);
        transformer.transformPage(page, 1.5f);
        assertEquals(0f, page.getAlpha(), 0);
    }
}
