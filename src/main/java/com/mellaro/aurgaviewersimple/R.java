package com.mellaro.aurgaviewersimple;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher1_background = 2131034236;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher1_foreground = 2131165356;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher1 = 2131623960;
        public static int ic_launcher1_adaptive_back = 2131623961;
        public static int ic_launcher1_adaptive_fore = 2131623962;
        public static int ic_launcher1_round = 2131623963;
        public static int ic_launcher1_round_adaptive_back = 2131623964;
        public static int ic_launcher1_round_adaptive_fore = 2131623965;
        private mipmap() {
        }
    }
}
