/*
 * Builds the home screen: the send button echoes the trimmed input into a result label, clears the
 * field and hides the label three seconds later. The greeting subtitle shows the name from the
 * "username" argument, and updateUserInfo can replace that name later. When the host is a
 * BaseActivity, the input card and send button get its glass backgrounds.
 */
package com.brinozo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {

    private Button btnSend;
    private EditText etInput;
    private TextView tvSendResult;
    /**
     * Read only to build the subtitle; it is set from the arguments in onCreateView or later by
     * updateUserInfo.
     */
    private String username;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Without arguments the name stays null, and the check below keeps the subtitle text from
        // the layout.
        if (getArguments() != null) {
            username = getArguments().getString("username", "");
        }

        etInput = view.findViewById(R.id.et_input);
        btnSend = view.findViewById(R.id.btn_send);
        tvSendResult = view.findViewById(R.id.tv_send_result);
        TextView tvSubtitle = view.findViewById(R.id.tv_welcome_subtitle);

        if (tvSubtitle != null && username != null && !username.isEmpty()) {
            tvSubtitle.setText(username + "，输入内容点击发送");
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, which shows the prompt
                // instead of sending.
                String content = etInput.getText().toString().trim();
                if (content.isEmpty()) {
                    Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Demo action: show echo result
                tvSendResult.setVisibility(View.VISIBLE);
                tvSendResult.setText("已发送: " + content);
                etInput.setText("");

                // hide result after 3 seconds
                tvSendResult.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvSendResult.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        });

        // Glass drawables come from BaseActivity; under another host these views keep their layout
        // backgrounds.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) getActivity();
            View cardInput = view.findViewById(R.id.card_input);
            if (cardInput != null) {
                cardInput.setBackground(base.createGlassBackground(20));
            }
            if (btnSend != null) {
                btnSend.setBackground(base.createGlassButtonBackground());
            }
        }

        return view;
    }

    /**
     * Before the view exists only the field changes, and onCreateView then overwrites it with the
     * argument value whenever arguments are set.
     */
    public void updateUserInfo(String username, int gold, int isVip, String vipEndTime) {
        this.username = username;
        if (getView() != null) {
            TextView tvSubtitle = getView().findViewById(R.id.tv_welcome_subtitle);
            if (tvSubtitle != null && username != null && !username.isEmpty()) {
                tvSubtitle.setText(username + "，输入内容点击发送");
            }
        }
    }
}
