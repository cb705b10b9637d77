/*
 * Shows the user's incoming friend requests from friend_requests.php and lets each one be accepted
 * through accept_friend.php. requests holds one JSON object per pending request. loadRequests
 * replaces its contents wholesale, while acceptRequest removes a single entry, and both notify
 * RequestAdapter, which binds the rows from it. The list loads once in onCreate, so afterwards it
 * changes only through accepts made on this screen.
 */
package com.brinozo.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequestsActivity extends BaseActivity {

    private ListView listView;
    private RequestAdapter adapter;
    private List<JSONObject> requests = new ArrayList<>();
    /**
     * Comes from the my_user_id extra and is 0 if that extra is absent.
     */
    private int myUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_friend_requests);

        myUserId = getIntent().getIntExtra("my_user_id", 0);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        listView = findViewById(R.id.lv_requests);
        adapter = new RequestAdapter();
        listView.setAdapter(adapter);

        loadRequests();
    }

    private void loadRequests() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(myUserId));

        ApiClient.post("friend_requests.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONArray arr = json.optJSONArray("data");
                    // Each successful response replaces the whole list. A missing data array
                    // leaves it empty, and an error leaves it untouched.
                    requests.clear();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            requests.add(arr.getJSONObject(i));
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
     * requestId is the request row's "id", not a user id. req is the row's own entry, so the
     * removal holds however the list has shortened since the row was bound.
     */
    private void acceptRequest(int requestId, JSONObject req) {
        Map<String, String> params = new HashMap<>();
        // Sends the request row's id together with the current user's id.
        params.put("request_id", String.valueOf(requestId));
        params.put("user_id", String.valueOf(myUserId));

        ApiClient.post("accept_friend.php", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(FriendRequestsActivity.this, "已同意", Toast.LENGTH_SHORT).show();
                // Removes the entry captured when the row was bound rather than the one at a
                // position; the row disappears on the notify that follows.
                requests.remove(req);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onError(String msg) {
                // On failure the entry stays in the list, and the server's message is shown.
                Toast.makeText(FriendRequestsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds each request to a recycled item_friend_request row, setting every field on each bind.
     */
    private class RequestAdapter extends BaseAdapter {
        @Override public int getCount() { return requests.size(); }
        @Override public Object getItem(int i) { return requests.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(FriendRequestsActivity.this)
                    .inflate(R.layout.item_friend_request, parent, false);
            }

            JSONObject req = requests.get(position);
            TextView tvName = convertView.findViewById(R.id.tv_req_name);
            TextView tvId = convertView.findViewById(R.id.tv_req_id);
            Button btnAccept = convertView.findViewById(R.id.btn_accept);
            View vAvatar = convertView.findViewById(R.id.v_req_avatar);

            // The row shows the nickname and user_id fields, while accepting uses the separate id
            // field.
            tvName.setText(req.optString("nickname"));
            tvId.setText("ID: " + req.optString("user_id"));

            String color = req.optString("avatar_color", "#7C4DFF");
            try { vAvatar.setBackgroundColor(Color.parseColor(color)); } catch (Exception ignored) {}

            // The listener is replaced on every bind, so a recycled button always accepts the
            // request now shown. A row without an id sends 0.
            btnAccept.setOnClickListener(v -> acceptRequest(req.optInt("id"), req));
            return convertView;
        }
    }
}
