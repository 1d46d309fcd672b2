package xyz.ixmenex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131230846;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131558430;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;

        private xml() {}
    }
}
