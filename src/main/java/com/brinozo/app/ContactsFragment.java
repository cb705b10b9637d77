/*
 * Lists the user's friends from friend_list.php below a fixed "new friends" header row. The header
 * opens FriendRequestsActivity and each friend row opens UserProfileActivity. friendList holds one
 * JSON object per friend; the loader clears and refills it and notifies FriendAdapter, which reads
 * it by adapter position. The list loads when the view is created and again on each resume, so
 * changes made in the opened screens show up on return.
 */
package com.brinozo.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsFragment extends Fragment {

    private ListView listView;
    private FriendAdapter adapter;
    private List<JSONObject> friendList = new ArrayList<>();
    /**
     * Stays 0 when the fragment has no arguments. That value is then sent to friend_list.php and
     * passed on as my_user_id.
     */
    private int myUserId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        if (getArguments() != null) {
            myUserId = getArguments().getInt("user_id", 0);
        }

        listView = view.findViewById(R.id.lv_contacts);
        adapter = new FriendAdapter();
        listView.setAdapter(adapter);

        // 添加新朋友入口
        View headerNewFriends = inflater.inflate(R.layout.item_contact_header, listView, false);
        TextView tvNewFriend = headerNewFriends.findViewById(R.id.tv_header_title);
        tvNewFriend.setText("新的朋友");
        headerNewFriends.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), FriendRequestsActivity.class);
            intent.putExtra("my_user_id", myUserId);
            startActivity(intent);
        });
        listView.addHeaderView(headerNewFriends);

        // 点击好友跳转资料页
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Click positions count header views, but friendList does not. With one header,
            // position 0 is the header and is ignored, while position 3 reads friendList index 2.
            int headerCount = listView.getHeaderViewsCount();
            if (position < headerCount) return;

            JSONObject friend = friendList.get(position - headerCount);
            Intent intent = new Intent(getContext(), UserProfileActivity.class);
            // The profile is opened with friend_id, whereas the row text shows the user_id field.
            intent.putExtra("target_id", friend.optInt("friend_id"));
            intent.putExtra("my_user_id", myUserId);
            startActivity(intent);
        });

        loadFriendList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here brings in friends accepted on the requests screen once the user comes
        // back.
        loadFriendList();
    }

    private void loadFriendList() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(myUserId));

        ApiClient.post("friend_list.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray arr = json.optJSONArray("data");
                    // Each successful response replaces the whole list, and a missing data array
                    // leaves it empty.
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
            public void onError(String msg) {}
        });
    }

    /**
     * Once headers exist, ListView wraps this adapter and offsets positions past the header, so
     * getView indexes friendList directly.
     */
    private class FriendAdapter extends BaseAdapter {
        @Override public int getCount() { return friendList.size(); }
        @Override public Object getItem(int i) { return friendList.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_friend, parent, false);
            }

            JSONObject friend = friendList.get(position);
            TextView tvName = convertView.findViewById(R.id.tv_friend_name);
            TextView tvUserId = convertView.findViewById(R.id.tv_friend_userid);
            View vAvatar = convertView.findViewById(R.id.v_friend_avatar);

            tvName.setText(friend.optString("display_name"));
            tvUserId.setText("ID: " + friend.optString("user_id"));

            String color = friend.optString("avatar_color", "#7C4DFF");
            // A color string that parseColor cannot read is ignored, and the row keeps its current
            // background.
            try {
                vAvatar.setBackgroundColor(Color.parseColor(color));
            } catch (Exception ignored) {}

            return convertView;
        }
    }
}
