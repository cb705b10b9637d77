/*
 * Checks the chat list, the plus menu and the chat screen against data seeded through the API
 * before each screen opens. Users, friendships, messages and groups are created with api calls,
 * then the activity starts and await lets its loads arrive before rows are read.
 */
package com.brinozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChatsTest extends BackendTest {

    private static void send(String type, JSONObject from, int to, String content) {
        // Always a text message; to is a user id for "single" and a group id for "group".
        api("send_message.php", "chat_type", type, "sender_id", id(from), "receiver_id", to, "content", content, "msg_type", "text");
    }

    private static int group(JSONObject owner, JSONObject member) {
        // Creates a fixed-name group with the owner and one member and returns its group_id.
        return api("create_group.php", "owner_id", id(owner), "group_name", "周末", "member_ids", id(member))
                .optJSONObject("data").optInt("group_id");
    }

    @Test
    public void chatListShowsConversationsAndTheNoticeAndOpensThem() {
        JSONObject alice = user("alice"), bob = user("bob");
        befriend(alice, bob);
        send("single", bob, id(alice), "你好");
        int group = group(alice, bob);
        HomeActivity home = start(HomeActivity.class, "user_id", id(alice), "username", "alice");
        View page = open(home, R.id.nav_chat, 1);
        ListView list = page.findViewById(R.id.lv_chat_list);
        // Two rows are expected, the new group and bob's conversation, and the banner must show
        // the notice the stub was started with.
        await(() -> list.getCount() == 2 && page.findViewById(R.id.notice_banner).getVisibility() == View.VISIBLE);
        assertEquals(NOTICE, text(page, R.id.tv_notice_content));

        // The group, created after bob's message, is expected above bob's chat.
        View groupRow = row(list, 0), bobRow = row(list, 1);
        assertEquals("周末", text(groupRow, R.id.tv_chat_name));
        // The group has no messages yet, so its time is empty and its unread badge hidden.
        assertEquals("", text(groupRow, R.id.tv_chat_time));
        assertEquals(View.GONE, groupRow.findViewById(R.id.tv_unread).getVisibility());
        assertEquals("bob", text(bobRow, R.id.tv_chat_name));
        assertEquals("你好", text(bobRow, R.id.tv_chat_msg));
        assertTrue(text(bobRow, R.id.tv_chat_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // bob's single unread message shows as the badge "1".
        assertEquals("1", text(bobRow, R.id.tv_unread));
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.tv_unread).getVisibility());

        // Each click should start ChatActivity carrying that row's chat type, target id and name.
        list.performItemClick(null, 1, 1);
        Intent chat = next(home);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("single", chat.getStringExtra("chat_type"));
        assertEquals(id(bob), chat.getIntExtra("target_id", 0));
        assertEquals("bob", chat.getStringExtra("target_name"));
        list.performItemClick(null, 0, 0);
        chat = next(home);
        assertEquals("group", chat.getStringExtra("chat_type"));
        assertEquals(group, chat.getIntExtra("target_id", 0));
        assertEquals("周末", chat.getStringExtra("target_name"));
    }

    @Test
    public void refreshKeepsAReaderWhoScrolledUpInPlace() {
        JSONObject alice = user("alice"), bob = user("bob");
        befriend(alice, bob);
        // Fills the conversation so the reader can scroll away from the newest messages.
        for (int i = 0; i < 30; i++) send("single", bob, id(alice), "消息" + i);
        ChatActivity chat = start(ChatActivity.class, "chat_type", "single", "my_user_id", id(alice), "target_id", id(bob), "target_name", "bob");
        ListView list = chat.findViewById(R.id.lv_messages);
        await(() -> list.getCount() == 30);
        list.setSelection(0);
        send("single", bob, id(alice), "新消息");
        // Advances the main looper clock three seconds so any delayed refresh the chat has
        // scheduled runs and fetches the new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> list.getCount() == 31);
        // A further 100 ms lets work posted after the refresh run before the scroll position is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void plusMenuScansCreatesAGroupOrAddsAFriend() {
        // User id 5 is never registered; the test only checks that each started intent carries it
        // as my_user_id.
        HomeActivity home = start(HomeActivity.class, "user_id", 5, "username", "alice");
        View page = open(home, R.id.nav_chat, 1);
        int[] rows = {R.id.menu_scan, R.id.menu_group, R.id.menu_add_friend};
        Class<?>[] opens = {null, CreateGroupActivity.class, AddFriendActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // The popup is reopened each round because choosing a row dismisses it.
            click(page, R.id.btn_add);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(rows[i]).performClick();
            assertFalse(popup.isShowing());
            Intent started = next(home);
            // The scan row starts nothing and only shows a toast.
            if (opens[i] == null) {
                assertNull(started);
                assertEquals("扫码功能开发中", toast());
            } else {
                assertEquals(opens[i].getName(), started.getComponent().getClassName());
                assertEquals(5, started.getIntExtra("my_user_id", 0));
            }
        }
    }

    @Test
    public void chatShowsBothSidesAnnouncementsAndSenderNamesAndRefusesAMutedMember() {
        JSONObject alice = user("alice"), bob = user("bob");
        befriend(alice, bob);
        send("single", bob, id(alice), "在吗");
        ChatActivity chat = start(ChatActivity.class, "chat_type", "single", "my_user_id", id(alice), "target_id", id(bob), "target_name", "bob");
        View root = chat.getWindow().getDecorView();
        assertEquals("bob", text(root, R.id.tv_chat_title));
        assertEquals(View.GONE, root.findViewById(R.id.btn_group_settings).getVisibility());
        ListView list = chat.findViewById(R.id.lv_messages);
        await(() -> list.getCount() == 1);
        click(root, R.id.btn_send);
        // Empty input is refused without a request, so the toast is read at once.
        assertEquals("请输入内容", toast());
        type(root, R.id.et_input, "在的");
        click(root, R.id.btn_send);
        await(() -> list.getCount() == 2);
        // A successful send clears the input.
        assertEquals("", text(root, R.id.et_input));
        View left = row(list, 0), right = row(list, 1);
        assertEquals("在吗", text(left, R.id.tv_msg_content));
        assertEquals(View.GONE, left.findViewById(R.id.tv_sender_name).getVisibility());
        assertEquals("在的", text(right, R.id.tv_msg_content));
        // Own messages use a layout without the sender avatar, which is how the test tells the
        // sides apart.
        assertNull("my own message is on the right", right.findViewById(R.id.v_sender_avatar));

        int group = group(alice, bob);
        api("group_announcement.php", "group_id", group, "admin_id", id(alice), "content", "周五聚餐");
        send("group", bob, group, "收到");
        chat = start(ChatActivity.class, "chat_type", "group", "my_user_id", id(alice), "target_id", group, "target_name", "周末");
        root = chat.getWindow().getDecorView();
        ListView groupList = chat.findViewById(R.id.lv_messages);
        await(() -> groupList.getCount() == 2);
        // The announcement arrives as a system row ahead of bob's message.
        assertEquals("群公告：周五聚餐", text(row(groupList, 0), R.id.tv_sys_msg));
        assertEquals("bob", text(row(groupList, 1), R.id.tv_sender_name));
        assertEquals("收到", text(row(groupList, 1), R.id.tv_msg_content));
        click(root, R.id.btn_group_settings);
        Intent settings = next(chat);
        assertEquals(GroupSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(group, settings.getIntExtra("group_id", 0));

        // alice, as owner, mutes bob; the refusal toast is then awaited rather than read at once.
        api("mute_member.php", "group_id", group, "operator_id", id(alice), "target_id", id(bob), "muted", 1);
        ChatActivity muted = start(ChatActivity.class, "chat_type", "group", "my_user_id", id(bob), "target_id", group, "target_name", "周末");
        type(muted.getWindow().getDecorView(), R.id.et_input, "我也去");
        click(muted.getWindow().getDecorView(), R.id.btn_send);
        awaitToast("你已被禁言");
    }
}
