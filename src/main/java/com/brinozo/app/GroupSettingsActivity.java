/*
 * Shows one chat group's settings and lets the caller manage the group. loadGroupInfo fetches the
 * name, the caller's role, the invite flag and the member list from the server, and fills myRole,
 * allowInvite and memberList; the dialogs and MemberAdapter read those fields. Each change is a
 * single ApiClient.post carrying group_id and the caller's id. Successful calls that change
 * membership or roles call loadGroupInfo again. Until the first load succeeds, myRole is empty:
 * the role-gated dialogs refuse, and the leave button takes the non-owner leave path.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSettingsActivity extends BaseActivity {

    /**
     * Caller's id from the "my_user_id" extra, or 0 when the extra is absent. The server calls
     * receive it under different keys: user_id, owner_id, inviter_id, admin_id, operator_id or
     * old_owner_id.
     */
    private int myUserId;
    private int groupId;
    /**
     * Starts as an empty string rather than null, so the many myRole.equals checks cannot throw
     * before loadGroupInfo sets it. Only "owner" and "admin" unlock anything.
     */
    private String myRole = "";
    private TextView tvGroupName;
    private ListView listView;
    private MemberAdapter adapter;
    /**
     * The same list instance is cleared and refilled in place, because MemberAdapter reads this
     * field directly and never receives a copy.
     */
    private List<JSONObject> memberList = new ArrayList<>();
    private View layoutAllowInvite;
    private SwitchCompat switchAllowInvite;
    /**
     * Last invite setting the server confirmed, or reported on load. The switch listener compares
     * against it so that changes made in code do not send requests.
     */
    private boolean allowInvite = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, so the layout can
        // draw behind the system bars.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_group_settings);

        myUserId = getIntent().getIntExtra("my_user_id", 0);
        groupId = getIntent().getIntExtra("group_id", 0);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvGroupName = findViewById(R.id.tv_group_name);
        listView = findViewById(R.id.lv_members);
        // The adapter is attached before loadGroupInfo runs, so the later notifyDataSetChanged has
        // a list view to refresh.
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);

        findViewById(R.id.btn_edit_name).setOnClickListener(v -> showEditNameDialog());
        findViewById(R.id.btn_invite).setOnClickListener(v -> showInviteDialog());
        findViewById(R.id.btn_announcement).setOnClickListener(v -> showAnnouncementDialog());
        findViewById(R.id.btn_leave_group).setOnClickListener(v -> showLeaveGroupDialog());

        layoutAllowInvite = findViewById(R.id.layout_allow_invite);
        switchAllowInvite = findViewById(R.id.switch_allow_invite);
        // The invite row and its switch are looked up optionally, and every later use of them is
        // null-checked.
        if (switchAllowInvite != null) {
            switchAllowInvite.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // setChecked also fires this listener, both during loadGroupInfo and when
                // updateAllowInvite reverts after an error. In both cases allowInvite already
                // equals the new state, so nothing is sent. Example: the load sets allowInvite to
                // false and then setChecked(false), so it is skipped; the user then flips the
                // switch on, true differs from false, and updateAllowInvite(true) runs.
                if (isChecked != allowInvite) {
                    updateAllowInvite(isChecked);
                }
            });
        }

        loadGroupInfo();
    }

    private void showLeaveGroupDialog() {
        // An owner gets the dismiss confirmation and every other role gets the leave confirmation.
        // A role that has not loaded yet also falls into the leave branch.
        if (myRole.equals("owner")) {
            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.GlassDialog)
                    .setTitle("解散群聊")
                    .setMessage("确定要解散该群聊吗？解散后所有成员和聊天记录将被删除，此操作不可恢复。")
                    .setPositiveButton("解散", (dialog, which) -> doDismissGroup())
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.GlassDialog)
                    .setTitle("退出群聊")
                    .setMessage("确定要退出该群聊吗？")
                    .setPositiveButton("退出", (dialog, which) -> doLeaveGroup())
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Sends the caller as owner_id. Only showLeaveGroupDialog's owner branch reaches this method.
     */
    private void doDismissGroup() {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("owner_id", String.valueOf(myUserId));
        ApiClient.post("dismiss_group.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, "群聊已解散", Toast.LENGTH_SHORT).show();
                // The result is set before finish() so the launching screen receives RESULT_OK and
                // can react to the group being gone.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void doLeaveGroup() {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("user_id", String.valueOf(myUserId));
        ApiClient.post("leave_group.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, "已退出群聊", Toast.LENGTH_SHORT).show();
                // A successful leave reports RESULT_OK in the same way as a dismiss, so the caller
                // cannot tell the two apart from the result code alone.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes every piece of group state from one response. It runs at startup and after each
     * successful invite, transfer, admin change, mute or kick.
     */
    private void loadGroupInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("user_id", String.valueOf(myUserId));
        ApiClient.post("group_info.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // getJSONObject throws when "data" is absent. Control then jumps to the catch,
                    // and all fields and views keep their previous values.
                    JSONObject data = json.getJSONObject("data");
                    tvGroupName.setText(data.optString("group_name"));
                    myRole = data.optString("my_role", "");
                    // A missing allow_invite counts as 1, so it is true. Any other number, such as
                    // 0 or 2, gives false. allowInvite must be set before setChecked below so the
                    // switch listener sees the two as equal.
                    allowInvite = data.optInt("allow_invite", 1) == 1;

                    JSONArray members = data.optJSONArray("members");
                    // Clearing before refilling avoids duplicate rows on reloads. A null or absent
                    // "members" array leaves the list empty.
                    memberList.clear();
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) {
                            memberList.add(members.getJSONObject(i));
                        }
                    }
                    adapter.notifyDataSetChanged();

                    if (layoutAllowInvite != null) {
                        // Only owners and admins see the invite switch. For anyone else the row is
                        // hidden, but the switch keeps its old state.
                        if (myRole.equals("owner") || myRole.equals("admin")) {
                            layoutAllowInvite.setVisibility(View.VISIBLE);
                            if (switchAllowInvite != null)
                                switchAllowInvite.setChecked(allowInvite);
                        } else {
                            layoutAllowInvite.setVisibility(View.GONE);
                        }
                    }

                    TextView btnLeave = findViewById(R.id.btn_leave_group);
                    if (btnLeave != null) {
                        // The label follows the same owner test that showLeaveGroupDialog uses, so
                        // the button text matches the dialog it opens. 0xFFFF5252 is an opaque
                        // ARGB red.
                        btnLeave.setText(myRole.equals("owner") ? "解散群聊" : "退出群聊");
                        btnLeave.setTextColor(0xFFFF5252);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEditNameDialog() {
        // The role check happens on the client against the last loaded myRole. It returns before
        // any dialog is built.
        if (!myRole.equals("owner") && !myRole.equals("admin")) {
            Toast.makeText(this, "只有群主或管理员可以修改群名", Toast.LENGTH_SHORT).show();
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        EditText etInput = dialogView.findViewById(R.id.et_dialog_input);
        etInput.setHint("输入新群名");
        // Pre-fills the current displayed name so the user edits it instead of retyping it.
        etInput.setText(tvGroupName.getText());
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this,
                R.style.GlassDialog)
                .setView(dialogView).setCancelable(true).create();
        dialogView.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            String name = etInput.getText().toString().trim();
            // Blank or whitespace-only input sends nothing, but the dialog closes either way.
            if (!name.isEmpty())
                updateGroupName(name);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void updateGroupName(String name) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("user_id", String.valueOf(myUserId));
        params.put("group_name", name);
        ApiClient.post("update_group_name.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // On success the name shown on screen is updated locally from the submitted value,
                // with no reload.
                tvGroupName.setText(name);
                Toast.makeText(GroupSettingsActivity.this, "群名已修改", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike rename and announcement, inviting has no client-side role check. The number-only
     * input type limits what can be typed, and the text still travels as a string.
     */
    private void showInviteDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        EditText etInput = dialogView.findViewById(R.id.et_dialog_input);
        etInput.setHint("输入用户ID(数字ID)");
        etInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this,
                R.style.GlassDialog)
                .setView(dialogView).setCancelable(true).create();
        dialogView.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            String uid = etInput.getText().toString().trim();
            if (!uid.isEmpty())
                inviteToGroup(uid);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Inviting takes two requests: search_user.php first resolves the typed id to a user record,
     * then doInvite receives that record's "id". optInt returns 0 when "id" is missing, and 0 is
     * passed on unchanged.
     */
    private void inviteToGroup(String userIdStr) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userIdStr);
        params.put("my_id", String.valueOf(myUserId));
        ApiClient.post("search_user.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    int targetId = data.optInt("id");
                    doInvite(targetId);
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the resolved id as target_id. On success it reloads so the new member appears in the
     * list.
     */
    private void doInvite(int targetId) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("inviter_id", String.valueOf(myUserId));
        params.put("target_id", String.valueOf(targetId));
        ApiClient.post("invite_to_group.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                loadGroupInfo();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAnnouncementDialog() {
        if (!myRole.equals("owner") && !myRole.equals("admin")) {
            Toast.makeText(this, "只有群主或管理员可以发公告", Toast.LENGTH_SHORT).show();
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        EditText etInput = dialogView.findViewById(R.id.et_dialog_input);
        etInput.setHint("输入公告内容");
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this,
                R.style.GlassDialog)
                .setView(dialogView).setCancelable(true).create();
        dialogView.findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> {
            String content = etInput.getText().toString().trim();
            if (!content.isEmpty())
                sendAnnouncement(content);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Sends the caller as admin_id. A successful announcement only shows a toast and does not
     * reload group info.
     */
    private void sendAnnouncement(String content) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("admin_id", String.valueOf(myUserId));
        params.put("content", content);
        ApiClient.post("group_announcement.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, "公告已发布", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the menu from the caller's role and the tapped member's role. Example: an owner
     * tapping a muted admin gets five items: profile, transfer, remove admin, unmute and kick. An
     * admin tapping another admin gets only profile, and a non-admin member always gets only
     * profile.
     */
    private void showMemberMenu(JSONObject member) {
        int userId = member.optInt("user_id");
        String role = member.optString("role", "member");
        int muted = member.optInt("muted", 0);

        List<String> items = new ArrayList<>();
        items.add("查看资料");

        if (myRole.equals("owner")) {
            // The transfer and kick items are skipped for an owner row. An owner tapping their own
            // row therefore sees only profile and the mute toggle.
            if (!role.equals("owner"))
                items.add("转让群主");
            if (role.equals("admin"))
                items.add("取消管理员");
            else if (role.equals("member"))
                items.add("设为管理员");
            // For the owner, the mute toggle is offered for every row, whatever the target's role.
            // Its label follows the member's current muted flag, which is 1 for muted.
            items.add(muted == 1 ? "取消禁言" : "禁言");
            if (!role.equals("owner"))
                items.add("踢出群聊");
        } else if (myRole.equals("admin")) {
            // Admins can act only on rows whose role is exactly "member". Both the mute toggle and
            // kick are gated on that.
            if (role.equals("member")) {
                items.add(muted == 1 ? "取消禁言" : "禁言");
            }
            if (role.equals("member")) {
                items.add("踢出群聊");
            }
        }

        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.GlassDialog)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // The click is dispatched by comparing the chosen label text. Each string here
                    // must match the one added to items above, character for character, or the
                    // choice does nothing.
                    String action = items.get(which);
                    if (action.equals("查看资料")) {
                        Intent intent = new Intent(this, UserProfileActivity.class);
                        intent.putExtra("target_id", userId);
                        intent.putExtra("my_user_id", myUserId);
                        startActivity(intent);
                    } else if (action.equals("转让群主")) {
                        // The nickname only fills the confirmation text. It falls back to a
                        // generic label when the member record has no nickname.
                        showTransferOwnerDialog(userId, member.optString("nickname", "成员"));
                    } else if (action.equals("设为管理员") || action.equals("取消管理员")) {
                        // Both admin items go to setAdmin and differ only in the action string
                        // they send: "set_admin" or "cancel_admin".
                        setAdmin(userId, action.equals("设为管理员") ? "set_admin" : "cancel_admin");
                    } else if (action.equals("禁言") || action.equals("取消禁言")) {
                        // The mute item sends 1 and the unmute item sends 0, matching the muted
                        // flag that showMemberMenu read.
                        muteMember(userId, action.equals("禁言") ? 1 : 0);
                    } else if (action.equals("踢出群聊")) {
                        kickMember(userId);
                    }
                }).show();
    }

    private void showTransferOwnerDialog(int targetUserId, String targetName) {
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.GlassDialog)
                .setTitle("转让群主")
                .setMessage("确定要把群主转让给 " + targetName + " 吗？转让后你将成为普通成员。")
                .setPositiveButton("转让", (dialog, which) -> doTransferOwner(targetUserId))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends the caller as old_owner_id. A successful transfer reloads, so myRole, the menus and
     * the leave button all take on the role the server now reports.
     */
    private void doTransferOwner(int targetUserId) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("old_owner_id", String.valueOf(myUserId));
        params.put("new_owner_id", String.valueOf(targetUserId));
        ApiClient.post("transfer_owner.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, "群主转让成功", Toast.LENGTH_SHORT).show();
                loadGroupInfo();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * allowInvite changes only after the server accepts the change. On error the switch is put
     * back to the last confirmed value, and the listener ignores that reset because the two values
     * match.
     */
    private void updateAllowInvite(boolean allow) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("user_id", String.valueOf(myUserId));
        params.put("allow_invite", allow ? "1" : "0");
        ApiClient.post("update_group_settings.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                allowInvite = allow;
                Toast.makeText(GroupSettingsActivity.this, allow ? "已允许成员邀请" : "已禁止成员邀请", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                if (switchAllowInvite != null)
                    switchAllowInvite.setChecked(allowInvite);
            }
        });
    }

    /**
     * The operator and target ids go with an action string that showMemberMenu chose. A success
     * reloads so the role badges update.
     */
    private void setAdmin(int userId, String action) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("operator_id", String.valueOf(myUserId));
        params.put("target_id", String.valueOf(userId));
        params.put("action", action);
        ApiClient.post("set_admin.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                loadGroupInfo();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The muted value arrives as 1 or 0 and is sent as text. The same value picks the success
     * toast, and the following reload refreshes the mute badge.
     */
    private void muteMember(int userId, int muted) {
        Map<String, String> params = new HashMap<>();
        params.put("group_id", String.valueOf(groupId));
        params.put("operator_id", String.valueOf(myUserId));
        params.put("target_id", String.valueOf(userId));
        params.put("muted", String.valueOf(muted));
        ApiClient.post("mute_member.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(GroupSettingsActivity.this, muted == 1 ? "已禁言" : "已取消禁言", Toast.LENGTH_SHORT).show();
                loadGroupInfo();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The kick request is built inside the positive button, so nothing is sent unless the user
     * confirms. A success reloads the member list.
     */
    private void kickMember(int userId) {
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.GlassDialog)
                .setTitle("确认踢出")
                .setMessage("确定要将该成员移出群聊吗？")
                .setPositiveButton("踢出", (dialog, which) -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("group_id", String.valueOf(groupId));
                    params.put("operator_id", String.valueOf(myUserId));
                    params.put("target_id", String.valueOf(userId));
                    ApiClient.post("kick_member.php", params, new ApiClient.Callback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            Toast.makeText(GroupSettingsActivity.this, "已移出群聊", Toast.LENGTH_SHORT).show();
                            loadGroupInfo();
                        }

                        @Override
                        public void onError(String msg) {
                            Toast.makeText(GroupSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reads memberList directly from the enclosing activity, and each row's item id is simply its
     * position.
     */
    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public Object getItem(int p) {
            return memberList.get(p);
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        @Override
        public View getView(int position, View v, ViewGroup p) {
            // Inflates a row only when there is no recycled view to reuse. Views from scrolling
            // are refilled below.
            if (v == null)
                v = LayoutInflater.from(GroupSettingsActivity.this).inflate(
                        R.layout.item_group_member, p, false);
            JSONObject m = memberList.get(position);
            TextView tvName = v.findViewById(R.id.tv_name);
            TextView tvRole = v.findViewById(R.id.tv_role);
            View avatar = v.findViewById(R.id.v_avatar);
            tvName.setText(m.optString("nickname"));
            String role = m.optString("role", "member");
            int muted = m.optInt("muted", 0);
            // Combines the role and mute badges. An admin who is muted shows the admin label, a
            // dot and the muted label. A plain muted member shows only the muted label. A plain
            // member who is not muted has empty text, and the badge is hidden.
            String roleText = "";
            if (role.equals("owner"))
                roleText = "群主";
            else if (role.equals("admin"))
                roleText = "管理员";
            if (muted == 1)
                roleText += roleText.isEmpty() ? "禁言" : " · 禁言";
            tvRole.setText(roleText);
            tvRole.setVisibility(roleText.isEmpty() ? View.GONE : View.VISIBLE);
            // A missing avatar_color falls back to the default hex color. If Color.parseColor
            // rejects the string with an exception, the background is left as it was.
            String color = m.optString("avatar_color", "#7C4DFF");
            try {
                avatar.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
            }
            // The click listener is reset on every bind, so a recycled row opens the menu for the
            // member it now shows rather than an earlier one.
            v.setOnClickListener(vv -> showMemberMenu(m));
            return v;
        }
    }
}
