package com.priterex.essentialkit.webview;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public final static int ESSENTIAL_KIT_WEBVIEW_COLOR_LOADING_OVERRIDE = 0x7f050003;
        public final static int ESSENTIAL_KIT_WEBVIEW_COLOR_TOPBAR = 0x7f050004;
    }

    public static final class drawable {
        private drawable() {}
        public final static int essential_kit_webview_back_button_normal = 0x7f07006f;
        public final static int essential_kit_webview_close_button_normal = 0x7f070070;
        public final static int essential_kit_webview_forward_button_normal = 0x7f070071;
        public final static int essential_kit_webview_reload_button_normal = 0x7f070072;
    }

    public static final class id {
        private id() {}
        public final static int essential_kit_progressbar_root = 0x7f080063;
        public final static int essential_kit_progressbar_spinner = 0x7f080064;
        public final static int essential_kit_toolbar_back = 0x7f080065;
        public final static int essential_kit_toolbar_close = 0x7f080066;
        public final static int essential_kit_toolbar_forward = 0x7f080067;
        public final static int essential_kit_toolbar_reload = 0x7f080068;
        public final static int essential_kit_topbar_layout = 0x7f080069;
        public final static int essential_kit_webview = 0x7f08006a;
        public final static int essential_kit_webview_closebutton = 0x7f08006b;
        public final static int np_progressbar_bottom_spacer = 0x7f08008b;
        public final static int np_toolbar_top_spacer = 0x7f08008c;
        public final static int np_webview_frameLayout = 0x7f08008d;
        public final static int np_webview_root_layout = 0x7f08008e;
    }

    public static final class layout {
        private layout() {}
        public final static int essential_kit_progressbar_layout = 0x7f0b0021;
        public final static int essential_kit_webview_layout = 0x7f0b0022;
    }
}
