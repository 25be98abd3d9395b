package ru.lordetix.aum;

public final class R {

    public static final class xml {
        public static final int widget_info = 0x7f0a0000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f090000;
        public static final int ToolbarTitle = 0x7f090001;
    }

    public static final class string {
        public static final int about_text = 0x7f080000;
        public static final int app_info_unavailable = 0x7f080001;
        public static final int app_name = 0x7f080002;
        public static final int app_short_name = 0x7f080003;
        public static final int app_version = 0x7f080004;
        public static final int banner_battery_text = 0x7f080005;
        public static final int banner_battery_title = 0x7f080006;
        public static final int banner_notif_text = 0x7f080007;
        public static final int banner_notif_title = 0x7f080008;
        public static final int channel_desc = 0x7f080009;
        public static final int channel_monitor_desc = 0x7f08000a;
        public static final int channel_monitor_name = 0x7f08000b;
        public static final int channel_name = 0x7f08000c;
        public static final int clear_message = 0x7f08000d;
        public static final int clear_ok = 0x7f08000e;
        public static final int clear_title = 0x7f08000f;
        public static final int diag_android = 0x7f080010;
        public static final int diag_broadcast = 0x7f080011;
        public static final int diag_broadcast_never = 0x7f080012;
        public static final int diag_error = 0x7f080013;
        public static final int diag_never = 0x7f080014;
        public static final int diag_none = 0x7f080015;
        public static final int diag_poll = 0x7f080016;
        public static final int diag_receiver = 0x7f080017;
        public static final int diag_receiver_off = 0x7f080018;
        public static final int diag_receiver_on = 0x7f080019;
        public static final int diag_service = 0x7f08001a;
        public static final int diag_service_off = 0x7f08001b;
        public static final int diag_service_on = 0x7f08001c;
        public static final int empty_text = 0x7f08001d;
        public static final int empty_title = 0x7f08001e;
        public static final int export_dir_downloads = 0x7f08001f;
        public static final int export_done = 0x7f080020;
        public static final int export_failed = 0x7f080021;
        public static final int export_saved_to = 0x7f080022;
        public static final int filter_all = 0x7f080023;
        public static final int filter_installed = 0x7f080024;
        public static final int filter_removed = 0x7f080025;
        public static final int filter_updated = 0x7f080026;
        public static final int installer_from = 0x7f080027;
        public static final int installer_unknown = 0x7f080028;
        public static final int interval_15 = 0x7f080029;
        public static final int interval_30 = 0x7f08002a;
        public static final int interval_60 = 0x7f08002b;
        public static final int interval_title = 0x7f08002c;
        public static final int last_version = 0x7f08002d;
        public static final int menu_about = 0x7f08002e;
        public static final int menu_clear = 0x7f08002f;
        public static final int menu_export = 0x7f080030;
        public static final int menu_filter = 0x7f080031;
        public static final int menu_settings = 0x7f080032;
        public static final int notif_monitor_text = 0x7f080033;
        public static final int notif_monitor_title = 0x7f080034;
        public static final int notif_text_installed = 0x7f080035;
        public static final int notif_text_removed = 0x7f080036;
        public static final int notif_text_updated = 0x7f080037;
        public static final int notif_title_installed = 0x7f080038;
        public static final int notif_title_removed = 0x7f080039;
        public static final int notif_title_updated = 0x7f08003a;
        public static final int perm_battery = 0x7f08003b;
        public static final int perm_battery_off = 0x7f08003c;
        public static final int perm_battery_on = 0x7f08003d;
        public static final int perm_notif = 0x7f08003e;
        public static final int perm_notif_off = 0x7f08003f;
        public static final int perm_notif_on = 0x7f080040;
        public static final int perm_usage = 0x7f080041;
        public static final int perm_usage_off = 0x7f080042;
        public static final int perm_usage_on = 0x7f080043;
        public static final int sec_diag = 0x7f080044;
        public static final int sec_monitoring = 0x7f080045;
        public static final int sec_notifs = 0x7f080046;
        public static final int sec_permissions = 0x7f080047;
        public static final int settings_hint = 0x7f080048;
        public static final int src_adb = 0x7f080049;
        public static final int src_amazon = 0x7f08004a;
        public static final int src_apk = 0x7f08004b;
        public static final int src_appgallery = 0x7f08004c;
        public static final int src_galaxy_store = 0x7f08004d;
        public static final int src_getapps = 0x7f08004e;
        public static final int src_google_play = 0x7f08004f;
        public static final int today = 0x7f080050;
        public static final int toggle_installed = 0x7f080051;
        public static final int toggle_removed = 0x7f080052;
        public static final int toggle_updated = 0x7f080053;
        public static final int type_installed = 0x7f080054;
        public static final int type_removed = 0x7f080055;
        public static final int type_updated = 0x7f080056;
        public static final int usage_dialog_grant = 0x7f080057;
        public static final int usage_dialog_later = 0x7f080058;
        public static final int usage_dialog_message = 0x7f080059;
        public static final int usage_dialog_title = 0x7f08005a;
        public static final int version_prefix = 0x7f08005b;
        public static final int widget_desc = 0x7f08005c;
        public static final int widget_name = 0x7f08005d;
        public static final int yesterday = 0x7f08005e;
    }

    public static final class plurals {
        public static final int event_count = 0x7f070000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
    }

    public static final class menu {
        public static final int menu_main = 0x7f050000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int activity_settings = 0x7f040001;
        public static final int item_event = 0x7f040002;
        public static final int item_widget_event = 0x7f040003;
        public static final int widget_aum = 0x7f040004;
    }

    public static final class id {
        public static final int about = 0x7f030000;
        public static final int banner_problem = 0x7f030001;
        public static final int banner_text = 0x7f030002;
        public static final int banner_title = 0x7f030003;
        public static final int chip = 0x7f030004;
        public static final int clear = 0x7f030005;
        public static final int dot_battery = 0x7f030006;
        public static final int dot_notif = 0x7f030007;
        public static final int dot_usage = 0x7f030008;
        public static final int empty = 0x7f030009;
        public static final int export = 0x7f03000a;
        public static final int filter_all = 0x7f03000b;
        public static final int filter_group = 0x7f03000c;
        public static final int filter_installed = 0x7f03000d;
        public static final int filter_menu = 0x7f03000e;
        public static final int filter_removed = 0x7f03000f;
        public static final int filter_updated = 0x7f030010;
        public static final int icon = 0x7f030011;
        public static final int list = 0x7f030012;
        public static final int name = 0x7f030013;
        public static final int pkg = 0x7f030014;
        public static final int row_battery = 0x7f030015;
        public static final int row_interval = 0x7f030016;
        public static final int row_notif = 0x7f030017;
        public static final int row_usage = 0x7f030018;
        public static final int settings = 0x7f030019;
        public static final int src = 0x7f03001a;
        public static final int status_android = 0x7f03001b;
        public static final int status_battery = 0x7f03001c;
        public static final int status_broadcast = 0x7f03001d;
        public static final int status_error = 0x7f03001e;
        public static final int status_notif = 0x7f03001f;
        public static final int status_poll = 0x7f030020;
        public static final int status_receiver = 0x7f030021;
        public static final int status_service = 0x7f030022;
        public static final int status_usage = 0x7f030023;
        public static final int sw_installed = 0x7f030024;
        public static final int sw_removed = 0x7f030025;
        public static final int sw_updated = 0x7f030026;
        public static final int time = 0x7f030027;
        public static final int toolbar = 0x7f030028;
        public static final int value_interval = 0x7f030029;
        public static final int versions = 0x7f03002a;
        public static final int w_app = 0x7f03002b;
        public static final int w_dot = 0x7f03002c;
        public static final int w_icon = 0x7f03002d;
        public static final int w_row = 0x7f03002e;
        public static final int w_src = 0x7f03002f;
        public static final int w_time = 0x7f030030;
        public static final int w_type = 0x7f030031;
        public static final int w_ver = 0x7f030032;
        public static final int widget_count = 0x7f030033;
        public static final int widget_empty = 0x7f030034;
        public static final int widget_header = 0x7f030035;
        public static final int widget_list = 0x7f030036;
        public static final int widget_title = 0x7f030037;
    }

    public static final class drawable {
        public static final int card_bg = 0x7f020000;
        public static final int chip_installed = 0x7f020001;
        public static final int chip_removed = 0x7f020002;
        public static final int chip_updated = 0x7f020003;
        public static final int dot_ok = 0x7f020004;
        public static final int dot_warn = 0x7f020005;
        public static final int ic_empty = 0x7f020006;
        public static final int ic_launcher_bg = 0x7f020007;
        public static final int ic_launcher_fg = 0x7f020008;
        public static final int ic_settings = 0x7f020009;
        public static final int ic_stat_update = 0x7f02000a;
        public static final int ic_warning = 0x7f02000b;
        public static final int row_divider = 0x7f02000c;
        public static final int widget_dot = 0x7f02000d;
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int banner_accent = 0x7f010001;
        public static final int banner_bg = 0x7f010002;
        public static final int bg = 0x7f010003;
        public static final int card_stroke = 0x7f010004;
        public static final int chip_installed = 0x7f010005;
        public static final int chip_removed = 0x7f010006;
        public static final int chip_updated = 0x7f010007;
        public static final int launcher_bg = 0x7f010008;
        public static final int surface = 0x7f010009;
        public static final int text_primary = 0x7f01000a;
        public static final int text_secondary = 0x7f01000b;
    }
}
