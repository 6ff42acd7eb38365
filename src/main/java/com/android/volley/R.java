package com.android.volley;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int photo_crop_dim_color = 0x7f060090;
        public static final int photo_crop_highlight_color = 0x7f060091;
        public static final int solid_black = 0x7f0600a2;

        private color() {
        }
    }

    public static final class dimen {
        public static final int photo_crop_stroke_width = 0x7f0700df;
        public static final int photo_crop_width = 0x7f0700e0;
        public static final int photo_preview_size = 0x7f0700e1;

        private dimen() {
        }
    }

    public static final class string {
        public static final int auth_failed = 0x7f0e0028;
        public static final int generic_error = 0x7f0e0061;
        public static final int generic_server_down = 0x7f0e0062;
        public static final int generic_server_timeout = 0x7f0e0063;
        public static final int no_internet = 0x7f0e007c;
        public static final int no_network_connection = 0x7f0e007d;
        public static final int parsing_failed = 0x7f0e007f;

        private string() {
        }
    }
}
