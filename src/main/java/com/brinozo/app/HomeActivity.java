/*
 * Hosts four swipeable pages under a bottom navigation bar and keeps the two in step: a menu tap
 * moves the ViewPager2 to that item's index, and a swipe checks the matching menu item. The
 * adapter builds each page from the launch intent's user_id and from the "user_info" preferences.
 * onResume pushes the latest stored profile values into the home and profile pages that already
 * exist. Fragments are looked up by the adapter's "f" + position tag, which relies on its default
 * item ids.
 */
package com.brinozo.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 主界面：首页、消息、通讯录、我的，底部导航与左右滑动切换
 */
public class HomeActivity extends BaseActivity {

    /**
     * Pager positions; position 2, the only one left, falls through to the contacts page in
     * createFragment.
     */
    private static final int PAGE_HOME = 0, PAGE_CHAT = 1, PAGE_PROFILE = 3;

    private ViewPager2 viewPager;
    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_home);

        // Defaults to 0 when the intent carries no user_id; the chat and contacts pages receive it
        // unchanged.
        int userId = getIntent().getIntExtra("user_id", 0);
        String username = getIntent().getStringExtra("username");

        viewPager = findViewById(R.id.view_pager);
        bottomNav = findViewById(R.id.bottom_nav);

        viewPager.setPageTransformer(new DepthPageTransformer());
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Must match the bottom menu's item count and order, since onPageSelected indexes
                // the menu by pager position.
                return 4;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // 昵称可能已在资料页修改
                SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
                // Runs whenever a page is created or recreated, so a nickname saved in preferences
                // wins over the intent's, which is only the fallback.
                String name = sp.getString("username", username);
                Bundle args = new Bundle();
                Fragment fragment;
                if (position == PAGE_HOME) {
                    fragment = new HomeFragment();
                    args.putString("username", name);
                } else if (position == PAGE_CHAT) {
                    fragment = new ChatListFragment();
                    args.putInt("user_id", userId);
                } else if (position == PAGE_PROFILE) {
                    fragment = new ProfileFragment();
                    args.putString("username", name);
                    args.putInt("gold", sp.getInt("gold", 0));
                    args.putInt("is_vip", sp.getInt("is_vip", 0));
                    args.putString("vip_end_time", sp.getString("vip_end_time", ""));
                } else {
                    fragment = new ContactsFragment();
                    args.putInt("user_id", userId);
                }
                fragment.setArguments(args);
                return fragment;
            }
        });

        // 菜单项与页面顺序一致
        bottomNav.setOnItemSelectedListener(item -> {
            Menu menu = bottomNav.getMenu();
            // Maps the tapped item to its menu index, e.g. the second item selects page 1, the
            // chat list.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i) == item) viewPager.setCurrentItem(i);
            }
            return true;
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                bottomNav.getMenu().getItem(position).setChecked(true);
                // Returns null until that page's fragment exists, so the first visit to the chat
                // page skips this reload.
                Fragment page = page(position);
                if (page instanceof ChatListFragment) {
                    ((ChatListFragment) page).loadChatList();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 昵称等可能在其他页面被修改
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        String username = sp.getString("username", "");
        int gold = sp.getInt("gold", 0);
        int isVip = sp.getInt("is_vip", 0);
        String vipEndTime = sp.getString("vip_end_time", "");

        // Only pages already created are updated here; pages made later read the same preferences
        // in createFragment.
        Fragment home = page(PAGE_HOME);
        if (home instanceof HomeFragment) {
            ((HomeFragment) home).updateUserInfo(username, gold, isVip, vipEndTime);
        }
        Fragment profile = page(PAGE_PROFILE);
        if (profile instanceof ProfileFragment) {
            ((ProfileFragment) profile).updateUserInfo(username, gold, isVip, vipEndTime);
        }
    }

    /**
     * The page's fragment once created: FragmentStateAdapter tags each with "f" + its item id.
     */
    private Fragment page(int position) {
        return getSupportFragmentManager().findFragmentByTag("f" + position);
    }
}
