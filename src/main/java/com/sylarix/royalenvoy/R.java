package com.sylarix.royalenvoy;

public final class R {
    public static final class drawable {
        public static final int clip_left_bottom_corner=0x7f020000;
        public static final int clip_left_top_corner=0x7f020001;
        public static final int clip_right_bottom_corner=0x7f020002;
        public static final int clip_right_top_corner=0x7f020003;
        public static final int clip_skip_button=0x7f020004;
        public static final int clip_widescreen_left=0x7f020005;
        public static final int clip_widescreen_right=0x7f020006;
    }
    public static final class id {
        public static final int clip_left_bottom_corner_image_view=0x7f090001;
        public static final int clip_right_bottom_corner_image_view=0x7f090002;
        public static final int clip_subtitle_view=0x7f090003;
        public static final int clip_video_view=0x7f090000;
        public static final int clip_widescreen_left_image_view=0x7f090004;
        public static final int clip_widescreen_right_image_view=0x7f090005;
        public static final int game_surface_view=0x7f09000c;
        public static final int game_text_field=0x7f09000b;
        public static final int mpg_web_view=0x7f09000d;
    }
    public static final class layout {
        public static final int clip_activity=0x7f030000;
        public static final int game_activity=0x7f030002;
        public static final int mpg_activity=0x7f030003;
    }
    public static final class raw {
        public static final int mult1=0x7f060000;
        public static final int mult2=0x7f060001;
        public static final int mult3=0x7f060002;
        public static final int mult4=0x7f060003;
        public static final int mult5=0x7f060004;
        public static final int mult6=0x7f060005;
        public static final int mult7=0x7f060006;
    }
    public static final class string {
        public static final int cancel=0x7f07003f;
        public static final int defaultmpgurl=0x7f07002e;
        public static final int dlg_canceldownload=0x7f070035;
        public static final int dlg_exitconfirm=0x7f070036;
        public static final int dlg_sdcard_notmounted=0x7f070034;
        public static final int download_complete=0x7f070032;
        public static final int downloading_game_data=0x7f07003b;
        public static final int letter_more_free_levels_subject=0x7f070021;
        public static final int letter_more_free_levels_text=0x7f070022;
        public static final int letter_sylarix_news_subject=0x7f070023;
        public static final int letter_sylarix_news_text=0x7f070024;
        public static final int letter_tell_friend_subject=0x7f070025;
        public static final int letter_tell_friend_text=0x7f070026;
        public static final int localmpgurl=0x7f07002d;
        public static final int no=0x7f07003e;
        public static final int ok=0x7f070040;
        public static final int pause_download=0x7f070030;
        public static final int sylarix_splash=0x7f07002f;
        public static final int rating_notification_button_later=0x7f07002a;
        public static final int rating_notification_button_now=0x7f070028;
        public static final int rating_notification_button_skip=0x7f070029;
        public static final int rating_notification_text=0x7f070027;
        public static final int res_error_download=0x7f07003c;
        public static final int res_req_add1=0x7f070039;
        public static final int res_req_add2=0x7f07003a;
        public static final int res_text1=0x7f070037;
        public static final int res_text2=0x7f070038;
        public static final int resume_download=0x7f070031;
        public static final int start_game=0x7f070033;
        public static final int text_no_email_client=0x7f070020;
        public static final int title_chooser_email_client=0x7f07001f;
        public static final int url_facebook=0x7f07002b;
        public static final int url_twitter=0x7f07002c;
        public static final int yes=0x7f07003d;
    }
    public static final class style {
        public static final int AppTheme=0x7f080009;
    }
    public static final class xml {
        public static final int mult1=0x7f050002;
        public static final int mult2=0x7f050003;
        public static final int mult3=0x7f050004;
        public static final int mult4=0x7f050005;
        public static final int mult5=0x7f050006;
        public static final int mult6=0x7f050007;
        public static final int mult7=0x7f050008;
        public static final int text=0x7f05000a;
    }
}
