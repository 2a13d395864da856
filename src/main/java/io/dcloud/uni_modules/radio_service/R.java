package io.dcloud.uni_modules.radio_service;

public final class R {
    private R() {}
    public static final class drawable {
        // aapt resource value: 0x7f07005d
        public static int application = 0x7f07005d;

        private drawable() {}
    }
}
