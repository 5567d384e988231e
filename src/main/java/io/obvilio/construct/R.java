package io.obvilio.construct;

public final class R {
    public static final class array {
        public static final int bundled_libs = 2130771968;
        public static final int load_local_libs = 2130771969;
        public static final int qt_libs = 2130771970;
    }
    public static final class string {
        public static final int bundle_local_qt_libs = 2130968576;
        public static final int system_libs_prefix = 2130968577;
        public static final int use_local_qt_libs = 2130968578;
    }
    public static final class drawable {
        public static final int icon = 2130837504;
    }
    public static final class xml {
        public static final int qtprovider_paths = 2131034112;
    }
    public static final class mipmap {
        // Launcher adaptive-icon layers.
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
    }
}
