/*
 * Lets the current user look up another user by a typed ID and send them a friend request.
 * onCreate reads the caller's own id from the intent, wires the search and add buttons, and hides
 * the result card. searchUser posts the typed ID and, on success, stores the found account's
 * numeric id, fills the card, and sets the add button from the reply. addFriend relies on that
 * order: it sends nothing until a search has stored a positive id.
 */
package com.brinozo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity {
    private int myUserId;
    private EditText etUserId;
    private Button btnSearch;
    private View resultCard;
    private TextView tvResultName;
    private TextView tvResultId;
    private Button btnAdd;
    /**
     * Numeric id of the last user a search found; 0 means none yet, which makes addFriend do
     * nothing.
     */
    private int searchedUserId = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用全面屏显示
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_add_friend);

        // Falls back to 0 when the extra is missing, and that 0 is then sent as the caller's id in
        // both requests.
        myUserId = getIntent().getIntExtra("my_user_id", 0);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        etUserId = findViewById(R.id.et_user_id);
        btnSearch = findViewById(R.id.btn_search);
        resultCard = findViewById(R.id.result_card);
        tvResultName = findViewById(R.id.tv_result_name);
        tvResultId = findViewById(R.id.tv_result_id);
        btnAdd = findViewById(R.id.btn_add_friend);

        // Kept hidden so the add button cannot be pressed before a search has filled
        // searchedUserId.
        resultCard.setVisibility(View.GONE);

        btnSearch.setOnClickListener(v -> searchUser());
        btnAdd.setOnClickListener(v -> addFriend());
    }

    private void searchUser() {
        String uid = etUserId.getText().toString().trim();
        if (uid.isEmpty()) { Toast.makeText(this, "请输入用户ID", Toast.LENGTH_SHORT).show(); return; }

        Map<String, String> params = new HashMap<>();
        params.put("user_id", uid);
        // The caller's own id is sent with the typed ID; the reply's is_friend field drives the
        // button state below.
        params.put("my_id", String.valueOf(myUserId));

        ApiClient.post("search_user.php", params, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // The stored value comes from "id", not from the displayed "user_id"; optInt
                    // yields 0 when it is absent, so addFriend's guard then blocks the request.
                    searchedUserId = data.optInt("id");
                    tvResultName.setText(data.optString("nickname"));
                    tvResultId.setText("ID: " + data.optString("user_id"));
                    resultCard.setVisibility(View.VISIBLE);

                    // Only exactly 1 counts as already friends; any other or missing value
                    // re-enables the button, so each new search resets the state an earlier one
                    // left.
                    if (data.optInt("is_friend") == 1) {
                        btnAdd.setText("已是好友");
                        btnAdd.setEnabled(false);
                    } else {
                        btnAdd.setText("添加好友");
                        btnAdd.setEnabled(true);
                    }
                } catch (Exception e) {}
            }
            @Override public void onError(String msg) {
                Toast.makeText(AddFriendActivity.this, msg, Toast.LENGTH_SHORT).show();
                // Hiding the card on failure also hides the add button for the previous result.
                resultCard.setVisibility(View.GONE);
            }
        });
    }

    private void addFriend() {
        if (searchedUserId <= 0) return;
        Map<String, String> params = new HashMap<>();
        // Here user_id carries the caller's own id, whereas in searchUser it carries the typed ID.
        params.put("user_id", String.valueOf(myUserId));
        params.put("friend_id", String.valueOf(searchedUserId));

        ApiClient.post("add_friend.php", params, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                Toast.makeText(AddFriendActivity.this, "好友申请已发送", Toast.LENGTH_SHORT).show();
                // Disabling the button stops repeat requests until a new search re-enables it.
                btnAdd.setText("已发送申请");
                btnAdd.setEnabled(false);
            }
            @Override public void onError(String msg) {
                Toast.makeText(AddFriendActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
