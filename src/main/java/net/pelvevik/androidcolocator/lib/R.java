package net.pelvevik.androidcolocator.lib;

public final class R {
    public static final class attr {
        public static final int buttonSize=0x7f01019a;
        public static final int circleCrop=0x7f010131;
        public static final int colorScheme=0x7f01019b;
        public static final int imageAspectRatio=0x7f010130;
        public static final int imageAspectRatioAdjust=0x7f01012f;
        public static final int scopeUris=0x7f01019c;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f0e0106;
        public static final int common_google_signin_btn_text_dark_default=0x7f0e0002;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0e0003;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0e0004;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0e0005;
        public static final int common_google_signin_btn_text_light=0x7f0e0107;
        public static final int common_google_signin_btn_text_light_default=0x7f0e0006;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0e0007;
        public static final int common_google_signin_btn_text_light_focused=0x7f0e0008;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0e0009;
        public static final int common_google_signin_btn_tint=0x7f0e0108;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f02009b;
        public static final int common_google_signin_btn_icon_dark=0x7f02009c;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f02009d;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f02009e;
        public static final int common_google_signin_btn_icon_dark_normal_background=0x7f02009f;
        public static final int common_google_signin_btn_icon_disabled=0x7f0200a0;
        public static final int common_google_signin_btn_icon_light=0x7f0200a1;
        public static final int common_google_signin_btn_icon_light_focused=0x7f0200a2;
        public static final int common_google_signin_btn_icon_light_normal=0x7f0200a3;
        public static final int common_google_signin_btn_icon_light_normal_background=0x7f0200a4;
        public static final int common_google_signin_btn_text_dark=0x7f0200a5;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0200a6;
        public static final int common_google_signin_btn_text_dark_normal=0x7f0200a7;
        public static final int common_google_signin_btn_text_dark_normal_background=0x7f0200a8;
        public static final int common_google_signin_btn_text_disabled=0x7f0200a9;
        public static final int common_google_signin_btn_text_light=0x7f0200aa;
        public static final int common_google_signin_btn_text_light_focused=0x7f0200ab;
        public static final int common_google_signin_btn_text_light_normal=0x7f0200ac;
        public static final int common_google_signin_btn_text_light_normal_background=0x7f0200ad;
        public static final int googleg_disabled_color_18=0x7f020199;
        public static final int googleg_standard_color_18=0x7f02019a;
    }
    public static final class id {
        public static final int adjust_height=0x7f0f008d;
        public static final int adjust_width=0x7f0f008e;
        public static final int auto=0x7f0f0074;
        public static final int dark=0x7f0f00a5;
        public static final int icon_only=0x7f0f00a2;
        public static final int light=0x7f0f00a6;
        public static final int none=0x7f0f005e;
        public static final int standard=0x7f0f00a3;
        public static final int wide=0x7f0f00a4;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0d0008;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button=0x7f090024;
        public static final int common_google_play_services_enable_text=0x7f090025;
        public static final int common_google_play_services_enable_title=0x7f090026;
        public static final int common_google_play_services_install_button=0x7f090027;
        public static final int common_google_play_services_install_text=0x7f090028;
        public static final int common_google_play_services_install_title=0x7f090029;
        public static final int common_google_play_services_notification_ticker=0x7f09002a;
        public static final int common_google_play_services_unknown_issue=0x7f09002b;
        public static final int common_google_play_services_unsupported_text=0x7f09002c;
        public static final int common_google_play_services_update_button=0x7f09002d;
        public static final int common_google_play_services_update_text=0x7f09002e;
        public static final int common_google_play_services_update_title=0x7f09002f;
        public static final int common_google_play_services_updating_text=0x7f090030;
        public static final int common_google_play_services_wear_update_text=0x7f090031;
        public static final int common_open_on_phone=0x7f090032;
        public static final int common_signin_button_text=0x7f090033;
        public static final int common_signin_button_text_long=0x7f090034;
    }
    public static final class styleable {
        public static final int[] LoadingImageView={
            0x7f01012f, 0x7f010130, 0x7f010131
        };
        public static final int LoadingImageView_circleCrop=2;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        public static final int[] SignInButton={
            0x7f01019a, 0x7f01019b, 0x7f01019c
        };
        public static final int SignInButton_buttonSize=0;
        public static final int SignInButton_colorScheme=1;
        public static final int SignInButton_scopeUris=2;
    }
}
