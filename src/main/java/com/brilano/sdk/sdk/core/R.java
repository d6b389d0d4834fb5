package com.brilano.sdk.sdk.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int brilano_browser_close_icon = 2131166082;
        public static int brilano_core_blue_corner_button_bg = 2131166083;
        public static int brilano_core_icon_close = 2131166084;
        public static int brilano_core_loading = 2131166085;
        public static int brilano_core_warn_icon = 2131166086;
        public static int brilano_interstitial_loading_default = 2131166087;
        public static int brilano_myoffer_ad_logo_default = 2131166088;
        public static int brilano_myoffer_arrow_down_v2 = 2131166089;
        public static int brilano_myoffer_base_close_icon = 2131166090;
        public static int brilano_myoffer_bg_banner = 2131166091;
        public static int brilano_myoffer_bg_banner_native = 2131166092;
        public static int brilano_myoffer_bg_btn_cta_banner_radius_24 = 2131166093;
        public static int brilano_myoffer_bg_circle_white = 2131166094;
        public static int brilano_myoffer_bg_feedback_button = 2131166095;
        public static int brilano_myoffer_bg_shake_thumb_hint = 2131166096;
        public static int brilano_myoffer_close_icon = 2131166097;
        public static int brilano_myoffer_feedback_icon = 2131166098;
        public static int brilano_myoffer_finger_white_v1 = 2131166099;
        public static int brilano_myoffer_half_screen_bg_feedback_normal = 2131166100;
        public static int brilano_myoffer_half_screen_bg_feedback_pressed = 2131166101;
        public static int brilano_myoffer_invalid_button_shape = 2131166102;
        public static int brilano_myoffer_left_white_arrow = 2131166103;
        public static int brilano_myoffer_native_bg_desc = 2131166104;
        public static int brilano_myoffer_panel_textview_banner = 2131166105;
        public static int brilano_myoffer_shake_icon = 2131166106;
        public static int brilano_myoffer_splash_ad_label_bg = 2131166107;
        public static int brilano_myoffer_splash_bg_info = 2131166108;
        public static int brilano_myoffer_splash_bg_rectangle_btn_cta_asseblem = 2131166109;
        public static int brilano_myoffer_splash_bg_skip = 2131166110;
        public static int brilano_myoffer_video_mute_icon = 2131166111;
        public static int brilano_myoffer_video_mute_v2 = 2131166112;
        public static int brilano_myoffer_video_no_mute_v2 = 2131166113;
        public static int brilano_player_view_placeholder_icon = 2131166114;
    }

    public static final class layout {
        private layout() {
        }

        public static int brilano_base_myoffer_media_ad_view = 2131493375;
        public static int brilano_interstitial_loading_layout = 2131493376;
        public static int brilano_myoffer_banner_ad_layout_template = 2131493377;
        public static int brilano_myoffer_banner_native_ad_layout_300x250 = 2131493378;
        public static int brilano_myoffer_banner_native_ad_layout_320x50 = 2131493379;
        public static int brilano_myoffer_banner_native_ad_layout_320x90 = 2131493380;
        public static int brilano_myoffer_banner_native_ad_layout_728x90 = 2131493381;
        public static int brilano_myoffer_banner_native_ad_layout_no_main_res_320x90 = 2131493382;
        public static int brilano_myoffer_feedback_button = 2131493383;
        public static int brilano_myoffer_half_screen_empty_info = 2131493384;
        public static int brilano_myoffer_half_screen_horizontal = 2131493385;
        public static int brilano_myoffer_half_screen_vertical = 2131493386;
        public static int brilano_myoffer_include_4_element = 2131493387;
        public static int brilano_myoffer_include_4_element_banner = 2131493388;
        public static int brilano_myoffer_include_4_element_with_feedback = 2131493389;
        public static int brilano_myoffer_include_guide2click_container = 2131493390;
        public static int brilano_myoffer_include_guide2click_mask = 2131493391;
        public static int brilano_myoffer_include_invalid_button = 2131493392;
        public static int brilano_myoffer_include_splash_ad_layout_ad_label = 2131493393;
        public static int brilano_myoffer_include_splash_ad_layout_skip_area = 2131493394;
        public static int brilano_myoffer_media_ad_view = 2131493395;
        public static int brilano_myoffer_panel_view_bottom_banner = 2131493396;
        public static int brilano_myoffer_panel_view_bottom_banner_without_icon = 2131493397;
        public static int brilano_myoffer_panel_view_empty_info = 2131493398;
        public static int brilano_myoffer_panel_view_endcard_horizontal_portrait = 2131493399;
        public static int brilano_myoffer_panel_view_endcard_landscape = 2131493400;
        public static int brilano_myoffer_panel_view_endcard_landscape_without_icon = 2131493401;
        public static int brilano_myoffer_panel_view_endcard_portrait_without_icon = 2131493402;
        public static int brilano_myoffer_panel_view_endcard_vertical_portrait = 2131493403;
        public static int brilano_myoffer_panel_view_full_screen_empty_info = 2131493404;
        public static int brilano_myoffer_panel_view_horizontal = 2131493405;
        public static int brilano_myoffer_panel_view_horizontal_without_icon = 2131493406;
        public static int brilano_myoffer_panel_view_letter = 2131493407;
        public static int brilano_myoffer_panel_view_vertical = 2131493408;
        public static int brilano_myoffer_panel_view_vertical_without_icon = 2131493409;
        public static int brilano_myoffer_simple_guide_to_click_cta = 2131493410;
        public static int brilano_myoffer_splash_ad_layout_asseblem_vertical_land = 2131493411;
        public static int brilano_myoffer_splash_ad_layout_asseblem_vertical_port = 2131493412;
        public static int brilano_myoffer_template_left_image = 2131493413;
        public static int brilano_myoffer_template_left_text = 2131493414;
        public static int brilano_myoffer_template_text_float = 2131493415;
        public static int brilano_myoffer_template_top_image = 2131493416;
        public static int brilano_myoffer_template_top_text = 2131493417;
        public static int brilano_myoffer_thirdparty_full_screen = 2131493418;
        public static int brilano_privace_policy_layout = 2131493419;
        public static int brilano_web_load_fail_refresh = 2131493420;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int brilano_myoffer_ad_choice_margin_bottom = 2131099927;
        public static int brilano_myoffer_ad_choice_margin_right = 2131099928;
        public static int brilano_myoffer_ad_choice_margin_right_media_view = 2131099929;
        public static int brilano_myoffer_banner_ad_logo_height = 2131099930;
        public static int brilano_myoffer_banner_ad_logo_height_l = 2131099931;
        public static int brilano_myoffer_banner_ad_logo_height_s = 2131099932;
        public static int brilano_myoffer_banner_ad_logo_height_xs = 2131099933;
        public static int brilano_myoffer_banner_ad_logo_width = 2131099934;
        public static int brilano_myoffer_banner_ad_logo_width_l = 2131099935;
        public static int brilano_myoffer_banner_ad_logo_width_s = 2131099936;
        public static int brilano_myoffer_banner_ad_logo_width_xs = 2131099937;
        public static int brilano_myoffer_half_screen_button_size = 2131099938;
        public static int brilano_myoffer_half_screen_desc_size_landscape = 2131099939;
        public static int brilano_myoffer_half_screen_desc_size_portrait = 2131099940;
        public static int brilano_myoffer_half_screen_feedback_button_padding_left_right = 2131099941;
        public static int brilano_myoffer_half_screen_feedback_button_padding_top_bottom = 2131099942;
        public static int brilano_myoffer_half_screen_icon_size = 2131099943;
        public static int brilano_myoffer_half_screen_title_size_landscape = 2131099944;
        public static int brilano_myoffer_half_screen_title_size_portrait = 2131099945;
        public static int brilano_myoffer_landscape_banner_cta_max_width = 2131099946;
        public static int brilano_myoffer_landscape_banner_cta_padding_horizontal = 2131099947;
        public static int brilano_myoffer_normal_ad_logo_height = 2131099948;
        public static int brilano_myoffer_normal_ad_logo_width = 2131099949;
        public static int brilano_myoffer_panel_text_size_large = 2131099950;
        public static int brilano_myoffer_panel_text_size_middle = 2131099951;
        public static int brilano_myoffer_panel_text_size_small = 2131099952;
        public static int brilano_myoffer_splash_cta_height = 2131099953;
        public static int brilano_myoffer_splash_cta_padding_horizontal = 2131099954;
        public static int brilano_myoffer_splash_cta_padding_horizontal_v2 = 2131099955;
        public static int brilano_myoffer_splash_cta_text_size = 2131099956;
        public static int brilano_myoffer_spread_max_distance_large = 2131099957;
        public static int brilano_myoffer_spread_max_distance_normal = 2131099958;
        public static int brilano_myoffer_template_margin_bottom = 2131099959;
        public static int brilano_myoffer_template_margin_white = 2131099960;
    }

    public static final class style {
        private style() {
        }

        public static int brilano_myoffer_banner_privacy_text_style = 2131886583;
        public static int brilano_myoffer_half_screen = 2131886584;
        public static int brilano_myoffer_half_screen_fit_by_o = 2131886585;
        public static int brilano_myoffer_single_line = 2131886586;
        public static int brilano_myoffer_single_line_nofontpadding = 2131886587;
        public static int brilano_style_full_screen_translucent_dialog = 2131886588;
        public static int brilano_system_dialog = 2131886589;
    }

    public static final class string {
        private string() {
        }

        public static int brilano_adx_sdk_check_tips_confirm = 2131821051;
        public static int brilano_adx_sdk_check_tips_miss_adapter = 2131821052;
        public static int brilano_adx_sdk_check_tips_miss_sdk = 2131821053;
        public static int brilano_adx_sdk_check_tips_title = 2131821054;
        public static int brilano_basead_ad_text = 2131821055;
        public static int brilano_click_to_get_reward = 2131821056;
        public static int brilano_interstitial_text_loading_default = 2131821057;
        public static int brilano_interstitial_text_next_play = 2131821058;
        public static int brilano_location_allow = 2131821059;
        public static int brilano_location_ask_title = 2131821060;
        public static int brilano_location_deny = 2131821061;
        public static int brilano_myoffer_cta_install_now = 2131821062;
        public static int brilano_myoffer_cta_learn_more = 2131821063;
        public static int brilano_myoffer_panel_funtion = 2131821064;
        public static int brilano_myoffer_panel_permission = 2131821065;
        public static int brilano_myoffer_panel_privacy = 2131821066;
        public static int brilano_myoffer_panel_version = 2131821067;
        public static int brilano_myoffer_shake_full_title = 2131821068;
        public static int brilano_myoffer_shake_full_title_download_type = 2131821069;
        public static int brilano_myoffer_splash_skip_text = 2131821070;
        public static int brilano_reward_in_close = 2131821071;
        public static int brilano_reward_none_for_click = 2131821072;
        public static int brilano_splash_ad_container_error = 2131821073;
        public static int brilano_splash_mix_inter_will_close = 2131821074;
        public static int brilano_web_download_file_cancel = 2131821075;
        public static int brilano_web_download_file_confirm = 2131821076;
        public static int brilano_web_download_file_confirm_title = 2131821077;
        public static int brilano_web_land_page_dialog_stay = 2131821078;
        public static int brilano_web_land_page_dialog_title = 2131821079;
        public static int brilano_web_land_page_dialog_yes = 2131821080;
        public static int brilano_web_load_fail_hint = 2131821081;
        public static int brilano_web_load_fail_refresh = 2131821082;
    }

    public static final class id {
        private id() {
        }

        public static int brilano_base_media_ad_close = 2131297607;
        public static int brilano_base_media_view_content = 2131297608;
        public static int brilano_gdpr_btn_area = 2131297609;
        public static int brilano_interstitial_iv_loading = 2131297610;
        public static int brilano_interstitial_tv_loading = 2131297611;
        public static int brilano_ll_title_desc = 2131297612;
        public static int brilano_myoffer_ad_lable = 2131297613;
        public static int brilano_myoffer_ad_local_logo = 2131297614;
        public static int brilano_myoffer_ad_logo = 2131297615;
        public static int brilano_myoffer_ad_logo_container = 2131297616;
        public static int brilano_myoffer_banner_ad_desc = 2131297617;
        public static int brilano_myoffer_banner_ad_from = 2131297618;
        public static int brilano_myoffer_banner_ad_install_btn = 2131297619;
        public static int brilano_myoffer_banner_ad_logo_container = 2131297620;
        public static int brilano_myoffer_banner_ad_title = 2131297621;
        public static int brilano_myoffer_banner_center_line = 2131297622;
        public static int brilano_myoffer_banner_center_line2 = 2131297623;
        public static int brilano_myoffer_banner_close = 2131297624;
        public static int brilano_myoffer_banner_desc = 2131297625;
        public static int brilano_myoffer_banner_icon = 2131297626;
        public static int brilano_myoffer_banner_icon_container = 2131297627;
        public static int brilano_myoffer_banner_root = 2131297628;
        public static int brilano_myoffer_banner_self_ad_logo = 2131297629;
        public static int brilano_myoffer_banner_self_ad_logo_label = 2131297630;
        public static int brilano_myoffer_banner_template_view = 2131297631;
        public static int brilano_myoffer_banner_view_id = 2131297632;
        public static int brilano_myoffer_btn_close_id = 2131297633;
        public static int brilano_myoffer_btn_close_shade_id = 2131297634;
        public static int brilano_myoffer_btn_mute_id = 2131297635;
        public static int brilano_myoffer_button_group = 2131297636;
        public static int brilano_myoffer_center_line1 = 2131297637;
        public static int brilano_myoffer_center_line2 = 2131297638;
        public static int brilano_myoffer_count_down_view_id = 2131297639;
        public static int brilano_myoffer_feedback_ll_id = 2131297640;
        public static int brilano_myoffer_fl_invalid_btn = 2131297641;
        public static int brilano_myoffer_four_element_container = 2131297642;
        public static int brilano_myoffer_four_element_container_subinfo = 2131297643;
        public static int brilano_myoffer_function_manage = 2131297644;
        public static int brilano_myoffer_guide2click_container = 2131297645;
        public static int brilano_myoffer_guide2click_mask = 2131297646;
        public static int brilano_myoffer_guide_to_click_finger = 2131297647;
        public static int brilano_myoffer_include_4_element = 2131297648;
        public static int brilano_myoffer_invalid_btn = 2131297649;
        public static int brilano_myoffer_iv_banner_icon = 2131297650;
        public static int brilano_myoffer_ll_ad_mute = 2131297651;
        public static int brilano_myoffer_ll_title_desc_container = 2131297652;
        public static int brilano_myoffer_ll_top_content = 2131297653;
        public static int brilano_myoffer_main_resouce_container = 2131297654;
        public static int brilano_myoffer_media_ad_bg_blur = 2131297655;
        public static int brilano_myoffer_media_ad_container = 2131297656;
        public static int brilano_myoffer_media_ad_cta = 2131297657;
        public static int brilano_myoffer_media_ad_cta_container = 2131297658;
        public static int brilano_myoffer_media_ad_icon = 2131297659;
        public static int brilano_myoffer_media_ad_main_image = 2131297660;
        public static int brilano_myoffer_media_ad_main_image_container = 2131297661;
        public static int brilano_myoffer_panel_cta_layout = 2131297662;
        public static int brilano_myoffer_panel_view_blank = 2131297663;
        public static int brilano_myoffer_permission_manage = 2131297664;
        public static int brilano_myoffer_player_view_cover_icon_id = 2131297665;
        public static int brilano_myoffer_player_view_cover_img_id = 2131297666;
        public static int brilano_myoffer_player_view_id = 2131297667;
        public static int brilano_myoffer_player_view_progress_bar_id = 2131297668;
        public static int brilano_myoffer_privacy_agreement = 2131297669;
        public static int brilano_myoffer_publisher_name = 2131297670;
        public static int brilano_myoffer_rl = 2131297671;
        public static int brilano_myoffer_rl_root = 2131297672;
        public static int brilano_myoffer_rl_title = 2131297673;
        public static int brilano_myoffer_splash_ad_bottom_container = 2131297674;
        public static int brilano_myoffer_splash_ad_content_image_area = 2131297675;
        public static int brilano_myoffer_splash_ad_cta_layout = 2131297676;
        public static int brilano_myoffer_splash_ad_lable = 2131297677;
        public static int brilano_myoffer_splash_ad_lable_area = 2131297678;
        public static int brilano_myoffer_splash_ad_title = 2131297679;
        public static int brilano_myoffer_splash_bg = 2131297680;
        public static int brilano_myoffer_splash_desc = 2131297681;
        public static int brilano_myoffer_splash_icon = 2131297682;
        public static int brilano_myoffer_splash_skip = 2131297683;
        public static int brilano_myoffer_splash_skip_area = 2131297684;
        public static int brilano_myoffer_splash_skip_shade_area = 2131297685;
        public static int brilano_myoffer_template_bg_desc = 2131297686;
        public static int brilano_myoffer_title_desc = 2131297687;
        public static int brilano_myoffer_tv_banner_desc = 2131297688;
        public static int brilano_myoffer_tv_banner_title = 2131297689;
        public static int brilano_myoffer_tv_reward_tip = 2131297690;
        public static int brilano_myoffer_version_name = 2131297691;
        public static int brilano_myoffer_wave_anim_image = 2131297692;
        public static int brilano_myoffer_wave_anim_image2 = 2131297693;
        public static int brilano_policy_agree_view = 2131297694;
        public static int brilano_policy_content_view = 2131297695;
        public static int brilano_policy_loading_view = 2131297696;
        public static int brilano_policy_reject_view = 2131297697;
        public static int brilano_policy_webview_area = 2131297698;
        public static int brilano_tips = 2131297699;
        public static int brilano_tips_area = 2131297700;
        public static int brilano_web_load_fail_refresh = 2131297701;
    }

    public static final class color {
        private color() {
        }

        public static int brilano_color_40000000 = 2131034387;
        public static int brilano_color_73000000 = 2131034388;
        public static int brilano_color_99000000 = 2131034389;
        public static int brilano_color_999999 = 2131034390;
        public static int brilano_color__confirm_dialog_continue = 2131034391;
        public static int brilano_color_cccccc = 2131034392;
        public static int brilano_color_confirm_dialog_line = 2131034393;
        public static int brilano_color_cta_text = 2131034394;
        public static int brilano_color_d9ffffff = 2131034395;
        public static int brilano_color_ff000000 = 2131034396;
        public static int brilano_color_red_packet_glod = 2131034397;
        public static int brilano_color_red_packet_glod2 = 2131034398;
        public static int brilano_color_reload_button = 2131034399;
        public static int brilano_color_spread = 2131034400;
        public static int brilano_dailog_background_color = 2131034401;
        public static int brilano_splash_background_color = 2131034402;
        public static int brilano_splash_cta_color_single = 2131034403;
    }
}
