/*
 * Walks the friend flows: the contacts page, searching and requesting by public ID, accepting
 * requests, and a friend's profile actions. Each test seeds users and friendships through api
 * calls, drives the screen, then checks the stored state with friends, so both the view and the
 * server side are verified.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FriendsTest extends BackendTest {

    private static JSONArray friends(JSONObject user) {
        // Null when the reply has no data array, as with a refusal.
        return api("friend_list.php", "user_id", id(user)).optJSONArray("data");
    }

    @Test
    public void contactsListFriendsUnderTheNewFriendsRow() {
        JSONObject alice = user("alice"), bob = user("bob");
        befriend(alice, bob);
        HomeActivity home = start(HomeActivity.class, "user_id", id(alice), "username", "alice");
        ListView list = open(home, R.id.nav_contacts, 2).findViewById(R.id.lv_contacts);
        // Two rows: the fixed new-friends header, then bob.
        await(() -> list.getCount() == 2);
        View header = row(list, 0), friend = row(list, 1);
        assertEquals("新的朋友", text(header, R.id.tv_header_title));
        assertEquals("bob", text(friend, R.id.tv_friend_name));
        // Friends are listed under their public ID, the login's "user_id", not the numeric id.
        assertEquals("ID: " + bob.optString("user_id"), text(friend, R.id.tv_friend_userid));

        // The header row handles its own click; an item click on position 0 is expected to start
        // nothing.
        header.performClick();
        assertEquals(FriendRequestsActivity.class.getName(), next(home).getComponent().getClassName());
        list.performItemClick(null, 0, 0);
        assertNull(next(home));
        list.performItemClick(null, 1, 1);
        Intent profile = next(home);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(bob), profile.getIntExtra("target_id", 0));
        assertEquals(id(alice), profile.getIntExtra("my_user_id", 0));
    }

    @Test
    public void addFriendFindsByPublicIdAndSendsTheRequest() {
        JSONObject alice = user("alice"), bob = user("bob"), carol = user("carol");
        befriend(alice, carol);
        AddFriendActivity add = start(AddFriendActivity.class, "my_user_id", id(alice));
        View root = add.getWindow().getDecorView(), card = root.findViewById(R.id.result_card);
        // The result card stays hidden until a search finds someone.
        assertEquals(View.GONE, card.getVisibility());

        type(root, R.id.et_user_id, bob.optString("user_id"));
        click(root, R.id.btn_search);
        await(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("bob", text(root, R.id.tv_result_name));
        assertEquals("ID: " + bob.optString("user_id"), text(root, R.id.tv_result_id));
        click(root, R.id.btn_add_friend);
        awaitToast("好友申请已发送");
        // After sending, the button is relabelled and disabled so the request can't be sent twice.
        assertEquals("已发送申请", text(root, R.id.btn_add_friend));
        assertFalse(root.findViewById(R.id.btn_add_friend).isEnabled());
        // The request reached bob carrying alice's nickname.
        assertEquals("alice", api("friend_requests.php", "user_id", id(bob)).optJSONArray("data").optJSONObject(0).optString("nickname"));

        // An ID no seeded user has; the card hides again after the earlier hit.
        type(root, R.id.et_user_id, "99999");
        click(root, R.id.btn_search);
        awaitToast("用户不存在");
        assertEquals(View.GONE, card.getVisibility());

        type(root, R.id.et_user_id, carol.optString("user_id"));
        click(root, R.id.btn_search);
        // An existing friend gets the disabled already-friends label instead of the add action.
        await(() -> text(root, R.id.btn_add_friend).equals("已是好友"));
        assertFalse(root.findViewById(R.id.btn_add_friend).isEnabled());
    }

    @Test
    public void acceptingARequestMakesBothFriends() throws InterruptedException {
        JSONObject alice = user("alice"), bob = user("bob"), carol = user("carol");
        api("add_friend.php", "user_id", id(bob), "friend_id", id(alice));
        api("add_friend.php", "user_id", id(carol), "friend_id", id(alice));
        FriendRequestsActivity requests = start(FriendRequestsActivity.class, "my_user_id", id(alice));
        ListView list = requests.findViewById(R.id.lv_requests);
        await(() -> list.getCount() == 2);
        View row = row(list, 0);
        assertEquals("bob", text(row, R.id.tv_req_name));
        assertEquals("ID: " + bob.optString("user_id"), text(row, R.id.tv_req_id));
        // The second row is accepted before the first reply is in: each reply drops its own row
        click(row, R.id.btn_accept);
        // Sleeps, for at most five seconds, until the first accept's reply is queued on the main
        // looper but not yet run, so the second click lands while that reply is pending.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // row(list, 1) still finds carol because the first reply has not removed bob's row yet.
        click(row(list, 1), R.id.btn_accept);
        await(() -> list.getCount() == 0);
        assertEquals("已同意", toast());
        // Acceptance is two-way: each side lists the other.
        assertEquals(id(bob), friends(alice).optJSONObject(0).optInt("friend_id"));
        assertEquals(id(alice), friends(bob).optJSONObject(0).optInt("friend_id"));
        assertEquals(2, friends(alice).length());
    }

    @Test
    public void profileRemarksChatsAndDeletesAFriendAndHidesThemForOthers() {
        JSONObject alice = user("alice"), bob = user("bob"), carol = user("carol");
        befriend(alice, bob);
        UserProfileActivity profile = start(UserProfileActivity.class, "my_user_id", id(alice), "target_id", id(bob));
        View root = profile.getWindow().getDecorView();
        // The delete button appearing shows the friendship has been confirmed.
        await(() -> root.findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE);
        assertEquals("bob", text(root, R.id.tv_profile_name));
        assertEquals("ID: " + bob.optString("user_id"), text(root, R.id.tv_profile_id));
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_chat).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_remark).getVisibility());

        // The remark is set through the input dialog and replaces the shown name.
        click(root, R.id.btn_remark);
        answerDialog("老王");
        awaitToast("备注已更新");
        assertEquals("老王", text(root, R.id.tv_profile_name));
        assertEquals("老王", friends(alice).optJSONObject(0).optString("display_name"));
        click(root, R.id.btn_chat);
        Intent chat = next(profile);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(bob), chat.getIntExtra("target_id", 0));
        // A chat opened from the profile uses the remark as its title.
        assertEquals("老王", chat.getStringExtra("target_name"));

        click(root, R.id.btn_delete);
        // Confirms the delete dialog.
        choose(null);
        awaitToast("已删除好友");
        assertTrue(profile.isFinishing());
        // Deleting removes the friendship on both sides.
        assertEquals(0, friends(alice).length());
        assertEquals(0, friends(bob).length());

        UserProfileActivity stranger = start(UserProfileActivity.class, "my_user_id", id(alice), "target_id", id(carol));
        View other = stranger.getWindow().getDecorView();
        await(() -> text(other, R.id.tv_profile_name).equals("carol"));
        // For a non-friend all three friend actions stay hidden.
        for (int button : new int[]{R.id.btn_chat, R.id.btn_remark, R.id.btn_delete}) {
            assertEquals(View.GONE, other.findViewById(button).getVisibility());
        }
    }
}
