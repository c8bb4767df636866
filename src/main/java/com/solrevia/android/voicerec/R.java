package com.solrevia.android.voicerec;

public final class R {
    public static final class attr {
        public static final int font = 2130837628;
        public static final int fontProviderAuthority = 2130837630;
        public static final int fontProviderCerts = 2130837631;
        public static final int fontProviderFetchStrategy = 2130837632;
        public static final int fontProviderFetchTimeout = 2130837633;
        public static final int fontProviderPackage = 2130837634;
        public static final int fontProviderQuery = 2130837635;
        public static final int fontStyle = 2130837636;
        public static final int fontWeight = 2130837637;
        public static final int keylines = 2130837655;
        public static final int layout_anchor = 2130837657;
        public static final int layout_anchorGravity = 2130837658;
        public static final int layout_behavior = 2130837659;
        public static final int layout_dodgeInsetEdges = 2130837701;
        public static final int layout_insetEdge = 2130837710;
        public static final int layout_keyline = 2130837711;
        public static final int statusBarBackground = 2130837772;
        public static final int coordinatorLayoutStyle = 2130837608;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968650;
        public static final int notification_icon_bg_color = 2130968651;
        public static final int primary_text_default_material_dark = 2130968656;
        public static final int ripple_material_light = 2130968661;
        public static final int secondary_text_default_material_dark = 2130968662;
        public static final int secondary_text_default_material_light = 2130968663;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034187;
        public static final int compat_button_inset_vertical_material = 2131034188;
        public static final int compat_button_padding_horizontal_material = 2131034189;
        public static final int compat_button_padding_vertical_material = 2131034190;
        public static final int compat_control_corner_material = 2131034191;
        public static final int notification_action_icon_size = 2131034201;
        public static final int notification_action_text_size = 2131034202;
        public static final int notification_big_circle_margin = 2131034203;
        public static final int notification_content_margin_start = 2131034204;
        public static final int notification_large_icon_height = 2131034205;
        public static final int notification_large_icon_width = 2131034206;
        public static final int notification_main_column_padding_top = 2131034207;
        public static final int notification_media_narrow_margin = 2131034208;
        public static final int notification_right_icon_size = 2131034209;
        public static final int notification_right_side_padding_top = 2131034210;
        public static final int notification_small_icon_background_padding = 2131034211;
        public static final int notification_small_icon_size_as_large = 2131034212;
        public static final int notification_subtext_size = 2131034213;
        public static final int notification_top_pad = 2131034214;
        public static final int notification_top_pad_large_text = 2131034215;
    }

    public static final class drawable {
        public static final int base = 2131099732;
        public static final int base_logo = 2131099733;
        public static final int base_signal_logo = 2131099734;
        public static final int base_signal_logo_72pix = 2131099735;
        public static final int bk_color = 2131099738;
        public static final int btn_recordingstart = 2131099741;
        public static final int btn_recordingstart_org = 2131099742;
        public static final int btn_recordingstop2 = 2131099743;
        public static final int btn_recordingstop2_org = 2131099744;
        public static final int ic_launcher = 2131099769;
        public static final int icon = 2131099789;
        public static final int notification_action_background = 2131099793;
        public static final int notification_bg = 2131099794;
        public static final int notification_bg_low = 2131099795;
        public static final int notification_bg_low_normal = 2131099796;
        public static final int notification_bg_low_pressed = 2131099797;
        public static final int notification_bg_normal = 2131099798;
        public static final int notification_bg_normal_pressed = 2131099799;
        public static final int notification_icon_background = 2131099800;
        public static final int notification_template_icon_bg = 2131099801;
        public static final int notification_template_icon_low_bg = 2131099802;
        public static final int notification_tile_bg = 2131099803;
        public static final int notify_panel_notification_icon_bg = 2131099804;
        public static final int recognitioning = 2131099805;
        public static final int recogstart = 2131099806;
        public static final int start = 2131099808;
        public static final int start_72 = 2131099809;
        public static final int startui = 2131099810;
        public static final int stop = 2131099811;
        public static final int stop_72 = 2131099812;
        public static final int stopui = 2131099813;
        public static final int windowui1 = 2131099819;
        public static final int windowui11 = 2131099820;
        public static final int windowui2 = 2131099821;
        public static final int windowui22 = 2131099822;
        public static final int windowui3 = 2131099823;
        public static final int windowui33 = 2131099824;
        public static final int windowui4 = 2131099825;
        public static final int windowui44 = 2131099826;
        public static final int windowui5 = 2131099827;
        public static final int windowui55 = 2131099828;
    }

    public static final class id {
        public static final int action_container = 2131165197;
        public static final int action_divider = 2131165199;
        public static final int action_image = 2131165200;
        public static final int action_text = 2131165206;
        public static final int actions = 2131165207;
        public static final int all = 2131165213;
        public static final int async = 2131165216;
        public static final int blocking = 2131165221;
        public static final int bottom = 2131165222;
        public static final int btnRec = 2131165223;
        public static final int button3 = 2131165224;
        public static final int center = 2131165226;
        public static final int center_horizontal = 2131165227;
        public static final int center_vertical = 2131165228;
        public static final int checkBox1 = 2131165230;
        public static final int chronometer = 2131165232;
        public static final int clip_horizontal = 2131165233;
        public static final int clip_vertical = 2131165234;
        public static final int discoverable = 2131165245;
        public static final int dtwlearn = 2131165246;
        public static final int editText1 = 2131165247;
        public static final int end = 2131165249;
        public static final int fill = 2131165254;
        public static final int fill_horizontal = 2131165255;
        public static final int fill_vertical = 2131165256;
        public static final int forever = 2131165258;
        public static final int icon = 2131165263;
        public static final int icon_group = 2131165264;
        public static final int info = 2131165268;
        public static final int insecure_connect_scan = 2131165269;
        public static final int italic = 2131165271;
        public static final int left = 2131165281;
        public static final int line1 = 2131165283;
        public static final int line3 = 2131165284;
        public static final int none = 2131165295;
        public static final int normal = 2131165296;
        public static final int notification_background = 2131165297;
        public static final int notification_main_column = 2131165298;
        public static final int notification_main_column_container = 2131165299;
        public static final int right = 2131165308;
        public static final int right_icon = 2131165309;
        public static final int right_side = 2131165310;
        public static final int secure_connect_scan = 2131165325;
        public static final int seekBar1 = 2131165326;
        public static final int start = 2131165340;
        public static final int tag_transition_group = 2131165344;
        public static final int text = 2131165345;
        public static final int text2 = 2131165346;
        public static final int textView1 = 2131165349;
        public static final int textView2 = 2131165350;
        public static final int textView3 = 2131165351;
        public static final int textView4 = 2131165352;
        public static final int textView5 = 2131165353;
        public static final int textView6 = 2131165354;
        public static final int textView7 = 2131165355;
        public static final int time = 2131165356;
        public static final int title = 2131165357;
        public static final int top = 2131165360;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230725;
    }

    public static final class layout {
        public static final int main = 2131296289;
        public static final int notification_action = 2131296290;
        public static final int notification_action_tombstone = 2131296291;
        public static final int notification_template_custom_big = 2131296292;
        public static final int notification_template_icon_group = 2131296293;
        public static final int notification_template_part_chronometer = 2131296294;
        public static final int notification_template_part_time = 2131296295;
    }

    public static final class menu {
        public static final int option_menu = 2131361792;
    }

    public static final class raw {
        public static final int cat = 2131492864;
        public static final int hmn47 = 2131492865;
        public static final int incommingcall = 2131492866;
        public static final int keywordmode = 2131492867;
        public static final int ngram = 2131492868;
        public static final int one = 2131492869;
        public static final int start = 2131492870;
        public static final int twogram = 2131492871;
        public static final int yes1 = 2131492872;
    }

    public static final class string {
        public static final int app_name = 2131558429;
        public static final int bt_not_enabled_leaving = 2131558430;
        public static final int button_scan = 2131558431;
        public static final int discoverable = 2131558450;
        public static final int hello = 2131558451;
        public static final int hello_world = 2131558452;
        public static final int insecure_connect = 2131558453;
        public static final int loading = 2131558454;
        public static final int none_found = 2131558455;
        public static final int none_paired = 2131558456;
        public static final int not_connected = 2131558457;
        public static final int recording_end = 2131558458;
        public static final int recording_start = 2131558459;
        public static final int scanning = 2131558460;
        public static final int secure_connect = 2131558462;
        public static final int select_device = 2131558463;
        public static final int status_bar_notification_info_overflow = 2131558464;
        public static final int title_activity_address = 2131558465;
        public static final int title_connected_to = 2131558466;
        public static final int title_connecting = 2131558467;
        public static final int title_not_connected = 2131558468;
        public static final int title_other_devices = 2131558469;
        public static final int title_paired_devices = 2131558470;
        public static final int voice_capture = 2131558471;
        public static final int voice_in = 2131558472;
        public static final int voice_wait = 2131558473;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624167;
        public static final int TextAppearance_Compat_Notification_Info = 2131624168;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624169;
        public static final int TextAppearance_Compat_Notification_Time = 2131624170;
        public static final int TextAppearance_Compat_Notification_Title = 2131624171;
        public static final int Widget_Compat_NotificationActionContainer = 2131624275;
        public static final int Widget_Compat_NotificationActionText = 2131624276;
        public static final int Widget_Support_CoordinatorLayout = 2131624277;
    }

    public static final class styleable {
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] CoordinatorLayout = {2130837655, 2130837772};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130837657, 2130837658, 2130837659, 2130837701, 2130837710, 2130837711};
        public static final int[] FontFamily = {2130837630, 2130837631, 2130837632, 2130837633, 2130837634, 2130837635};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130837628, 2130837636, 2130837637};
    }
}
