package com.valrarix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=0x7f05002b;
        public static int colorPrimary=0x7f05002c;
        public static int colorPrimaryDark=0x7f05002d;
        public static int ic_launcher_background=0x7f050043;
        public static int vk_accent=0x7f050068;
        public static int vk_bg=0x7f050069;
        public static int vk_card=0x7f05006a;

        private color() {}
    }
    public static final class drawable {
        public static int ic_back=0x7f070074;
        public static int ic_check=0x7f07007b;
        public static int ic_close=0x7f07007c;
        public static int ic_desktop=0x7f07007d;
        public static int ic_dl=0x7f07007e;
        public static int ic_files=0x7f07007f;
        public static int ic_fwd=0x7f070080;
        public static int ic_games=0x7f070081;
        public static int ic_globe=0x7f070082;
        public static int ic_home=0x7f070083;
        public static int ic_launcher_background=0x7f070084;
        public static int ic_launcher_foreground=0x7f070085;
        public static int ic_launcher_monochrome=0x7f070086;
        public static int ic_library=0x7f070087;
        public static int ic_lock_s=0x7f070088;
        public static int ic_nav_dl=0x7f070089;
        public static int ic_pl_back10=0x7f07008a;
        public static int ic_pl_close=0x7f07008b;
        public static int ic_pl_fullscreen=0x7f07008c;
        public static int ic_pl_fullscreen_exit=0x7f07008d;
        public static int ic_pl_fwd10=0x7f07008e;
        public static int ic_pl_lock=0x7f07008f;
        public static int ic_pl_loop=0x7f070090;
        public static int ic_pl_next=0x7f070091;
        public static int ic_pl_pause=0x7f070092;
        public static int ic_pl_pip=0x7f070093;
        public static int ic_pl_play=0x7f070094;
        public static int ic_pl_rotate=0x7f070095;
        public static int ic_pl_share=0x7f070096;
        public static int ic_pl_sun=0x7f070097;
        public static int ic_pl_unlock=0x7f070098;
        public static int ic_pl_volume=0x7f070099;
        public static int ic_plus=0x7f07009a;
        public static int ic_profile=0x7f07009b;
        public static int ic_refresh=0x7f07009c;
        public static int ic_search=0x7f07009d;
        public static int ic_shield=0x7f07009e;
        public static int ic_shield_off=0x7f07009f;
        public static int ic_shorts=0x7f0700a0;
        public static int ic_star=0x7f0700a1;
        public static int ic_star_fill=0x7f0700a2;
        public static int ic_stat_valrarix=0x7f0700a3;
        public static int splash=0x7f0700b3;
        public static int splash_icon=0x7f0700b4;

        private drawable() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001c;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_round=0x7f0c0001;

        private mipmap() {}
    }
    public static final class raw {
        public static int valrarix_inject=0x7f0d0000;
        public static int valrarix_tt=0x7f0d0001;

        private raw() {}
    }
    public static final class string {
        public static int app_name=0x7f0e001c;
        public static int custom_url_scheme=0x7f0e0036;
        public static int package_name=0x7f0e0038;
        public static int title_activity_main=0x7f0e003b;

        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f0f0005;
        public static int AppTheme_NoActionBar=0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch=0x7f0f0007;

        private style() {}
    }
    public static final class xml {
        public static int config=0x7f110000;
        public static int file_paths=0x7f110001;

        private xml() {}
    }
}
