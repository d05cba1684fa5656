package id.tellavel.app;

public final class R {

    private R() {}

    public static final class color {
        public static int splash_background = 2131099755;
        public static int ic_launcher_background = 2131099726;
        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131230932;
        public static int ic_tutup = 2131230917;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;
        private mipmap() {}
    }

    public static final class string {
        public static int title_activity_main = 2131820659;
        public static int package_name = 2131820656;
        public static int custom_url_scheme = 2131820599;
        public static int app_name = 2131820572;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_Pemutar = 2131886088;
        public static int AppTheme = 2131886085;
        public static int AppTheme_NoActionBarLaunch = 2131886087;
        public static int AppTheme_NoActionBar = 2131886086;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017154;
        public static int config = 2132017153;
        private xml() {}
    }

}
