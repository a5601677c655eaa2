package app.rial.sample;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int rial_logo = 0x7f070082;
        public static int ic_launcher = 0x7f070072;
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int splash_logo = 0x7f070084;
        public static int splash_screen = 0x7f070085;
        public static int splash_image = 0x7f070083;
    }

    public static final class color {
        private color() {}
        public static int text_primary = 0x7f050073;
        public static int text_secondary = 0x7f050074;
        public static int text_muted = 0x7f050072;
        public static int bg_dark = 0x7f050023;
        public static int bg_alt = 0x7f050022;
        public static int primary = 0x7f050056;
        public static int primary_dark = 0x7f050058;
        public static int secondary = 0x7f050063;
        public static int primary_container = 0x7f050057;
        public static int surface = 0x7f05006a;
        public static int surface_variant = 0x7f05006b;
        public static int error = 0x7f050041;
        public static int success = 0x7f050069;
        public static int warning = 0x7f050079;
        public static int accent = 0x7f050019;
        public static int splash_background = 0x7f050068;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0005;
        public static int SplashTheme = 0x7f0f00c0;
    }

    public static final class string {
        private string() {}
        public static int google_crash_reporting_api_key = 0x7f0e0068;
        public static int google_app_id = 0x7f0e0067;
        public static int google_api_key = 0x7f0e0066;
        public static int default_web_client_id = 0x7f0e005e;
        public static int gcm_defaultSenderId = 0x7f0e0065;
        public static int project_id = 0x7f0e0071;
        public static int google_storage_bucket = 0x7f0e0069;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
}
