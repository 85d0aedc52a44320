package com.calnevio.customlibs;

public final class R {

    // cannot be instantiated
    private R() {}

    public static final class drawable {
        private drawable() {}
        public final static int ggb_icon_128x128 = 0x7f070073;
    }

    public static final class xml {
        private xml() {}

        public final static int file_provider_paths = 0x7f110002;
        public final static int my_backup_rules = 0x7f110004;
    }
}
