package com.brinozo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int black = 0x7f050021;
        public static final int bottom_nav_color = 0x7f050022;
        public static final int glass_white_10 = 0x7f05005d;
        public static final int glass_white_15 = 0x7f05005e;
        public static final int glass_white_20 = 0x7f05005f;
        public static final int glass_white_30 = 0x7f050060;
        public static final int glass_white_40 = 0x7f050061;
        public static final int md_background = 0x7f05029c;
        public static final int md_on_background = 0x7f05029d;
        public static final int md_on_primary = 0x7f05029e;
        public static final int md_on_primary_container = 0x7f05029f;
        public static final int md_on_secondary = 0x7f0502a0;
        public static final int md_on_secondary_container = 0x7f0502a1;
        public static final int md_on_surface = 0x7f0502a2;
        public static final int md_on_surface_variant = 0x7f0502a3;
        public static final int md_on_tertiary = 0x7f0502a4;
        public static final int md_outline = 0x7f0502a5;
        public static final int md_outline_variant = 0x7f0502a6;
        public static final int md_primary = 0x7f0502a7;
        public static final int md_primary_container = 0x7f0502a8;
        public static final int md_secondary = 0x7f0502a9;
        public static final int md_secondary_container = 0x7f0502aa;
        public static final int md_surface = 0x7f0502ab;
        public static final int md_surface_variant = 0x7f0502ac;
        public static final int md_tertiary = 0x7f0502ad;
        public static final int white = 0x7f0502fd;
    }

    public static final class drawable {
        private drawable() {}
        public static final int avatar_bg = 0x7f070077;
        public static final int bg_liquid = 0x7f07007a;
        public static final int blur_overlay = 0x7f07007b;
        public static final int bottom_nav_bg = 0x7f07007c;
        public static final int bottom_nav_floating = 0x7f07007d;
        public static final int bottom_nav_real = 0x7f07007e;
        public static final int chat_item_bg = 0x7f070087;
        public static final int dialog_glass_bg = 0x7f07008d;
        public static final int feature_icon_bg = 0x7f07008e;
        public static final int feature_icon_bg2 = 0x7f07008f;
        public static final int feature_icon_bg3 = 0x7f070090;
        public static final int friend_card_bg = 0x7f070091;
        public static final int glass_button_primary = 0x7f070092;
        public static final int glass_button_secondary = 0x7f070093;
        public static final int glass_card = 0x7f070094;
        public static final int glass_card_real = 0x7f070095;
        public static final int glass_input = 0x7f070096;
        public static final int ic_contacts = 0x7f07009a;
        public static final int ic_home = 0x7f07009b;
        public static final int ic_launcher_background = 0x7f07009d;
        public static final int ic_launcher_foreground = 0x7f07009e;
        public static final int ic_profile = 0x7f0700a6;
        public static final int logout_button_bg = 0x7f0700a8;
        public static final int msg_bubble_left = 0x7f0700be;
        public static final int msg_bubble_right = 0x7f0700bf;
        public static final int notice_banner_bg = 0x7f0700e6;
        public static final int popup_glass_bg = 0x7f0700f3;
        public static final int settings_icon_bg = 0x7f0700f4;
        public static final int theme_blue_bg = 0x7f0700f6;
        public static final int theme_green_bg = 0x7f0700f7;
        public static final int theme_orange_bg = 0x7f0700f8;
        public static final int theme_pink_bg = 0x7f0700f9;
        public static final int theme_purple_bg = 0x7f0700fa;
        public static final int unread_badge = 0x7f0700fd;
    }

    public static final class id {
        private id() {}
        public static final int bottom_nav = 0x7f08005e;
        public static final int btn_accept = 0x7f080063;
        public static final int btn_activate = 0x7f080064;
        public static final int btn_add = 0x7f080065;
        public static final int btn_add_friend = 0x7f080066;
        public static final int btn_announcement = 0x7f080067;
        public static final int btn_back = 0x7f080068;
        public static final int btn_cancel = 0x7f080069;
        public static final int btn_chat = 0x7f08006a;
        public static final int btn_confirm = 0x7f08006b;
        public static final int btn_create = 0x7f08006c;
        public static final int btn_delete = 0x7f08006d;
        public static final int btn_dialog_cancel = 0x7f08006e;
        public static final int btn_dialog_ok = 0x7f08006f;
        public static final int btn_edit_name = 0x7f080070;
        public static final int btn_group_settings = 0x7f080071;
        public static final int btn_invite = 0x7f080072;
        public static final int btn_leave_group = 0x7f080073;
        public static final int btn_login = 0x7f080074;
        public static final int btn_logout = 0x7f080075;
        public static final int btn_register = 0x7f080076;
        public static final int btn_remark = 0x7f080077;
        public static final int btn_search = 0x7f080078;
        public static final int btn_send = 0x7f080079;
        public static final int card_about = 0x7f08007e;
        public static final int card_activate = 0x7f08007f;
        public static final int card_appearance = 0x7f080080;
        public static final int card_input = 0x7f080081;
        public static final int card_language = 0x7f080082;
        public static final int card_pro = 0x7f080083;
        public static final int card_tcon = 0x7f080084;
        public static final int card_user_info = 0x7f080085;
        public static final int checkbox = 0x7f08008f;
        public static final int entry_settings = 0x7f0800d2;
        public static final int et_card_code = 0x7f0800d3;
        public static final int et_dialog_input = 0x7f0800d4;
        public static final int et_input = 0x7f0800d5;
        public static final int et_password = 0x7f0800d6;
        public static final int et_user_id = 0x7f0800d7;
        public static final int et_username = 0x7f0800d8;
        public static final int font_large = 0x7f0800e9;
        public static final int font_medium = 0x7f0800ea;
        public static final int font_small = 0x7f0800eb;
        public static final int lang_en = 0x7f08010f;
        public static final int lang_zh = 0x7f080110;
        public static final int layout_allow_invite = 0x7f080112;
        public static final int login_card = 0x7f08011b;
        public static final int lv_chat_list = 0x7f08011c;
        public static final int lv_contacts = 0x7f08011d;
        public static final int lv_friends = 0x7f08011e;
        public static final int lv_members = 0x7f08011f;
        public static final int lv_messages = 0x7f080120;
        public static final int lv_requests = 0x7f080121;
        public static final int menu_add_friend = 0x7f08013c;
        public static final int menu_group = 0x7f08013d;
        public static final int menu_scan = 0x7f08013e;
        public static final int nav_chat = 0x7f080245;
        public static final int nav_contacts = 0x7f080161;
        public static final int nav_home = 0x7f080162;
        public static final int nav_profile = 0x7f080163;
        public static final int notice_banner = 0x7f080173;
        public static final int result_card = 0x7f080191;
        public static final int seek_blur = 0x7f0801bb;
        public static final int seek_glass = 0x7f0801bc;
        public static final int switch_allow_invite = 0x7f0801e6;
        public static final int theme_blue = 0x7f080205;
        public static final int theme_green = 0x7f080206;
        public static final int theme_orange = 0x7f080207;
        public static final int theme_pink = 0x7f080208;
        public static final int theme_purple = 0x7f080209;
        public static final int tv_chat_msg = 0x7f08021a;
        public static final int tv_chat_name = 0x7f08021b;
        public static final int tv_chat_time = 0x7f08021c;
        public static final int tv_chat_title = 0x7f08021d;
        public static final int tv_friend_name = 0x7f08021e;
        public static final int tv_friend_userid = 0x7f08021f;
        public static final int tv_group_name = 0x7f080220;
        public static final int tv_header_title = 0x7f080221;
        public static final int tv_msg_content = 0x7f080222;
        public static final int tv_name = 0x7f080223;
        public static final int tv_notice_content = 0x7f080224;
        public static final int tv_pro_end = 0x7f080225;
        public static final int tv_pro_status = 0x7f080226;
        public static final int tv_profile_id = 0x7f080227;
        public static final int tv_profile_name = 0x7f080228;
        public static final int tv_req_id = 0x7f080229;
        public static final int tv_req_name = 0x7f08022a;
        public static final int tv_result_id = 0x7f08022b;
        public static final int tv_result_name = 0x7f08022c;
        public static final int tv_role = 0x7f08022d;
        public static final int tv_send_result = 0x7f08022e;
        public static final int tv_sender_name = 0x7f08022f;
        public static final int tv_sys_msg = 0x7f080230;
        public static final int tv_tcon = 0x7f080231;
        public static final int tv_unread = 0x7f080232;
        public static final int tv_user_id = 0x7f080233;
        public static final int tv_username = 0x7f080234;
        public static final int tv_version = 0x7f080235;
        public static final int tv_welcome_subtitle = 0x7f080236;
        public static final int v_avatar = 0x7f08023c;
        public static final int v_chat_avatar = 0x7f08023d;
        public static final int v_friend_avatar = 0x7f08023e;
        public static final int v_profile_avatar = 0x7f08023f;
        public static final int v_req_avatar = 0x7f080240;
        public static final int v_sender_avatar = 0x7f080241;
        public static final int view_pager = 0x7f080244;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_add_friend = 0x7f0b001c;
        public static final int activity_chat = 0x7f0b001d;
        public static final int activity_create_group = 0x7f0b001e;
        public static final int activity_friend_requests = 0x7f0b001f;
        public static final int activity_group_settings = 0x7f0b0020;
        public static final int activity_home = 0x7f0b0021;
        public static final int activity_main = 0x7f0b0022;
        public static final int activity_settings = 0x7f0b0023;
        public static final int activity_user_profile = 0x7f0b0024;
        public static final int dialog_input = 0x7f0b0035;
        public static final int dialog_logout_confirm = 0x7f0b0036;
        public static final int fragment_chat_list = 0x7f0b0037;
        public static final int fragment_contacts = 0x7f0b0038;
        public static final int fragment_home = 0x7f0b0039;
        public static final int fragment_profile = 0x7f0b003a;
        public static final int item_chat = 0x7f0b003b;
        public static final int item_contact_header = 0x7f0b003c;
        public static final int item_friend = 0x7f0b003d;
        public static final int item_friend_request = 0x7f0b003e;
        public static final int item_group_member = 0x7f0b003f;
        public static final int item_msg_left = 0x7f0b0040;
        public static final int item_msg_right = 0x7f0b0041;
        public static final int item_msg_system = 0x7f0b0042;
        public static final int item_select_friend = 0x7f0b0043;
        public static final int popup_add_menu = 0x7f0b007d;
    }

    public static final class menu {
        private menu() {}
        public static final int bottom_nav = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f10001c;
        public static final int card_button = 0x7f100024;
        public static final int card_coming = 0x7f100025;
        public static final int card_desc = 0x7f100026;
        public static final int card_empty = 0x7f100027;
        public static final int card_failed = 0x7f100028;
        public static final int card_hint = 0x7f100029;
        public static final int card_success = 0x7f10002a;
        public static final int card_title = 0x7f10002b;
        public static final int empty_input = 0x7f100030;
        public static final int feature_card = 0x7f100036;
        public static final int feature_coming = 0x7f100037;
        public static final int feature_profile = 0x7f100038;
        public static final int font_large = 0x7f100039;
        public static final int font_medium = 0x7f10003a;
        public static final int font_small = 0x7f10003b;
        public static final int home_features = 0x7f10003d;
        public static final int home_pro = 0x7f10003e;
        public static final int home_pro_not = 0x7f10003f;
        public static final int home_tcon = 0x7f100040;
        public static final int home_tips_content = 0x7f100041;
        public static final int home_tips_title = 0x7f100042;
        public static final int home_welcome = 0x7f100043;
        public static final int login_agreement = 0x7f100046;
        public static final int login_button = 0x7f100047;
        public static final int login_card_title = 0x7f100048;
        public static final int login_failed = 0x7f100049;
        public static final int login_success = 0x7f10004a;
        public static final int login_title = 0x7f10004b;
        public static final int login_welcome = 0x7f10004c;
        public static final int nav_home = 0x7f1000b0;
        public static final int nav_profile = 0x7f1000b1;
        public static final int network_error = 0x7f1000b2;
        public static final int password_hint = 0x7f1000b3;
        public static final int password_label = 0x7f1000b4;
        public static final int profile_normal_user = 0x7f1000ba;
        public static final int profile_permanent = 0x7f1000bb;
        public static final int profile_pro = 0x7f1000bc;
        public static final int profile_pro_expire = 0x7f1000bd;
        public static final int profile_pro_member = 0x7f1000be;
        public static final int profile_pro_none = 0x7f1000bf;
        public static final int profile_tcon = 0x7f1000c0;
        public static final int register_button = 0x7f1000c1;
        public static final int register_failed = 0x7f1000c2;
        public static final int register_success = 0x7f1000c3;
        public static final int settings_about = 0x7f1000c8;
        public static final int settings_appearance = 0x7f1000c9;
        public static final int settings_background_blur = 0x7f1000ca;
        public static final int settings_cancel = 0x7f1000cb;
        public static final int settings_confirm = 0x7f1000cc;
        public static final int settings_entry = 0x7f1000cd;
        public static final int settings_font_size = 0x7f1000ce;
        public static final int settings_glass_opacity = 0x7f1000cf;
        public static final int settings_language = 0x7f1000d0;
        public static final int settings_language_en = 0x7f1000d1;
        public static final int settings_language_zh = 0x7f1000d2;
        public static final int settings_logout = 0x7f1000d3;
        public static final int settings_logout_confirm_msg = 0x7f1000d4;
        public static final int settings_logout_confirm_title = 0x7f1000d5;
        public static final int settings_theme_color = 0x7f1000d6;
        public static final int settings_title = 0x7f1000d7;
        public static final int settings_version = 0x7f1000d8;
        public static final int theme_blue = 0x7f1000dc;
        public static final int theme_green = 0x7f1000dd;
        public static final int theme_orange = 0x7f1000de;
        public static final int theme_pink = 0x7f1000df;
        public static final int theme_purple = 0x7f1000e0;
        public static final int username_hint = 0x7f1000e1;
        public static final int username_label = 0x7f1000e2;
    }

    public static final class style {
        private style() {}
        public static final int GlassDialog = 0x7f11011c;
        public static final int Theme_BrinoZo = 0x7f110269;
    }
}
