package com.ud.ts;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_icon = 2131231605;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2132082697;
    }

    public static final class color {
        private color() {
        }

        public static final int color_white = 2131099738;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131886175;
    }
}
