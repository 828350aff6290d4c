package com.quavovel.mir;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_color_dark = 2131034141;
        public static int app_color_light = 2131034142;
        public static int background_gray = 2131034145;
        public static int black = 2131034148;
        public static int button_background_green = 2131034155;
        public static int cardColorSucces = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int main_backgroud = 2131034170;
        public static int notification = 2131034183;
        public static int pale_yellow = 2131034186;
        public static int red = 2131034195;
        public static int text_gray = 2131034208;
        public static int text_green = 2131034209;
        public static int transparent = 2131034212;
        public static int white = 2131034213;
        public static int yellow = 2131034214;
    }

    public static final class drawable {
        private drawable() {}

        public static int auto_login_bg = 2131165263;
        public static int btn_com = 2131165268;
        public static int btn_com_sel = 2131165269;
        public static int btn_login_bg = 2131165270;
        public static int button_com = 2131165275;
        public static int dialog_background = 2131165276;
        public static int dialogbg = 2131165277;
        public static int ic_account = 2131165278;
        public static int ic_dice = 2131165279;
        public static int ic_launcher_background = 2131165280;
        public static int ic_password = 2131165281;
        public static int icon = 2131165282;
        public static int logo = 2131165283;
        public static int random = 2131165296;
        public static int splash = 2131165297;
        public static int update_btn_primary = 2131165300;
        public static int update_dialog_bg = 2131165301;
        public static int update_progress_track = 2131165302;
        public static int waiting = 2131165303;
        public static int xml_seat_shape = 2131165304;
    }

    public static final class id {
        private id() {}

        public static int btn_login = 2131230785;
        public static int btn_random_account = 2131230786;
        public static int btn_sendmsg = 2131230787;
        public static int btn_switch_account = 2131230788;
        public static int btn_update = 2131230789;
        public static int cb_auto_login = 2131230791;
        public static int et_password = 2131230807;
        public static int et_username = 2131230808;
        public static int loading_overlay = 2131230826;
        public static int logo = 2131230827;
        public static int progressBar = 2131230840;
        public static int progress_loading = 2131230843;
        public static int tv_auto_login_status = 2131230898;
        public static int tv_countdown = 2131230899;
        public static int tv_phone_login = 2131230900;
        public static int tv_progress_pct = 2131230901;
        public static int tv_update_info = 2131230902;
        public static int tv_version = 2131230903;
    }

    public static final class layout {
        private layout() {}

        public static int auto_login = 2131427356;
        public static int dialog_update = 2131427358;
        public static int dialog_update_progress = 2131427359;
        public static int loading_overlay = 2131427360;
        public static int login = 2131427361;
        public static int login_phone = 2131427362;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558427;
        public static int app_sku = 2131558428;
        public static int is_init = 2131558429;
        public static int platform_id = 2131558430;
        public static int platform_name = 2131558431;
        public static int platform_tag = 2131558432;
        public static int userlogin_url = 2131558435;
    }

    public static final class style {
        private style() {}

        public static int AppTheme_Fullscreen = 2131623941;
        public static int AppTheme_NotchSupport = 2131623942;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
