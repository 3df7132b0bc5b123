package com.termux.shared;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int extraKeysButtonActiveBackgroundColor = 0x7f0301ce;
        public static int extraKeysButtonActiveTextColor = 0x7f0301cf;
        public static int extraKeysButtonBackgroundColor = 0x7f0301d0;
        public static int extraKeysButtonTextColor = 0x7f0301d1;
    }

    public static final class color {
        private color() {}

        public static int background_markdown_code_block = 0x7f05001f;
        public static int background_markdown_code_inline = 0x7f050020;
        public static int black = 0x7f050023;
        public static int blue_link_dark = 0x7f050024;
        public static int blue_link_light = 0x7f050025;
        public static int grey_200 = 0x7f05008a;
        public static int grey_400 = 0x7f05008b;
        public static int grey_500 = 0x7f05008c;
        public static int grey_800 = 0x7f05008d;
        public static int grey_900 = 0x7f05008e;
        public static int red_400 = 0x7f05032d;
        public static int red_800 = 0x7f05032e;
        public static int red_error = 0x7f05032f;
        public static int red_error_link = 0x7f050330;
        public static int white = 0x7f050344;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
        public static int content_padding = 0x7f06005f;
        public static int content_padding_double = 0x7f060060;
        public static int content_padding_half = 0x7f060061;
        public static int content_padding_triple = 0x7f060062;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_copy = 0x7f0700b5;
        public static int ic_error_notification = 0x7f0700b8;
        public static int ic_info = 0x7f0700bb;
        public static int ic_settings = 0x7f0700cb;
        public static int ic_share = 0x7f0700cc;
    }

    public static final class id {
        private id() {}

        public static int code_text_view = 0x7f0800d6;
        public static int default_text_view = 0x7f0800ee;
        public static int dialog_message = 0x7f0800f7;
        public static int dialog_title = 0x7f0800f8;
        public static int menu_item_cancel = 0x7f080366;
        public static int menu_item_copy_report = 0x7f080367;
        public static int menu_item_copy_text = 0x7f080368;
        public static int menu_item_save_report_to_file = 0x7f080369;
        public static int menu_item_share_report = 0x7f08036a;
        public static int menu_item_share_text = 0x7f08036b;
        public static int partial_primary_toolbar = 0x7f0803b6;
        public static int recycler_view = 0x7f0803cb;
        public static int text_io_horizontal_scroll_view = 0x7f08043b;
        public static int text_io_label = 0x7f08043c;
        public static int text_io_label_separator = 0x7f08043d;
        public static int text_io_nested_scroll_view = 0x7f08043e;
        public static int text_io_text = 0x7f08043f;
        public static int text_io_text_character_usage = 0x7f080440;
        public static int text_io_text_linear_layout = 0x7f080441;
        public static int toolbar = 0x7f08044e;
        public static int toolbar_container = 0x7f08044f;
    }

    public static final class layout {
        private layout() {}

        public static int activity_report = 0x7f0b001c;
        public static int activity_text_io = 0x7f0b0020;
        public static int dialog_show_message = 0x7f0b0154;
        public static int markdown_adapter_node_code_block = 0x7f0b028c;
        public static int markdown_adapter_node_default = 0x7f0b028d;
        public static int partial_primary_toolbar = 0x7f0b02c2;
    }

    public static final class menu {
        private menu() {}

        public static int menu_report = 0x7f0d0000;
        public static int menu_text_io = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int apt_info_script = 0x7f100000;
        public static int bell = 0x7f100001;
        public static int keep = 0x7f100003;
    }

    public static final class string {
        private string() {}

        public static int action_cancel = 0x7f11001e;
        public static int action_copy = 0x7f11001f;
        public static int action_disable_launcher_icon = 0x7f110021;
        public static int action_enable_launcher_icon = 0x7f110022;
        public static int action_no = 0x7f110028;
        public static int action_save_to_file = 0x7f11002e;
        public static int action_share = 0x7f110030;
        public static int action_yes = 0x7f110037;
        public static int error_allow_external_apps_ungranted = 0x7f11005f;
        public static int error_app_not_installed_or_disabled_warning = 0x7f110060;
        public static int error_attempted_to_ask_for_permissions_not_requested = 0x7f110061;
        public static int error_attempted_to_check_for_permissions_not_requested = 0x7f110062;
        public static int error_disable_component_failed = 0x7f110063;
        public static int error_display_over_other_apps_permission_not_granted = 0x7f110064;
        public static int error_enable_component_failed = 0x7f110066;
        public static int error_exception_received_while_executing_app_shell_command = 0x7f110067;
        public static int error_exception_received_while_executing_termux_session_command = 0x7f110068;
        public static int error_executable_unset = 0x7f110069;
        public static int error_execution_cancelled = 0x7f11006a;
        public static int error_failed_to_execute_app_shell_command = 0x7f11006b;
        public static int error_failed_to_execute_termux_session_command = 0x7f11006c;
        public static int error_failed_to_request_permissions = 0x7f11006d;
        public static int error_get_component_state_failed = 0x7f11006e;
        public static int error_get_package_context_failed_help_url_message = 0x7f11006f;
        public static int error_get_package_context_failed_message = 0x7f110070;
        public static int error_get_package_context_failed_title = 0x7f110071;
        public static int error_has_not_requested_legacy_external_storage = 0x7f110072;
        public static int error_sending_sigkill_to_process = 0x7f110078;
        public static int error_termux_app_package_context_not_accessible = 0x7f11007a;
        public static int error_termux_prefix_dir_path_not_accessible = 0x7f11007b;
        public static int log_level_debug = 0x7f11008e;
        public static int log_level_normal = 0x7f11008f;
        public static int log_level_off = 0x7f110090;
        public static int log_level_title = 0x7f110091;
        public static int log_level_unknown = 0x7f110092;
        public static int log_level_value = 0x7f110093;
        public static int log_level_verbose = 0x7f110094;
        public static int message_sudo_please_grant_permissions = 0x7f1100f4;
        public static int msg_directory_absolute_path = 0x7f1100f6;
        public static int msg_disabling_launcher_icon = 0x7f1100f7;
        public static int msg_enabling_launcher_icon = 0x7f1100f9;
        public static int msg_file_saved_successfully = 0x7f1100fb;
        public static int msg_report_issue = 0x7f1100fe;
        public static int msg_report_truncated = 0x7f1100ff;
        public static int msg_requires_dump_and_package_usage_stats_permissions = 0x7f110100;
        public static int msg_storage_permission_granted_on_request = 0x7f110102;
        public static int msg_storage_permission_not_granted = 0x7f110103;
        public static int msg_storage_permission_not_granted_on_request = 0x7f110104;
        public static int msg_termux_app_required_by_app = 0x7f110106;
        public static int setting_launcher_icon_enabled_off = 0x7f11015b;
        public static int setting_launcher_icon_enabled_on = 0x7f11015c;
        public static int setting_launcher_icon_title = 0x7f11015d;
        public static int title_open_url_with = 0x7f11019a;
        public static int title_report_text = 0x7f11019c;
        public static int title_share_with = 0x7f1101a3;
    }

    public static final class style {
        private style() {}

        public static int BaseDialog_Message_Text_Dark = 0x7f120121;
        public static int BaseDialog_Message_Text_Light = 0x7f120122;
        public static int BaseDialog_Title_Panel = 0x7f120123;
        public static int TextAppearance_Widget_BaseToolbar_Subtitle = 0x7f120259;
        public static int TextAppearance_Widget_BaseToolbar_Title = 0x7f12025a;
        public static int Theme_BaseActivity_DayNight_DarkActionBar = 0x7f120272;
        public static int Theme_BaseActivity_DayNight_NoActionBar = 0x7f120273;
        public static int Theme_BaseActivity_Light_DarkActionBar = 0x7f120274;
        public static int Theme_BaseActivity_Light_NoActionBar = 0x7f120275;
        public static int Theme_MarkdownViewActivity_DayNight = 0x7f12027b;
        public static int Theme_MarkdownViewActivity_Light = 0x7f12027c;
        public static int Theme_MediaViewActivity_DayNight = 0x7f1202cd;
        public static int Theme_MediaViewActivity_Light = 0x7f1202ce;
        public static int ThemeOverlay_BaseDialog_DayNight = 0x7f1202dd;
        public static int ThemeOverlay_BaseDialog_Light = 0x7f1202de;
        public static int ThemeOverlay_MessageDialog_DayNight = 0x7f120348;
        public static int ViewDivider = 0x7f120349;
    }
}
