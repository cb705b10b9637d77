/*
 * Shows the signed-in user's conversations, fetched from chat_list.php, together with a notice
 * banner filled from get_notice.php. Tapping a row opens ChatActivity, and a popup menu leads to
 * group creation and friend search. The user id arrives in the fragment arguments, is sent with
 * each list request and is passed on as my_user_id. chatList is the single data store: the loader
 * callback clears and refills it and notifies ChatAdapter, which reads it directly, and the click
 * handler indexes it by position. Both loaders run when the view is created and again on every
 * resume.
 */
package com.brinozo.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListFragment extends Fragment {

    private ListView listView;
    private ChatAdapter adapter;
    /**
     * Holds one server JSON object per conversation in display order. The adapter and the click
     * handler both read it by position, so it should change only together with
     * notifyDataSetChanged.
     */
    private List<JSONObject> chatList = new ArrayList<>();
    /**
     * Stays 0 when no arguments are supplied, and that 0 is then sent to the server and passed to
     * every screen started from here.
     */
    private int myUserId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        if (getArguments() != null) {
            myUserId = getArguments().getInt("user_id", 0);
        }

        listView = view.findViewById(R.id.lv_chat_list);
        adapter = new ChatAdapter();
        listView.setAdapter(adapter);

        // 加载公告
        loadNotice(view);

        // 添加按钮
        View btnAdd = view.findViewById(R.id.btn_add);
        if (btnAdd != null) {
            btnAdd.setOnClickListener(v -> showAddMenu());
        }

        // 点击会话，跳转到ChatActivity
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The list has no header views, so the click position indexes chatList directly.
            JSONObject chat = chatList.get(position);
            // Rows without the key count as single chats, and any other value takes the group
            // branch below.
            String chatType = chat.optString("chat_type", "single");
            Intent intent = new Intent(getContext(), ChatActivity.class);

            intent.putExtra("chat_type", chatType);
            intent.putExtra("my_user_id", myUserId);

            if (chatType.equals("single")) {
                // 单聊：target是对方用户
                intent.putExtra("target_id", chat.optInt("friend_id"));
                intent.putExtra("target_name", chat.optString("display_name"));
                intent.putExtra("target_avatar", chat.optString("avatar_color"));
            } else {
                // 群聊：target是群
                intent.putExtra("target_id", chat.optInt("group_id"));
                intent.putExtra("target_name", chat.optString("group_name"));
                intent.putExtra("target_avatar", chat.optString("avatar_color"));
            }

            startActivity(intent);
        });

        loadChatList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 每次恢复显示时刷新会话列表和公告
        loadChatList();
        if (getView() != null) {
            loadNotice(getView());
        }
    }

    private void loadNotice(View view) {
        // The callback captures the view, so the banner is looked up in the same layout that asked
        // for it. The empty map sends no parameters.
        ApiClient.post("get_notice.php", new HashMap<>(), new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.optJSONObject("data");
                    View noticeBanner = view.findViewById(R.id.notice_banner);
                    TextView tvContent = view.findViewById(R.id.tv_notice_content);

                    // If the response has no data object, or the layout lacks either banner view,
                    // the banner keeps whatever state it already had.
                    if (data != null && noticeBanner != null && tvContent != null) {
                        String content = data.optString("content", "");
                        // An empty content string hides the banner, so a notice cleared on the
                        // server disappears on the next resume.
                        if (!content.isEmpty()) {
                            tvContent.setText(content);
                            noticeBanner.setVisibility(View.VISIBLE);
                        } else {
                            noticeBanner.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ignored) {}
            }
            @Override
            public void onError(String msg) {}
        });
    }

    // 弹出气泡悬浮菜单
    private void showAddMenu() {
        // The button is found again from the current view rather than kept in a field, and nothing
        // is shown once the view is gone.
        View btnAdd = getView() != null ? getView().findViewById(R.id.btn_add) : null;
        if (btnAdd == null) return;

        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_add_menu, null);
        // Passing true makes the popup focusable, so a tap outside it or the back key dismisses
        // it. The transparent background leaves the menu layout to draw its own shape.
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setElevation(20f);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        // 扫一扫
        popupView.findViewById(R.id.menu_scan).setOnClickListener(v -> {
            popupWindow.dismiss();
            Toast.makeText(getContext(), "扫码功能开发中", Toast.LENGTH_SHORT).show();
        });

        // 创建群聊
        popupView.findViewById(R.id.menu_group).setOnClickListener(v -> {
            popupWindow.dismiss();
            Intent intent = new Intent(getContext(), CreateGroupActivity.class);
            intent.putExtra("my_user_id", myUserId);
            startActivity(intent);
        });

        // 添加好友
        popupView.findViewById(R.id.menu_add_friend).setOnClickListener(v -> {
            popupWindow.dismiss();
            Intent intent = new Intent(getContext(), AddFriendActivity.class);
            intent.putExtra("my_user_id", myUserId);
            startActivity(intent);
        });

        int[] location = new int[2];
        btnAdd.getLocationOnScreen(location);
        // Puts the popup's top-left corner 140 pixels left of the button and 8 pixels below its
        // bottom edge. For a button at screen (900, 60) with height 100, the popup opens at (760,
        // 168).
        int x = location[0] - 140;
        int y = location[1] + btnAdd.getHeight() + 8;
        popupWindow.showAtLocation(btnAdd, Gravity.NO_GRAVITY, x, y);
    }

    public void loadChatList() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(myUserId));

        ApiClient.post("chat_list.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray arr = json.optJSONArray("data");
                    // Clearing before refilling makes each successful response replace the whole
                    // list, so the overlapping loads from onCreateView and onResume do not
                    // duplicate rows. A response with no data array leaves the list empty.
                    chatList.clear();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            chatList.add(arr.getJSONObject(i));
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
     * Binds each chatList entry to a recycled item_chat row. Every field is set on every bind, so
     * a reused row never keeps another conversation's values.
     */
    private class ChatAdapter extends BaseAdapter {
        @Override public int getCount() { return chatList.size(); }
        @Override public Object getItem(int i) { return chatList.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_chat, parent, false);
            }

            JSONObject chat = chatList.get(position);
            TextView tvName = convertView.findViewById(R.id.tv_chat_name);
            TextView tvMsg = convertView.findViewById(R.id.tv_chat_msg);
            TextView tvTime = convertView.findViewById(R.id.tv_chat_time);
            View vAvatar = convertView.findViewById(R.id.v_chat_avatar);
            TextView tvUnread = convertView.findViewById(R.id.tv_unread);

            tvName.setText(chat.optString("display_name"));
            tvMsg.setText(chat.optString("last_msg"));

            // 简单处理时间显示
            String time = chat.optString("last_time", "");
            // Only values of at least 16 characters are cut. For a yyyy-MM-dd HH:mm:ss string,
            // characters 5 to 15 are kept; shorter or empty values are shown unchanged.
            if (time.length() >= 16) {
                tvTime.setText(time.substring(5, 16)); // 显示 MM-dd HH:mm
            } else {
                tvTime.setText(time);
            }

            // 未读数
            int unread = chat.optInt("unread", 0);
            // The else branch is needed because a recycled row may still carry a badge from an
            // earlier conversation.
            if (unread > 0) {
                tvUnread.setVisibility(View.VISIBLE);
                tvUnread.setText(String.valueOf(unread));
            } else {
                tvUnread.setVisibility(View.GONE);
            }

            // 头像颜色
            String color = chat.optString("avatar_color", "#7C4DFF");
            // parseColor throws for a string it cannot read. The exception is swallowed, and the
            // row keeps its current background.
            try {
                vAvatar.setBackgroundColor(Color.parseColor(color));
            } catch (Exception ignored) {}

            return convertView;
        }
    }
}
