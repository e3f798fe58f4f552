package com.norrenor.CharmOverclock;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int android_icon=0x7f020000;
        public static final int android_skating=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class id {
        public static final int Button001=0x7f060007;
        public static final int CheckBox001=0x7f060008;
        public static final int EditText001=0x7f060000;
        public static final int EditText002=0x7f060001;
        public static final int ImageView001=0x7f06000a;
        public static final int ImageView002=0x7f060009;
        public static final int TextView001=0x7f060002;
        public static final int TextView002=0x7f060003;
        public static final int TextView003=0x7f060004;
        public static final int TextView004=0x7f060005;
        public static final int ToggleButton001=0x7f060006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int overclock=0x7f040000;
    }
    public static final class string {
        public static final int application_name=0x7f050000;
        public static final int button1=0x7f050005;
        public static final int checkbox1=0x7f050006;
        public static final int maximum_frequency=0x7f050001;
        public static final int maximum_vsel=0x7f050002;
        public static final int module_version=0x7f050007;
        public static final int toggle_button_off=0x7f050004;
        public static final int toggle_button_on=0x7f050003;
        public static final int version=0x7f050008;
    }
}
