package com.termux;

public final class R {
    private R() {}

    public static final class attr {
        public static int termuxActivityDrawerBackground = 0x7f030450;
        public static int termuxActivityDrawerImageTint = 0x7f030451;

        private attr() {}
    }

    public static final class drawable {
        public static int banner = 0x7f07007c;
        public static int current_session = 0x7f070085;
        public static int current_session_black = 0x7f070086;
        public static int ic_foreground = 0x7f0700b9;
        public static int ic_new_session = 0x7f0700c7;
        public static int ic_service_notification = 0x7f0700ca;
        public static int ic_settings = 0x7f0700cb;
        public static int session_background_black_selected = 0x7f070117;
        public static int session_background_selected = 0x7f070118;
        public static int session_ripple = 0x7f070119;
        public static int session_ripple_black = 0x7f07011a;
        public static int terminal_scroll_shape = 0x7f07011b;

        private drawable() {}
    }

    public static final class id {
        public static int activity_termux_bottom_space_view = 0x7f080049;
        public static int activity_termux_root_relative_layout = 0x7f08004a;
        public static int activity_termux_root_view = 0x7f08004b;
        public static int drawer_layout = 0x7f080105;
        public static int left_drawer = 0x7f080342;
        public static int new_session_button = 0x7f080397;
        public static int partial_primary_toolbar = 0x7f0803b6;
        public static int session_title = 0x7f0803f1;
        public static int settings = 0x7f0803f2;
        public static int settings_button = 0x7f0803f3;
        public static int terminal_sessions_list = 0x7f08042c;
        public static int terminal_toolbar_extra_keys = 0x7f08042d;
        public static int terminal_toolbar_text_input = 0x7f08042e;
        public static int terminal_toolbar_view_pager = 0x7f08042f;
        public static int terminal_view = 0x7f080430;
        public static int toggle_keyboard_button = 0x7f08044d;

        private id() {}
    }

    public static final class layout {
        public static int activity_settings = 0x7f0b001d;
        public static int activity_termux = 0x7f0b001f;
        public static int item_terminal_sessions_list = 0x7f0b0286;
        public static int preference_markdown_text = 0x7f0b02cc;
        public static int view_terminal_toolbar_extra_keys = 0x7f0b0512;
        public static int view_terminal_toolbar_text_input = 0x7f0b0513;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0006;

        private mipmap() {}
    }

    public static final class string {
        public static int about_preference_title = 0x7f11001b;
        public static int action_autofill_password = 0x7f11001c;
        public static int action_autofill_username = 0x7f11001d;
        public static int action_create_named_session_confirm = 0x7f110020;
        public static int action_file_received_edit = 0x7f110023;
        public static int action_file_received_open_directory = 0x7f110024;
        public static int action_kill_process = 0x7f110025;
        public static int action_new_session = 0x7f110026;
        public static int action_new_session_failsafe = 0x7f110027;
        public static int action_open_help = 0x7f110029;
        public static int action_open_settings = 0x7f11002a;
        public static int action_rename_session_confirm = 0x7f11002b;
        public static int action_report_issue = 0x7f11002c;
        public static int action_reset_terminal = 0x7f11002d;
        public static int action_select_url = 0x7f11002f;
        public static int action_share_selected_text = 0x7f110031;
        public static int action_share_transcript = 0x7f110032;
        public static int action_style_terminal = 0x7f110033;
        public static int action_styling_install = 0x7f110034;
        public static int action_toggle_keep_screen_on = 0x7f110035;
        public static int action_toggle_soft_keyboard = 0x7f110036;
        public static int application_name = 0x7f11003b;
        public static int bootstrap_error_abort = 0x7f11003d;
        public static int bootstrap_error_body = 0x7f11003e;
        public static int bootstrap_error_installed_on_portable_sd = 0x7f11003f;
        public static int bootstrap_error_not_primary_user_message = 0x7f110040;
        public static int bootstrap_error_title = 0x7f110041;
        public static int bootstrap_error_try_again = 0x7f110042;
        public static int bootstrap_installer_body = 0x7f110043;
        public static int donate_preference_title = 0x7f11005c;
        public static int error_display_over_other_apps_permission_not_granted_to_start_terminal = 0x7f110065;
        public static int error_run_command_service_api_help = 0x7f110074;
        public static int error_run_command_service_invalid_execution_command_runner = 0x7f110075;
        public static int error_run_command_service_invalid_intent_action = 0x7f110076;
        public static int error_run_command_service_mandatory_extra_missing = 0x7f110077;
        public static int error_styling_not_installed = 0x7f110079;
        public static int error_termux_service_execution_command_shell_name_unset = 0x7f11007c;
        public static int error_termux_service_invalid_execution_command_runner = 0x7f11007d;
        public static int error_termux_service_start_failed_bg = 0x7f11007e;
        public static int error_termux_service_start_failed_general = 0x7f11007f;
        public static int error_termux_service_unsupported_execution_command_runner = 0x7f110080;
        public static int error_termux_service_unsupported_execution_command_shell_create_mode = 0x7f110081;
        public static int msg_add_termux_debug_info = 0x7f1100f5;
        public static int msg_disabling_terminal_toolbar = 0x7f1100f8;
        public static int msg_enabling_terminal_toolbar = 0x7f1100fa;
        public static int msg_generating_report = 0x7f1100fc;
        public static int msg_max_terminals_reached = 0x7f1100fd;
        public static int msg_select_url_copied_to_clipboard = 0x7f110101;
        public static int msg_terminal_reset = 0x7f110105;
        public static int notification_action_exit = 0x7f110148;
        public static int notification_action_wake_lock = 0x7f110149;
        public static int notification_action_wake_unlock = 0x7f11014a;
        public static int permission_run_command_description = 0x7f110151;
        public static int permission_run_command_label = 0x7f110152;
        public static int shared_user_label = 0x7f11015e;
        public static int termux_api_preferences_summary = 0x7f11016e;
        public static int termux_api_preferences_title = 0x7f11016f;
        public static int termux_crash_report_notifications_enabled_off = 0x7f110170;
        public static int termux_crash_report_notifications_enabled_on = 0x7f110171;
        public static int termux_crash_report_notifications_enabled_title = 0x7f110172;
        public static int termux_debugging_preferences_summary = 0x7f110173;
        public static int termux_debugging_preferences_title = 0x7f110174;
        public static int termux_float_preferences_summary = 0x7f110175;
        public static int termux_float_preferences_title = 0x7f110176;
        public static int termux_keyboard_header = 0x7f110177;
        public static int termux_log_level_title = 0x7f110178;
        public static int termux_logging_header = 0x7f110179;
        public static int termux_plugin_error_notifications_enabled_off = 0x7f11017a;
        public static int termux_plugin_error_notifications_enabled_on = 0x7f11017b;
        public static int termux_plugin_error_notifications_enabled_title = 0x7f11017c;
        public static int termux_preferences_summary = 0x7f11017d;
        public static int termux_preferences_title = 0x7f11017e;
        public static int termux_soft_keyboard_enabled_off = 0x7f11017f;
        public static int termux_soft_keyboard_enabled_on = 0x7f110180;
        public static int termux_soft_keyboard_enabled_only_if_no_hardware_off = 0x7f110181;
        public static int termux_soft_keyboard_enabled_only_if_no_hardware_on = 0x7f110182;
        public static int termux_soft_keyboard_enabled_only_if_no_hardware_title = 0x7f110183;
        public static int termux_soft_keyboard_enabled_title = 0x7f110184;
        public static int termux_tasker_preferences_summary = 0x7f110185;
        public static int termux_tasker_preferences_title = 0x7f110186;
        public static int termux_terminal_io_preferences_summary = 0x7f110187;
        public static int termux_terminal_io_preferences_title = 0x7f110188;
        public static int termux_terminal_view_key_logging_enabled_off = 0x7f110189;
        public static int termux_terminal_view_key_logging_enabled_on = 0x7f11018a;
        public static int termux_terminal_view_key_logging_enabled_title = 0x7f11018b;
        public static int termux_terminal_view_preferences_summary = 0x7f11018c;
        public static int termux_terminal_view_preferences_title = 0x7f11018d;
        public static int termux_terminal_view_terminal_margin_adjustment_off = 0x7f11018e;
        public static int termux_terminal_view_terminal_margin_adjustment_on = 0x7f11018f;
        public static int termux_terminal_view_terminal_margin_adjustment_title = 0x7f110190;
        public static int termux_terminal_view_view_header = 0x7f110191;
        public static int termux_widget_preferences_summary = 0x7f110192;
        public static int termux_widget_preferences_title = 0x7f110193;
        public static int title_activity_termux_settings = 0x7f110195;
        public static int title_confirm_kill_process = 0x7f110196;
        public static int title_create_named_session = 0x7f110197;
        public static int title_file_received = 0x7f110198;
        public static int title_max_terminals_reached = 0x7f110199;
        public static int title_rename_session = 0x7f11019b;
        public static int title_select_url_dialog = 0x7f11019d;
        public static int title_select_url_none_found = 0x7f11019e;
        public static int title_share_selected_text = 0x7f11019f;
        public static int title_share_selected_text_with = 0x7f1101a0;
        public static int title_share_transcript = 0x7f1101a1;
        public static int title_share_transcript_with = 0x7f1101a2;

        private string() {}
    }

    public static final class style {
        public static int TermuxActivity_Drawer_ButtonBarStyle_Dark = 0x7f1201de;
        public static int TermuxActivity_Drawer_ButtonBarStyle_Light = 0x7f1201df;
        public static int TermuxAlertDialogStyle = 0x7f1201e0;
        public static int Theme_TermuxActivity_DayNight_NoActionBar = 0x7f1202cf;
        public static int Theme_TermuxApp_DayNight_DarkActionBar = 0x7f1202d0;
        public static int Theme_TermuxApp_DayNight_NoActionBar = 0x7f1202d1;
        public static int Theme_TermuxApp_Light_DarkActionBar = 0x7f1202d2;
        public static int Theme_TermuxApp_Light_NoActionBar = 0x7f1202d3;

        private style() {}
    }

    public static final class xml {
        public static int root_preferences = 0x7f140004;
        public static int shortcuts = 0x7f140005;
        public static int termux_api_debugging_preferences = 0x7f140006;
        public static int termux_api_preferences = 0x7f140007;
        public static int termux_debugging_preferences = 0x7f140008;
        public static int termux_float_debugging_preferences = 0x7f140009;
        public static int termux_float_preferences = 0x7f14000a;
        public static int termux_preferences = 0x7f14000b;
        public static int termux_tasker_debugging_preferences = 0x7f14000c;
        public static int termux_tasker_preferences = 0x7f14000d;
        public static int termux_terminal_io_preferences = 0x7f14000e;
        public static int termux_terminal_view_preferences = 0x7f14000f;
        public static int termux_widget_debugging_preferences = 0x7f140010;
        public static int termux_widget_preferences = 0x7f140011;

        private xml() {}
    }
}
