package com.ralderen.app;

public final class R {
    private R() { }

    public static final class array {
        public static int builtin_lines = 0x7f010000;
        public static int discovery_endpoints = 0x7f010001;

        private array() { }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int app_url = 0x7f0a0001;
        public static int lines_pubkey = 0x7f0a0006;

        private string() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050000;
        public static int ic_launcher_foreground = 0x7f050001;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;

        private xml() { }
    }
}
