package org.welvebex.webkiosk;

public final class R {
    public static final class color {
        public static int ic_banner_background = 2131034165;
        public static int ic_launcher_background = 2131034166;

        private color() {
        }
    }

    public static final class drawable {
        public static int livemenu_logo = 2131165327;
        public static int tv_banner = 2131165344;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int globalsign_root_r46 = 2131623936;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int button_cancel = 2131689502;
        public static int button_save = 2131689503;
        public static int settings_active_brightness_desc = 2131689621;
        public static int settings_active_brightness_label = 2131689622;
        public static int settings_check_interval_desc = 2131689623;
        public static int settings_check_interval_empty = 2131689624;
        public static int settings_check_interval_invalid = 2131689625;
        public static int settings_check_interval_label = 2131689626;
        public static int settings_check_interval_placeholder = 2131689627;
        public static int settings_check_interval_supporting = 2131689628;
        public static int settings_idle_brightness_desc = 2131689629;
        public static int settings_idle_brightness_label = 2131689630;
        public static int settings_idle_timeout_desc = 2131689631;
        public static int settings_idle_timeout_label = 2131689632;
        public static int settings_invalid = 2131689633;
        public static int settings_kiosk_mode_desc = 2131689634;
        public static int settings_kiosk_mode_label = 2131689635;
        public static int settings_kiosk_url_desc = 2131689636;
        public static int settings_kiosk_url_label = 2131689637;
        public static int settings_kiosk_url_placeholder = 2131689638;
        public static int settings_launcher_mode_desc = 2131689639;
        public static int settings_launcher_mode_label = 2131689640;
        public static int settings_rotation_label = 2131689641;
        public static int settings_title = 2131689642;
        public static int stay_on_top_service_justification = 2131689648;
        public static int update_allow = 2131689654;
        public static int update_android_confirmation = 2131689655;
        public static int update_automatic = 2131689656;
        public static int update_automatic_description = 2131689657;
        public static int update_check_button = 2131689658;
        public static int update_checking = 2131689659;
        public static int update_confirmation = 2131689660;
        public static int update_downloading = 2131689661;
        public static int update_error = 2131689662;
        public static int update_fleet_managed = 2131689663;
        public static int update_install_button = 2131689664;
        public static int update_install_failed = 2131689665;
        public static int update_installing = 2131689666;
        public static int update_latest = 2131689667;
        public static int update_no_space = 2131689668;
        public static int update_permission = 2131689669;
        public static int update_permission_unavailable = 2131689670;
        public static int update_ready = 2131689671;
        public static int update_tab = 2131689672;
        public static int update_unsupported = 2131689673;
        public static int update_version = 2131689674;
        public static int update_wrong_signer = 2131689675;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WelvebexWebKiosk = 2131755329;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {
        }
    }

    private R() {
    }
}
