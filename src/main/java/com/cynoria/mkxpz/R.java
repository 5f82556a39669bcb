package com.cynoria.mkxpz;

/**
 * Resource IDs.
 */
public final class R {
    public static final class attr {
        public static final int bgDrawable = 2130771968;
        public static final int fgDrawable = 2130771969;
        public static final int text = 2130771970;
    }

    public static final class color {
        public static final int panel_scrim = 2130837508;
        public static final int panel_fill = 2130837505;
        public static final int panel_fill_active = 2130837506;
        public static final int panel_outline = 2130837507;
        public static final int panel_accent = 2130837504;
        public static final int panel_text = 2130837509;
        public static final int panel_text_dim = 2130837510;
        public static final int support_fill = 2130837512;
        public static final int support_accent = 2130837511;
        public static final int support_scrim = 2130837513;
    }

    public static final class drawable {
        // gamepad layout
        public static final int gamepad_button_circle = 2130903040;
        public static final int gamepad_button_square = 2130903041;
        public static final int gamepad_dpad_back = 2130903042;
        public static final int gamepad_dpad_front = 2130903043;

        // icons
        public static final int ic_back = 2130903044;
        public static final int ic_cancel = 2130903045;
        public static final int ic_chevron = 2130903046;
        public static final int ic_confirm = 2130903047;
        public static final int ic_control_dpad = 2130903048;
        public static final int ic_control_stick = 2130903049;
        public static final int ic_gear = 2130903050;
        public static final int ic_haptics = 2130903051;
        public static final int ic_haptics_strength = 2130903052;
        public static final int ic_pause = 2130903053;
        public static final int ic_play = 2130903054;
        public static final int ic_run = 2130903055;

        public static final int intro_disclaimer = 2130903056;
        public static final int intro_saves = 2130903057;
        public static final int pixel_button_pressable = 2130903058;
        public static final int pixel_row = 2130903059;
        public static final int pixel_row_active = 2130903060;
        public static final int pixel_row_pressable = 2130903061;
        public static final int pixel_scrim = 2130903062;
        public static final int pixel_segment_bg = 2130903063;
        public static final int pixel_segment_on = 2130903064;
        public static final int selection_border = 2130903065;
        public static final int splash_port = 2130903066;
        public static final int support_art = 2130903067;
        public static final int support_plate = 2130903068;
        public static final int support_plate_label = 2130903069;
    }

    public static final class id {
        // controls & buttons
        public static final int button_pause = 2130968578;
        public static final int button_cancel = 2130968576;
        public static final int button_confirm = 2130968577;
        public static final int button_run = 2130968579;
        public static final int dpad = 2130968588;
        public static final int stick = 2130968615;

        // overlays
        public static final int overlay_pause = 2130968595;
        public static final int overlay_customize = 2130968594;
        public static final int overlay_settings = 2130968596;
        public static final int overlay_support = 2130968597;

        // settings screen views
        public static final int gamepad_layout = 2130968589;
        public static final int settings_scroll = 2130968611;

        public static final int row_continue = 2130968599;
        public static final int row_customize = 2130968601;
        public static final int row_settings = 2130968606;
        public static final int row_title = 2130968607;
        public static final int row_back = 2130968598;

        public static final int run_mode_switch = 2130968609;
        public static final int run_mode_toggle = 2130968610;
        public static final int run_mode_hold = 2130968608;

        public static final int row_control = 2130968600;
        public static final int control_switch = 2130968582;
        public static final int control_dpad_btn = 2130968580;
        public static final int control_stick_btn = 2130968581;

        public static final int dirs_switch = 2130968587;
        public static final int dirs_four_btn = 2130968586;
        public static final int dirs_eight_btn = 2130968585;

        public static final int haptics_off_btn = 2130968590;
        public static final int haptics_on_btn = 2130968591;

        public static final int row_haptics_strength = 2130968604;
        public static final int haptics_value = 2130968593;
        public static final int haptics_seek = 2130968592;

        public static final int row_dpad_dirs = 2130968602;
        public static final int row_run_mode = 2130968605;
        public static final int row_haptics = 2130968603;

        public static final int size_minus = 2130968612;
        public static final int size_plus = 2130968613;
        public static final int size_value = 2130968614;

        public static final int customize_reset = 2130968584;
        public static final int customize_done = 2130968583;

        // support modal
        public static final int support_card_value = 2130968617;
        public static final int support_card_copy = 2130968616;
        public static final int support_usdt_value = 2130968620;
        public static final int support_usdt_copy = 2130968619;
        public static final int support_close = 2130968618;
    }

    public static final class string {
        // buttons and labels
        public static final int back = 2131165186;
        public static final int done = 2131165198;
        public static final int reset = 2131165207;
        public static final int plus = 2131165203;
        public static final int minus = 2131165202;
        public static final int size = 2131165217;

        // settings screen labels
        public static final int settings_title = 2131165216;
        public static final int settings_control = 2131165210;
        public static final int settings_dpad_dirs = 2131165212;
        public static final int settings_run_mode = 2131165215;
        public static final int settings_haptics = 2131165213;
        public static final int settings_haptics_strength = 2131165214;
        public static final int settings_customize = 2131165211;

        // pause menu labels
        public static final int pm_continue = 2131165204;
        public static final int pm_settings = 2131165206;
        public static final int pm_exit = 2131165205;

        // controls, directions, run mode, and haptics option labels
        public static final int control_stick = 2131165192;
        public static final int control_dpad = 2131165191;
        public static final int dirs_four = 2131165197;
        public static final int dirs_eight = 2131165196;
        public static final int run_mode_hold = 2131165208;
        public static final int run_mode_toggle = 2131165209;
        public static final int haptics_on = 2131165201;
        public static final int haptics_off = 2131165200;
        public static final int haptics_ms = 2131165199;

        // customize hints/toasts
        public static final int customize_hint = 2131165193;
        public static final int customize_saved = 2131165195;
        public static final int customize_reset = 2131165194;

        // support modal text
        public static final int support_title = 2131165225;
        public static final int support_caption = 2131165218;
        public static final int support_card = 2131165219;
        public static final int support_card_number = 2131165220;
        public static final int support_copy = 2131165223;
        public static final int support_copied = 2131165222;
        public static final int support_usdt = 2131165226;
        public static final int support_usdt_address = 2131165227;
        public static final int support_copy_short = 2131165224;
        public static final int support_close = 2131165221;

        // bug report
        public static final int bug_report = 2131165187;
        public static final int bug_report_subject = 2131165190;
        public static final int bug_report_missing = 2131165189;
        public static final int bug_report_body = 2131165188;

        // app names
        public static final int app_name = 2131165184;
        public static final int app_name_debug = 2131165185;
    }

    public static final class styleable {
        public static final int[] GamepadButton = { 2130771968, 2130771969, 2130771970 };
        public static final int GamepadButton_bgDrawable = 0;
        public static final int GamepadButton_fgDrawable = 1;
        public static final int GamepadButton_text = 2;
    }

    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int PauseMenuRowIcon = 2131230724;
        public static final int PauseMenuRowLabel = 2131230725;
        public static final int PauseMenuRow = 2131230722;
        public static final int PauseMenuRowChevron = 2131230723;
        public static final int PauseMenuSegment = 2131230726;
        public static final int GamepadButton = 2131230721;
        public static final int SupportCopyButton = 2131230727;
        public static final int SupportPlate = 2131230728;
        public static final int SupportPlateValue = 2131230730;
        public static final int SupportPlateLabel = 2131230729;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099649;
        public static final int ic_launcher_foreground = 2131099651;
        public static final int ic_launcher_monochrome = 2131099652;
        public static final int ic_launcher_background = 2131099650;
        public static final int ic_banner = 2131099648;
    }

    public static final class layout {
        public static final int gamepad_layout = 2131034112;
        public static final int overlay_customize = 2131034113;
        public static final int overlay_pause = 2131034114;
        public static final int overlay_settings = 2131034115;
        public static final int overlay_support = 2131034116;
    }

    public static final class xml {
        public static final int file_paths = 2131361792;
    }
}
