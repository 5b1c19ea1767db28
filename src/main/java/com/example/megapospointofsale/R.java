package com.example.megapospointofsale;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launch_background = 2131165331;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int launcher_icon = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131820772;
        public static int NormalTheme = 2131820783;

        private style() {
        }
    }

    public static final class xml {
        public static int filepaths = 2131951616;

        private xml() {
        }
    }
}
