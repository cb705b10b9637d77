/*
 * Shows the profile: name, ID, tcon count and Pro status, with nickname editing and card-code
 * redemption. Values reach the fields as fragment arguments or through updateUserInfo. The numeric
 * user id and the ID string are read from the user_info preferences that the login screen writes.
 * updateUI draws the screen from the fields, and each successful server call updates the fields
 * and preferences before calling it again. Cards and the activate button get glass backgrounds
 * under a BaseActivity, and the settings entry opens SettingsActivity.
 */
package com.brinozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private TextView tvUsername, tvUserId, tvProStatus, tvTcon, tvVipEnd;
    private EditText etCardCode;
    private Button btnActivate;

    /**
     * These fields mirror the argument keys: tcon comes from "gold", isPro from "is_vip" (only 1
     * means Pro), and proEndTime from "vip_end_time".
     */
    private String username;
    private int tcon;
    private int isPro;
    private String proEndTime;

    /**
     * Read from preferences on each view creation; it is the only identifier sent with nickname
     * updates.
     */
    private int myUserId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        tvUsername = view.findViewById(R.id.tv_username);
        tvUserId = view.findViewById(R.id.tv_user_id);
        tvProStatus = view.findViewById(R.id.tv_pro_status);
        tvTcon = view.findViewById(R.id.tv_tcon);
        tvVipEnd = view.findViewById(R.id.tv_pro_end);
        etCardCode = view.findViewById(R.id.et_card_code);
        btnActivate = view.findViewById(R.id.btn_activate);

        // Without arguments the fields keep what they held before, which is null strings and zero
        // on first creation.
        if (getArguments() != null) {
            username = getArguments().getString("username", "");
            tcon = getArguments().getInt("gold", 0);
            isPro = getArguments().getInt("is_vip", 0);
            proEndTime = getArguments().getString("vip_end_time", "");
        }

        if (getContext() != null) {
            SharedPreferences sp = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            myUserId = sp.getInt("user_id", 0);
        }

        // updateUI uses the views found above, so it must run after the lookups.
        updateUI();

        // 个人信息卡片点击编辑昵称
        View cardUserInfo = view.findViewById(R.id.card_user_info);
        if (cardUserInfo != null) {
            cardUserInfo.setOnClickListener(v -> showEditNicknameDialog());
        }

        // 卡密激活
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateCard();
            }
        });

        // 设置入口
        View entrySettings = view.findViewById(R.id.entry_settings);
        if (entrySettings != null) {
            entrySettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), SettingsActivity.class));
                }
            });
        }

        if (getActivity() instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) getActivity();
            int[] cardIds = {R.id.card_user_info, R.id.card_tcon, R.id.card_pro, R.id.card_activate, R.id.entry_settings};
            for (int id : cardIds) {
                View card = view.findViewById(id);
                if (card != null) {
                    card.setBackground(base.createGlassBackground(20));
                }
            }
            if (btnActivate != null) {
                btnActivate.setBackground(base.createGlassButtonBackground());
            }
        }

        return view;
    }

    private void updateUI() {
        tvUsername.setText(username);

        if (getContext() != null) {
            SharedPreferences sp = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // The ID line is hidden when login stored no ID string.
            String uidStr = sp.getString("user_id_str", "");
            if (!uidStr.isEmpty()) {
                tvUserId.setText("ID: " + uidStr);
            } else {
                tvUserId.setVisibility(View.GONE);
            }
        }

        tvTcon.setText(String.valueOf(tcon));

        // Only the exact value 1 counts as Pro; for example, is_vip 2 shows as an ordinary user. A
        // Pro user with a null or empty end time is shown as 永久.
        if (isPro == 1) {
            tvProStatus.setText("Pro 会员");
            tvProStatus.setTextColor(0xFFFFD700); // 金色
            tvVipEnd.setText("到期：" + (proEndTime != null && !proEndTime.isEmpty() ? proEndTime : "永久"));
        } else {
            tvProStatus.setText("普通用户");
            tvProStatus.setTextColor(0xFFAAAAAA); // 灰色
            tvVipEnd.setText("未开通 Pro");
        }
    }

    private void showEditNicknameDialog() {
        if (getContext() == null) return;

        // Inflated without a parent because the AlertDialog hosts the view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        EditText etInput = dialogView.findViewById(R.id.et_dialog_input);
        etInput.setHint("输入新昵称");
        etInput.setText(username);
        // Places the cursor after the current name.
        etInput.setSelection(username.length());

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.GlassDialog)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // A blank name keeps the dialog open. A non-empty trimmed name is sent and closes the
        // dialog without waiting for the server reply.
        dialogView.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            String newName = etInput.getText().toString().trim();
            if (!newName.isEmpty()) {
                updateNickname(newName);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void updateNickname(String newName) {
        Map<String, String> params = new HashMap<>();
        // The user is identified by the numeric id from preferences, not by the name being
        // replaced.
        params.put("user_id", String.valueOf(myUserId));
        params.put("nickname", newName);

        ApiClient.post("update_nickname.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The server message is shown on success and failure alike; only code 200 changes
                // the name locally.
                int code = json.optInt("code", -1);
                String msg = json.optString("msg", "修改失败");
                // getContext is null once the fragment is detached, so every use of it in these
                // callbacks is guarded.
                if (getContext() != null) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                if (code == 200) {
                    // The field, then preferences, then the screen are updated. The preferences
                    // key is the one MainActivity reads at start-up, so the new name is also used
                    // on the next launch.
                    username = newName;
                    if (getContext() != null) {
                        SharedPreferences sp = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("username", newName);
                        editor.apply();
                    }
                    updateUI();
                }
            }

            @Override
            public void onError(String msg) {
                if (getContext() != null) Toast.makeText(getContext(), "修改失败：" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void activateCard() {
        String code = etCardCode.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(getContext(), "请输入卡密", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stays disabled until one of the callbacks re-enables it, which blocks a second
        // redemption in the meantime.
        btnActivate.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("card_code", code);
        // Redemption is sent with the current name rather than myUserId.
        params.put("username", username);

        ApiClient.post("redeem.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                btnActivate.setEnabled(true);
                // This local code is the response status and hides the card-code string of the
                // outer method.
                int code = json.optInt("code", -1);
                String msg = json.optString("msg", "激活失败");
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                if (code == 200) {
                    etCardCode.setText("");

                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Only keys present in data change state: "gold" replaces tcon, and any
                        // "vip_end_time" marks the user Pro. For example, data {"gold": 50} sets
                        // tcon to 50 and leaves isPro unchanged.
                        if (data.has("gold")) {
                            tcon = data.optInt("gold", tcon);
                        }
                        if (data.has("vip_end_time")) {
                            isPro = 1;
                            proEndTime = data.optString("vip_end_time", proEndTime);
                        }
                    }

                    // The new values are saved under the same keys that the arguments use.
                    if (getContext() != null) {
                        SharedPreferences sp = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("gold", tcon);
                        editor.putInt("is_vip", isPro);
                        editor.putString("vip_end_time", proEndTime != null ? proEndTime : "");
                        editor.apply();
                    }

                    updateUI();
                }
            }

            @Override
            public void onError(String msg) {
                btnActivate.setEnabled(true);
                Toast.makeText(getContext(), "激活失败：" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The fields always change, but the screen is refreshed only after onCreateView has found the
     * views, since updateUI would otherwise touch null views. Before that, onCreateView reads the
     * arguments again and overwrites these fields whenever arguments are set.
     */
    public void updateUserInfo(String username, int gold, int isVip, String vipEndTime) {
        this.username = username;
        this.tcon = gold;
        this.isPro = isVip;
        this.proEndTime = vipEndTime;
        if (tvUsername != null) {
            updateUI();
        }
    }
}
