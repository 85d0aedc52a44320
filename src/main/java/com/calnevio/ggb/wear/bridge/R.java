package com.calnevio.ggb.wear.bridge;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public final static int wear = 0x7f110005;
    }
}
