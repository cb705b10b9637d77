/*
 * Shows another user's profile fetched from the server and, when the server reports a friendship,
 * offers a one-to-one chat, a remark name and friend removal. Both user ids arrive in the
 * launching intent and go out with every request. loadProfile fills the views and sets the
 * buttons' visibility. A saved remark triggers a fresh loadProfile, while a successful deletion
 * closes the screen.
 */
package com.brinozo.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity {
    /**
     * Both ids default to 0 when the intent lacks the extra. They are read once in onCreate and
     * reused by every request and by the chat intent.
     */
    private int myUserId, targetId;
    /**
     * Set only from the profile response, where is_friend 1 means friend. Any other value, or a
     * missing field (optInt gives 0), counts as not a friend.
     */
    private boolean isFriend = false;
    private TextView tvName, tvUserId;
    private View avatar;
    private Button btnChat, btnRemark, btnDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window lay out beyond the screen's normal bounds, such as under the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_user_profile);

        myUserId = getIntent().getIntExtra("my_user_id", 0);
        targetId = getIntent().getIntExtra("target_id", 0);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvName = findViewById(R.id.tv_profile_name);
        tvUserId = findViewById(R.id.tv_profile_id);
        avatar = findViewById(R.id.v_profile_avatar);
        btnChat = findViewById(R.id.btn_chat);
        btnRemark = findViewById(R.id.btn_remark);
        btnDelete = findViewById(R.id.btn_delete);

        btnChat.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chat_type", "single");
            intent.putExtra("my_user_id", myUserId);
            intent.putExtra("target_id", targetId);
            // The chat receives whatever name the view shows at tap time, so a remark name is
            // passed when one is displayed.
            intent.putExtra("target_name", tvName.getText().toString());
            startActivity(intent);
        });

        btnRemark.setOnClickListener(v -> showRemarkDialog());
        btnDelete.setOnClickListener(v -> showDeleteConfirm());

        // Button visibility is set only when the response arrives, so until then the buttons keep
        // their layout state.
        loadProfile();
    }

    private void loadProfile() {
        Map<String, String> params = new HashMap<>();
        params.put("target_id", String.valueOf(targetId));
        params.put("my_id", String.valueOf(myUserId));

        ApiClient.post("user_profile.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // 显示备注名，如果有的话
                    String displayName = data.optString("remark");
                    // optString returns an empty string for a missing key, so both a blank and an
                    // absent remark fall back to the nickname.
                    if (displayName.isEmpty()) displayName = data.optString("nickname");
                    tvName.setText(displayName);
                    tvUserId.setText("ID: " + data.optString("user_id"));
                    // For example, is_friend 1 shows all three action buttons, and 0 hides them.
                    isFriend = data.optInt("is_friend") == 1;

                    // The default colour applies only when the key is absent. A present value that
                    // Color.parseColor rejects throws, and the inner try keeps that from skipping
                    // the button setup below.
                    String color = data.optString("avatar_color", "#7C4DFF");
                    try { avatar.setBackgroundColor(Color.parseColor(color)); } catch (Exception ignored) {}

                    // Chat, remark and delete all require an existing friendship, so they are
                    // shown or hidden together.
                    if (isFriend) {
                        btnChat.setVisibility(View.VISIBLE);
                        btnRemark.setVisibility(View.VISIBLE);
                        btnDelete.setVisibility(View.VISIBLE);
                    } else {
                        btnChat.setVisibility(View.GONE);
                        btnRemark.setVisibility(View.GONE);
                        btnDelete.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(UserProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRemarkDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        EditText etInput = dialogView.findViewById(R.id.et_dialog_input);
        etInput.setHint("输入备注名");
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.GlassDialog)
                .setView(dialogView).setCancelable(true).create();
        dialogView.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            // Trimming turns whitespace-only input into an empty remark, which is still sent to
            // the server.
            String remark = etInput.getText().toString().trim();
            updateRemark(remark);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void updateRemark(String remark) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(myUserId));
        params.put("friend_id", String.valueOf(targetId));
        params.put("remark", remark);
        ApiClient.post("update_remark.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(UserProfileActivity.this, "备注已更新", Toast.LENGTH_SHORT).show();
                // An empty remark leaves the current name in place; the reload that follows then
                // shows the nickname through loadProfile's fallback.
                if (!remark.isEmpty()) tvName.setText(remark);
                // Reloading refreshes the name and the friend state from the server after the
                // change.
                loadProfile();
            }
            @Override
            public void onError(String msg) { Toast.makeText(UserProfileActivity.this, msg, Toast.LENGTH_SHORT).show(); }
        });
    }

    private void showDeleteConfirm() {
        new AlertDialog.Builder(this, R.style.GlassDialog)
                .setTitle("删除好友")
                .setMessage("确定要删除该好友吗？")
                .setPositiveButton("删除", (dialog, w) -> deleteFriend())
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteFriend() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(myUserId));
        params.put("friend_id", String.valueOf(targetId));
        ApiClient.post("delete_friend.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(UserProfileActivity.this, "已删除好友", Toast.LENGTH_SHORT).show();
                // The screen closes after deletion because its friend-only actions no longer
                // apply.
                finish();
            }
            @Override
            public void onError(String msg) { Toast.makeText(UserProfileActivity.this, msg, Toast.LENGTH_SHORT).show(); }
        });
    }
}
