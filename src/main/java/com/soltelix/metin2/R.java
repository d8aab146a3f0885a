package com.soltelix.metin2;

public final class R {
    private R() {}

    public static final class drawable {
        public static int soltelix_loading_fortress_v2 = 0x7f010000;
        public static int soltelix_loading_landscape_v1 = 0x7f010001;
        public static int soltelix_logo_cutout_v1 = 0x7f010002;
        public static int soltelix_logo_original = 0x7f010003;

        private drawable() {}
    }

    public static final class style {
        public static int SoltelixGameTheme = 0x7f020000;

        private style() {}
    }
}
