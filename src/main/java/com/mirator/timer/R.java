package com.mirator.timer;

public final class R {
    private R() {}

    public static final class layout {
        public static final int activity_main = 0x7f060000;
        public static final int desklayout = 0x7f060001;
        public static final int item_spinner_dropdown = 0x7f060002;
        public static final int item_spinner_selected = 0x7f060003;
        public static final int item_spinner_selected_main = 0x7f060004;

        private layout() {}
    }

    public static final class drawable {
        public static final int bg_bottom = 0x7f040000;
        public static final int bg_bottom_left_pressed = 0x7f040001;
        public static final int bg_bottom_right_pressed = 0x7f040002;
        public static final int bg_btn_blue = 0x7f040003;
        public static final int bg_btn_green = 0x7f040004;
        public static final int bg_btn_orange = 0x7f040005;
        public static final int bg_btn_purple = 0x7f040006;
        public static final int bg_btn_red = 0x7f040007;
        public static final int bg_float_window = 0x7f040008;
        public static final int bg_spinner = 0x7f040009;
        public static final int ic_launcher = 0x7f04000a;
        public static final int ic_pause = 0x7f04000b;
        public static final int ic_play = 0x7f04000c;
        public static final int logo_welcome = 0x7f04000d;
        public static final int logo_yc_cnblogs = 0x7f04000e;

        private drawable() {}
    }

    public static final class raw {
        public static final int timeover1 = 0x7f070000;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 0x7f080000;

        private string() {}
    }

    public static final class array {
        public static final int timerlist = 0x7f010000;

        private array() {}
    }

    public static final class id {
        public static final int btnAlarm = 0x7f050000;
        public static final int btnAutoAlarm = 0x7f050001;
        public static final int btnCountdown = 0x7f050002;
        public static final int btnFloatMode = 0x7f050003;
        public static final int btnLoopAlarm = 0x7f050004;
        public static final int btnReset = 0x7f050005;
        public static final int btnStart = 0x7f050006;
        public static final int btnStop = 0x7f050007;
        public static final int ivIcon = 0x7f050008;
        public static final int ivPlayPause = 0x7f050009;
        public static final int spTimerList = 0x7f05000a;
        public static final int timerPast = 0x7f05000b;

        private id() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;

        private style() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f030000;
        public static final int activity_vertical_margin = 0x7f030001;

        private dimen() {}
    }

    public static final class color {
        public static final int bg_page = 0x7f020000;
        public static final int btn_blue = 0x7f020001;
        public static final int btn_blue_pressed = 0x7f020002;
        public static final int btn_green = 0x7f020003;
        public static final int btn_green_pressed = 0x7f020004;
        public static final int btn_orange = 0x7f020005;
        public static final int btn_orange_pressed = 0x7f020006;
        public static final int btn_purple = 0x7f020007;
        public static final int btn_purple_pressed = 0x7f020008;
        public static final int btn_red = 0x7f020009;
        public static final int btn_red_pressed = 0x7f02000a;
        public static final int btn_text_dark = 0x7f02000b;
        public static final int btn_text_white = 0x7f02000c;
        public static final int colorAccent = 0x7f02000d;
        public static final int colorPrimary = 0x7f02000e;
        public static final int colorPrimaryDark = 0x7f02000f;
        public static final int spinner_border = 0x7f020010;
        public static final int text_subtitle = 0x7f020011;
        public static final int text_time = 0x7f020012;
        public static final int text_title = 0x7f020013;

        private color() {}
    }
}
