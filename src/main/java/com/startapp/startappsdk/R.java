package com.startapp.startappsdk;

public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int io_start_banner_description = 2131230852;
        public static int io_start_banner_download = 2131230853;
        public static int io_start_banner_photo = 2131230854;
        public static int io_start_banner_rating = 2131230855;
        public static int io_start_banner_title = 2131230856;
        public static int io_start_fullscreen_info = 2131230857;
        public static int io_start_fullscreen_main = 2131230858;
        public static int io_start_list3d_close = 2131230859;
        public static int io_start_list3d_description = 2131230860;
        public static int io_start_list3d_download = 2131230861;
        public static int io_start_list3d_photo = 2131230862;
        public static int io_start_list3d_rating = 2131230863;
        public static int io_start_list3d_title = 2131230864;
        public static int io_start_navigation_bar = 2131230865;
        public static int io_start_navigation_bar_back = 2131230866;
        public static int io_start_navigation_bar_close = 2131230867;
        public static int io_start_navigation_bar_external = 2131230868;
        public static int io_start_navigation_bar_forward = 2131230869;
        public static int io_start_navigation_bar_progress = 2131230870;
        public static int io_start_navigation_bar_title = 2131230871;
        public static int io_start_navigation_bar_title_url = 2131230872;
        public static int io_start_video_main = 2131230873;
        public static int io_start_video_view = 2131230874;
    }
}
