/*
 * Lets the user check friends loaded from friend_list.php, creates a group with them through
 * create_group.php, then opens the new group in ChatActivity. The adapter reads friendList to
 * build rows and writes the picks into selectedIds, which createGroup turns into a comma-separated
 * member list. The user id comes from the my_user_id intent extra and is sent both when listing
 * friends and as the group owner.
 */
package com.brinozo.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity {

    private ListView listView;
    private Button btnCreate;
    private FriendAdapter adapter;
    private List<JSONObject> friendList = new ArrayList<>();
    /**
     * Holds the friend_id values of checked rows, in the order they were checked and without
     * repeats. It outlives row recycling, so it, not the checkboxes, is what records the
     * selection.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private int myUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window be laid out past the screen edges and under the
        // system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_create_group);

        myUserId = getIntent().getIntExtra("my_user_id", 0);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        listView = findViewById(R.id.lv_friends);
        btnCreate = findViewById(R.id.btn_create);

        adapter = new FriendAdapter();
        listView.setAdapter(adapter);

        btnCreate.setOnClickListener(v -> createGroup());

        loadFriends();
    }

    private void loadFriends() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(myUserId));

        ApiClient.post("friend_list.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray arr = json.optJSONArray("data");
                    // Each successful response replaces the whole list. selectedIds is left as it
                    // is, so picks survive a reload.
                    friendList.clear();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            friendList.add(arr.getJSONObject(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception ignored) {}
            }
            @Override
            public void onError(String msg) {
                // Shows the server's error text as a short toast, and the list keeps its previous
                // contents.
                Toast.makeText(CreateGroupActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createGroup() {
        // With nothing selected, no request is sent.
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "请至少选择一个好友", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Joins the ids with commas and no trailing separator: picks 12, 7 and 30 give "12,7,30".
        for (int i = 0; i < selectedIds.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(selectedIds.get(i));
        }

        Map<String, String> params = new HashMap<>();
        params.put("owner_id", String.valueOf(myUserId));
        // The name sent to the server is the fixed string that is used again as the chat title
        // below.
        params.put("group_name", "群聊");
        params.put("member_ids", sb.toString());

        ApiClient.post("create_group.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // getJSONObject throws when data is missing. Control then reaches the catch,
                    // which closes this screen without opening the chat.
                    JSONObject data = json.getJSONObject("data");
                    // optInt yields 0 when group_id is absent.
                    int groupId = data.optInt("group_id");
                    Toast.makeText(CreateGroupActivity.this, "群创建成功", Toast.LENGTH_SHORT).show();
                    // 进入群聊页
                    Intent intent = new Intent(CreateGroupActivity.this, ChatActivity.class);
                    intent.putExtra("chat_type", "group");
                    intent.putExtra("my_user_id", myUserId);
                    intent.putExtra("target_id", groupId);
                    intent.putExtra("target_name", "群聊");
                    startActivity(intent);
                    // Finishing after starting the chat takes this picker off the back stack, so
                    // going back from the new chat skips it.
                    finish();
                } catch (Exception e) {
                    finish();
                }
            }
            @Override
            public void onError(String msg) {
                Toast.makeText(CreateGroupActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class FriendAdapter extends BaseAdapter {
        @Override public int getCount() { return friendList.size(); }
        @Override public Object getItem(int i) { return friendList.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CreateGroupActivity.this)
                    .inflate(R.layout.item_select_friend, parent, false);
            }

            JSONObject friend = friendList.get(position);
            TextView tvName = convertView.findViewById(R.id.tv_name);
            View vAvatar = convertView.findViewById(R.id.v_avatar);
            CheckBox cb = convertView.findViewById(R.id.checkbox);

            int friendId = friend.optInt("friend_id");
            tvName.setText(friend.optString("display_name"));

            String color = friend.optString("avatar_color", "#7C4DFF");
            try { vAvatar.setBackgroundColor(Color.parseColor(color)); } catch (Exception ignored) {}

            // 复用视图时先移除旧监听，避免误改其他好友的选中状态
            cb.setOnCheckedChangeListener(null);
            // The tick comes from selectedIds rather than from the recycled box, so a friend
            // scrolled out of view and back keeps its state.
            cb.setChecked(selectedIds.contains(friendId));
            // The listener captures this row's friendId, so each rebind installs a listener for
            // the friend now shown.
            cb.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) {
                    if (!selectedIds.contains(friendId)) selectedIds.add(friendId);
                } else {
                    // The Integer cast selects remove(Object). Without it, a friendId of 5 would
                    // be taken as an index and would remove the sixth selected entry, or throw.
                    selectedIds.remove((Integer) friendId);
                }
            });

            // Tapping anywhere on the row toggles the box, which fires the listener above and so
            // updates selectedIds.
            convertView.setOnClickListener(v -> cb.toggle());
            return convertView;
        }
    }
}
