package nz.selsadex.dropcam.gps;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int lighttouch_title = 0x7f0d0027;
        public static int lighttouch_url = 0x7f0d0028;
        public static int lighttouch_placeholder_message = 0x7f0d0026;
        public static int lighttouch_connecting_status = 0x7f0d0024;
        public static int lighttouch_fallback_status = 0x7f0d0025;
        public static int webapp_url = 0x7f0d0031;
        public static int tab_survey = 0x7f0d0030;
        public static int tab_lighttouch_control = 0x7f0d002f;
        public static int tab_bar_show_symbol = 0x7f0d002e;
        public static int tab_bar_show_description = 0x7f0d002d;
        public static int tab_bar_hide_symbol = 0x7f0d002c;
        public static int tab_bar_hide = 0x7f0d002b;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100001;
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
