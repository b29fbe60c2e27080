package solutions.kuro.po;

public final class R {

    private R() {
        // dummy constructor
    }

    public static final class drawable {

        private drawable() {
            // dummy constructor
        }

        public static int ic_kuro_fg = 2130968582;

    }

    public static final class mipmap {

        private mipmap() {
            // dummy constructor
        }

        public static int ic_launcher = 2131230720;

    }

    public static final class color {

        private color() {
            // dummy constructor
        }

        public static int kuro_icon_background = 2130837508;

    }

    public static final class string {

        private string() {
            // dummy constructor
        }

        public static int app_name = 2131296257;

    }

}
