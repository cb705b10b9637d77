/*
 * Exercises group creation and the group settings screen for owner, admin and member roles. Groups
 * are seeded through create_group.php or the create screen, actions go through dialogs answered
 * with answerDialog and choose, and each outcome is checked in the members list or, where the view
 * can't show it, in group_info.php and get_messages.php replies.
 */
package com.brinozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GroupTest extends BackendTest {

    private static JSONObject info(int group, JSONObject user) {
        // Returns the whole reply so callers can read either data or a refusal's msg.
        return api("group_info.php", "group_id", group, "user_id", id(user));
    }

    @Test
    public void createGroupWithPickedFriendsOpensItsChat() {
        JSONObject alice = user("alice"), bob = user("bob"), carol = user("carol");
        befriend(alice, bob);
        befriend(alice, carol);
        CreateGroupActivity create = start(CreateGroupActivity.class, "my_user_id", id(alice));
        View root = create.getWindow().getDecorView();
        ListView list = create.findViewById(R.id.lv_friends);
        await(() -> list.getCount() == 2);
        View first = row(list, 0);
        first.performClick();
        // Tapping the same row twice deselects it, leaving nothing picked.
        first.performClick();
        click(root, R.id.btn_create);
        // An empty selection is refused without a request, so the toast is read without awaiting.
        assertEquals("请至少选择一个好友", toast());

        row(list, 0).performClick();
        row(list, 1).performClick();
        click(root, R.id.btn_create);
        await(create::isFinishing);
        Intent chat = next(create);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("group", chat.getStringExtra("chat_type"));
        // With no name entered the group gets the default name.
        assertEquals("群聊", chat.getStringExtra("target_name"));
        // Three members: the creator plus the two picked friends.
        assertEquals(3, info(chat.getIntExtra("target_id", 0), alice).optJSONObject("data").optJSONArray("members").length());
    }

    @Test
    public void groupSettingsManageTheGroupByRole() {
        JSONObject alice = user("alice"), bob = user("bob"), carol = user("carol"), dave = user("dave");
        int group = api("create_group.php", "owner_id", id(alice), "group_name", "群聊", "member_ids", id(bob) + "," + id(carol))
                .optJSONObject("data").optInt("group_id");
        GroupSettingsActivity settings = start(GroupSettingsActivity.class, "my_user_id", id(alice), "group_id", group);
        View root = settings.getWindow().getDecorView();
        ListView members = settings.findViewById(R.id.lv_members);
        await(() -> members.getCount() == 3);
        // Row 0 is the owner; plain members carry no role label.
        assertEquals("群主", text(row(members, 0), R.id.tv_role));
        assertEquals(View.GONE, row(members, 1).findViewById(R.id.tv_role).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_allow_invite).getVisibility());
        // The owner's leave button dissolves the group instead of leaving it.
        assertEquals("解散群聊", text(root, R.id.btn_leave_group));

        click(root, R.id.btn_edit_name);
        answerDialog("新群");
        awaitToast("群名已修改");
        assertEquals("新群", text(root, R.id.tv_group_name));
        click(root, R.id.btn_invite);
        // Invites take the public ID, the login's "user_id".
        answerDialog(dave.optString("user_id"));
        awaitToast("邀请成功");
        await(() -> members.getCount() == 4);
        click(root, R.id.btn_announcement);
        answerDialog("明天开会");
        awaitToast("公告已发布");
        // Read as bob, a plain member, to show the announcement was posted into the group chat as
        // a system message.
        JSONObject announcement = api("get_messages.php", "chat_type", "group", "user_id", id(bob), "target_id", group, "page_size", 10)
                .optJSONArray("data").optJSONObject(0);
        assertEquals("群公告：明天开会", announcement.optString("content"));
        assertEquals("system", announcement.optString("msg_type"));
        click(root, R.id.switch_allow_invite);
        awaitToast("已禁止成员邀请");
        assertEquals(0, info(group, alice).optJSONObject("data").optInt("allow_invite"));

        // Rows are expected as alice, bob, carol, then the invited dave; each tap opens that
        // member's action list.
        row(members, 1).performClick();
        choose("设为管理员");
        awaitToast("操作成功");
        await(() -> text(row(members, 1), R.id.tv_role).equals("管理员"));
        row(members, 2).performClick();
        choose("禁言");
        awaitToast("已禁言");
        // A muted member shows the mute label in the role slot.
        await(() -> text(row(members, 2), R.id.tv_role).equals("禁言"));
        row(members, 3).performClick();
        choose("踢出群聊");
        // Kicking needs a second confirmation, as does the transfer below.
        choose(null);
        awaitToast("已移出群聊");
        await(() -> members.getCount() == 3);
        row(members, 1).performClick();
        choose("转让群主");
        choose(null);
        awaitToast("群主转让成功");
        // After the transfer alice is a plain member, so her leave button only leaves.
        await(() -> text(root, R.id.btn_leave_group).equals("退出群聊"));

        click(root, R.id.btn_edit_name);
        // The role check happens without a request, so the refusal toast is there at once.
        assertEquals("只有群主或管理员可以修改群名", toast());
        click(root, R.id.btn_leave_group);
        choose(null);
        awaitToast("已退出群聊");
        assertTrue(settings.isFinishing());

        GroupSettingsActivity owner = start(GroupSettingsActivity.class, "my_user_id", id(bob), "group_id", group);
        View ownerRoot = owner.getWindow().getDecorView();
        // bob, now owner, sees the dissolve label.
        await(() -> text(ownerRoot, R.id.btn_leave_group).equals("解散群聊"));
        click(ownerRoot, R.id.btn_leave_group);
        choose(null);
        awaitToast("群聊已解散");
        // Once dissolved, group_info answers with a msg instead of data.
        assertEquals("群聊不存在", info(group, bob).optString("msg"));
    }

    private static List<String> menu(ListView members, int position) {
        // Opens the member's action dialog and reads its labels in order; the dialog stays open
        // for a later choose.
        row(members, position).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) labels.add((String) items.getItemAtPosition(i));
        return labels;
    }

    @Test
    public void anAdminActsOnMembersOnlyAndAnyMemberOpensProfiles() {
        JSONObject alice = user("alice"), bob = user("bob"), carol = user("carol"), dave = user("dave");
        int group = api("create_group.php", "owner_id", id(alice), "group_name", "群聊",
                "member_ids", id(bob) + "," + id(carol) + "," + id(dave)).optJSONObject("data").optInt("group_id");
        for (JSONObject admin : new JSONObject[]{bob, dave}) {
            // bob and dave both become admins, so bob's view sets an admin against a plain member,
            // a fellow admin and the owner.
            api("set_admin.php", "group_id", group, "operator_id", id(alice), "target_id", id(admin), "action", "set_admin");
        }
        GroupSettingsActivity settings = start(GroupSettingsActivity.class, "my_user_id", id(bob), "group_id", group);
        ListView members = settings.findViewById(R.id.lv_members);
        await(() -> members.getCount() == 4);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_allow_invite).getVisibility());
        // An admin may mute and kick a plain member only; a fellow admin or the owner offers just
        // the profile entry.
        assertEquals(List.of("查看资料", "禁言", "踢出群聊"), menu(members, 2));
        assertEquals(List.of("查看资料"), menu(members, 3));
        assertEquals(List.of("查看资料"), menu(members, 0));
        // Chooses from the owner's menu, still the latest dialog.
        choose("查看资料");
        Intent profile = next(settings);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(alice), profile.getIntExtra("target_id", 0));
    }
}
