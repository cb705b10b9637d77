/*
 * Shows one private or group conversation and keeps it current by polling. onCreate reads chat
 * type, own id, target id and title from the intent, offers a group settings screen for group
 * chats, and starts a handler loop that calls loadMessages every three seconds until onDestroy
 * clears it. loadMessages fetches up to 100 messages, replaces the whole list, and keeps the view
 * at the bottom only if it was already there. sendMessage posts the typed text and then triggers a
 * reload. MessageAdapter chooses a row layout per message: system notice, the user's own message
 * on the right, or others' messages on the left.
 */
package com.brinozo.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    private String chatType, targetName;
    private int myUserId, targetId;
    private ListView listView;
    private EditText etInput;
    private ImageButton btnSend;
    private MessageAdapter adapter;
    /**
     * Replaced wholesale by loadMessages and read by position in the adapter.
     */
    private List<JSONObject> messages = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Prevents overlapping fetches: a poll tick or a post-send reload that arrives while a request
     * is in flight is dropped.
     */
    private boolean isLoading = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用全面屏显示
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chat);

        // "group" here turns on the settings entry and the per-message sender names; any other
        // value is treated as a one-to-one chat.
        chatType = getIntent().getStringExtra("chat_type");
        myUserId = getIntent().getIntExtra("my_user_id", 0);
        targetId = getIntent().getIntExtra("target_id", 0);
        targetName = getIntent().getStringExtra("target_name");

        TextView tvTitle = findViewById(R.id.tv_chat_title);
        if (tvTitle != null) tvTitle.setText(targetName);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 群聊设置按钮
        ImageButton btnGroupSettings = findViewById(R.id.btn_group_settings);
        // Both the button and the title open the same settings screen, passing the target id as
        // the group id.
        if ("group".equals(chatType)) {
            if (btnGroupSettings != null) {
                btnGroupSettings.setVisibility(View.VISIBLE);
                btnGroupSettings.setOnClickListener(v -> {
                    Intent intent = new Intent(ChatActivity.this, GroupSettingsActivity.class);
                    intent.putExtra("my_user_id", myUserId);
                    intent.putExtra("group_id", targetId);
                    startActivity(intent);
                });
            }
            // 同时支持点击标题
            if (tvTitle != null) {
                tvTitle.setOnClickListener(v -> {
                    Intent intent = new Intent(ChatActivity.this, GroupSettingsActivity.class);
                    intent.putExtra("my_user_id", myUserId);
                    intent.putExtra("group_id", targetId);
                    startActivity(intent);
                });
            }
        }

        listView = findViewById(R.id.lv_messages);
        etInput = findViewById(R.id.et_input);
        btnSend = findViewById(R.id.btn_send);

        adapter = new MessageAdapter();
        listView.setAdapter(adapter);

        btnSend.setOnClickListener(v -> sendMessage());

        // 自动刷新消息
        loadMessages();
        // The first fetch runs immediately above; this runnable re-posts itself after each run,
        // giving a fixed three-second poll.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                loadMessages();
                handler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clearing all callbacks stops the self-reposting runnable, otherwise polling would go on
        // after the screen closes.
        handler.removeCallbacksAndMessages(null);
    }

    private void loadMessages() {
        if (isLoading) return;
        isLoading = true;

        Map<String, String> params = new HashMap<>();
        params.put("chat_type", chatType);
        params.put("user_id", String.valueOf(myUserId));
        params.put("target_id", String.valueOf(targetId));
        params.put("page_size", "100");

        ApiClient.post("get_messages.php", params, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // Reset before parsing so that a failure while parsing still lets later polls run.
                isLoading = false;
                try {
                    JSONArray arr = json.optJSONArray("data");
                    // Measured against the old list before it is cleared. Example: 20 messages
                    // with the last visible at 19 counts as bottom, so after a reload to 21 rows
                    // the list moves to 20; if the user had scrolled up to 10, the position is
                    // left alone.
                    boolean atBottom = listView.getLastVisiblePosition() >= messages.size() - 1;
                    messages.clear();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            messages.add(arr.getJSONObject(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    if (atBottom) listView.setSelection(messages.size() - 1);
                } catch (Exception e) {}
            }
            // Clearing the flag on error lets the next poll tick try again.
            @Override public void onError(String msg) { isLoading = false; }
        });
    }

    private void sendMessage() {
        String content = etInput.getText().toString().trim();
        if (content.isEmpty()) { Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show(); return; }

        Map<String, String> params = new HashMap<>();
        params.put("chat_type", chatType);
        params.put("sender_id", String.valueOf(myUserId));
        params.put("receiver_id", String.valueOf(targetId));
        params.put("content", content);
        params.put("msg_type", "text");

        ApiClient.post("send_message.php", params, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // The input is cleared only on success, so the text stays for a retry after an
                // error; the reload is skipped if a poll is still in flight, and the next tick
                // picks up the message.
                etInput.setText("");
                loadMessages();
            }
            @Override public void onError(String msg) {
                Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 消息适配器
    private class MessageAdapter extends BaseAdapter {
        private static final int TYPE_LEFT = 0;
        private static final int TYPE_RIGHT = 1;
        private static final int TYPE_SYSTEM = 2;

        /**
         * Must equal the number of TYPE_ values so ListView recycles a row only into one of the
         * same layout.
         */
        @Override public int getViewTypeCount() { return 3; }

        @Override public int getItemViewType(int position) {
            JSONObject msg = messages.get(position);
            String msgType = msg.optString("msg_type");
            if ("system".equals(msgType)) return TYPE_SYSTEM;
            // Rows whose sender_id equals the user's own id go right; a missing sender_id reads as
            // 0.
            return msg.optInt("sender_id") == myUserId ? TYPE_RIGHT : TYPE_LEFT;
        }

        @Override public int getCount() { return messages.size(); }
        @Override public Object getItem(int position) { return messages.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject msg = messages.get(position);
            int type = getItemViewType(position);

            // Recycled views can be reused as they are, since ListView hands back only views of
            // the same type.
            if (convertView == null) {
                int layoutRes;
                if (type == TYPE_RIGHT) layoutRes = R.layout.item_msg_right;
                else if (type == TYPE_LEFT) layoutRes = R.layout.item_msg_left;
                else layoutRes = R.layout.item_msg_system;
                convertView = getLayoutInflater().inflate(layoutRes, parent, false);
            }

            if (type == TYPE_SYSTEM) {
                TextView tvSys = convertView.findViewById(R.id.tv_sys_msg);
                tvSys.setText(msg.optString("content"));
            } else {
                TextView tvContent = convertView.findViewById(R.id.tv_msg_content);
                tvContent.setText(msg.optString("content"));

                if (type == TYPE_LEFT) {
                    TextView tvName = convertView.findViewById(R.id.tv_sender_name);
                    View avatar = convertView.findViewById(R.id.v_sender_avatar);
                    // Names are shown only in group chats; one-to-one rows hide the label.
                    if (chatType.equals("group")) {
                        tvName.setVisibility(View.VISIBLE);
                        tvName.setText(msg.optString("sender_name", "用户"));
                    } else {
                        tvName.setVisibility(View.GONE);
                    }
                    // A missing colour uses the default; an unparsable one is ignored, so a
                    // recycled row keeps the colour it had before.
                    String color = msg.optString("avatar_color", "#7C4DFF");
                    try { avatar.setBackgroundColor(Color.parseColor(color)); } catch (Exception e) {}
                }
            }
            return convertView;
        }
    }
}
