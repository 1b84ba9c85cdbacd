package org.calbenex.nowhere.browserforchildren;

public final class R {
    private R() {}
    public static final class color {
        public static final int black = 0x7f050021;
        public static final int error = 0x7f050068;
        public static final int ic_launcher_background = 0x7f05006f;
        public static final int md_theme_dark_background = 0x7f050216;
        public static final int md_theme_dark_error = 0x7f050217;
        public static final int md_theme_dark_errorContainer = 0x7f050218;
        public static final int md_theme_dark_inverseOnSurface = 0x7f050219;
        public static final int md_theme_dark_inversePrimary = 0x7f05021a;
        public static final int md_theme_dark_inverseSurface = 0x7f05021b;
        public static final int md_theme_dark_onBackground = 0x7f05021c;
        public static final int md_theme_dark_onError = 0x7f05021d;
        public static final int md_theme_dark_onErrorContainer = 0x7f05021e;
        public static final int md_theme_dark_onPrimary = 0x7f05021f;
        public static final int md_theme_dark_onPrimaryContainer = 0x7f050220;
        public static final int md_theme_dark_onSecondary = 0x7f050221;
        public static final int md_theme_dark_onSecondaryContainer = 0x7f050222;
        public static final int md_theme_dark_onSurface = 0x7f050223;
        public static final int md_theme_dark_onSurfaceVariant = 0x7f050224;
        public static final int md_theme_dark_onTertiary = 0x7f050225;
        public static final int md_theme_dark_onTertiaryContainer = 0x7f050226;
        public static final int md_theme_dark_outline = 0x7f050227;
        public static final int md_theme_dark_primary = 0x7f050228;
        public static final int md_theme_dark_primaryContainer = 0x7f050229;
        public static final int md_theme_dark_primaryInverse = 0x7f05022a;
        public static final int md_theme_dark_secondary = 0x7f05022b;
        public static final int md_theme_dark_secondaryContainer = 0x7f05022c;
        public static final int md_theme_dark_shadow = 0x7f05022d;
        public static final int md_theme_dark_surface = 0x7f05022e;
        public static final int md_theme_dark_surfaceVariant = 0x7f05022f;
        public static final int md_theme_dark_tertiary = 0x7f050230;
        public static final int md_theme_dark_tertiaryContainer = 0x7f050231;
        public static final int md_theme_light_background = 0x7f050232;
        public static final int md_theme_light_error = 0x7f050233;
        public static final int md_theme_light_errorContainer = 0x7f050234;
        public static final int md_theme_light_inverseOnSurface = 0x7f050235;
        public static final int md_theme_light_inversePrimary = 0x7f050236;
        public static final int md_theme_light_inverseSurface = 0x7f050237;
        public static final int md_theme_light_onBackground = 0x7f050238;
        public static final int md_theme_light_onError = 0x7f050239;
        public static final int md_theme_light_onErrorContainer = 0x7f05023a;
        public static final int md_theme_light_onPrimary = 0x7f05023b;
        public static final int md_theme_light_onPrimaryContainer = 0x7f05023c;
        public static final int md_theme_light_onSecondary = 0x7f05023d;
        public static final int md_theme_light_onSecondaryContainer = 0x7f05023e;
        public static final int md_theme_light_onSurface = 0x7f05023f;
        public static final int md_theme_light_onSurfaceVariant = 0x7f050240;
        public static final int md_theme_light_onTertiary = 0x7f050241;
        public static final int md_theme_light_onTertiaryContainer = 0x7f050242;
        public static final int md_theme_light_outline = 0x7f050243;
        public static final int md_theme_light_primary = 0x7f050244;
        public static final int md_theme_light_primaryContainer = 0x7f050245;
        public static final int md_theme_light_primaryInverse = 0x7f050246;
        public static final int md_theme_light_secondary = 0x7f050247;
        public static final int md_theme_light_secondaryContainer = 0x7f050248;
        public static final int md_theme_light_shadow = 0x7f050249;
        public static final int md_theme_light_surface = 0x7f05024a;
        public static final int md_theme_light_surfaceVariant = 0x7f05024b;
        public static final int md_theme_light_tertiary = 0x7f05024c;
        public static final int md_theme_light_tertiaryContainer = 0x7f05024d;
        public static final int purple_200 = 0x7f05028c;
        public static final int purple_500 = 0x7f05028d;
        public static final int purple_700 = 0x7f05028e;
        public static final int seed = 0x7f050296;
        public static final int teal_200 = 0x7f05029d;
        public static final int teal_700 = 0x7f05029e;
        public static final int white = 0x7f0502a4;

        private color() {}
    }
    public static final class dimen {
        public static final int dialog_min_width_major = 0x7f060092;
        public static final int dialog_min_width_minor = 0x7f060093;

        private dimen() {}
    }
    public static final class drawable {
        public static final int background_toys_repeatable = 0x7f070057;
        public static final int border = 0x7f070058;
        public static final int earth_day = 0x7f070079;
        public static final int ic_action_add = 0x7f07007c;
        public static final int ic_action_back = 0x7f07007d;
        public static final int ic_action_forward = 0x7f07007e;
        public static final int ic_action_info = 0x7f07007f;
        public static final int ic_action_reload = 0x7f070080;
        public static final int ic_bookmarks_24 = 0x7f070082;
        public static final int ic_face_24 = 0x7f070084;
        public static final int ic_frame = 0x7f070085;
        public static final int ic_logo_maskonly = 0x7f070087;
        public static final int ic_logo_white = 0x7f070088;
        public static final int ic_phone_remote = 0x7f070090;
        public static final int ic_playlist_check = 0x7f070091;
        public static final int ic_tablet = 0x7f070092;
        public static final int ic_three_dots = 0x7f070093;
        public static final int ic_zoom_in_24 = 0x7f070094;
        public static final int ic_zoom_out_24 = 0x7f070095;
        public static final int logo_top_bar = 0x7f070096;
        public static final int shape_browse_menu = 0x7f0700c1;
        public static final int toy_background_pattern = 0x7f0700c6;

        private drawable() {}
    }
    public static final class id {
        public static final int alertButton = 0x7f080049;
        public static final int alertText = 0x7f08004a;
        public static final int alertTopError = 0x7f08004c;
        public static final int alertTopPair = 0x7f08004d;
        public static final int barrier = 0x7f08005e;
        public static final int barrier2 = 0x7f08005f;
        public static final int bookmarkIcon = 0x7f080065;
        public static final int browser_webview = 0x7f080070;
        public static final int but_back = 0x7f080071;
        public static final int but_bookmarks = 0x7f080072;
        public static final int but_dismiss_cm = 0x7f080073;
        public static final int but_forward = 0x7f080074;
        public static final int but_i_dont_care = 0x7f080075;
        public static final int but_info = 0x7f080076;
        public static final int but_menu = 0x7f080077;
        public static final int but_play_store_cm = 0x7f080078;
        public static final int but_rate_app = 0x7f080079;
        public static final int but_reload = 0x7f08007a;
        public static final int but_reload_icon = 0x7f08007b;
        public static final int but_remind_me_later = 0x7f08007c;
        public static final int but_zoom_in = 0x7f08007d;
        public static final int but_zoom_out = 0x7f08007e;
        public static final int buttonAdd = 0x7f08007f;
        public static final int buttonDismiss = 0x7f080080;
        public static final int buttonEdit = 0x7f080081;
        public static final int buttonFilter = 0x7f080082;
        public static final int buttonInstructions = 0x7f080083;
        public static final int buttonNext = 0x7f080084;
        public static final int buttonPrevious = 0x7f080086;
        public static final int buttonRemove = 0x7f080087;
        public static final int buttonUpdate = 0x7f080088;
        public static final int button_pair = 0x7f080089;
        public static final int buttons = 0x7f08008a;
        public static final int card = 0x7f08008e;
        public static final int chk_edit_icon_url = 0x7f08009f;
        public static final int code_input_layout = 0x7f0800a7;
        public static final int content = 0x7f0800ad;
        public static final int domainCheckbox = 0x7f0800cd;
        public static final int domainName = 0x7f0800ce;
        public static final int domain_filtered = 0x7f0800cf;
        public static final int domain_hits = 0x7f0800d0;
        public static final int domain_num_hits = 0x7f0800d1;
        public static final int errorMessage = 0x7f0800e9;
        public static final int errorText = 0x7f0800ea;
        public static final int guideline3 = 0x7f080108;
        public static final int iconUrlInputLayout = 0x7f080110;
        public static final int imageView = 0x7f080118;
        public static final int imageView11 = 0x7f080119;
        public static final int imageView12 = 0x7f08011a;
        public static final int imageView13 = 0x7f08011b;
        public static final int imageView2 = 0x7f08011c;
        public static final int imageView3 = 0x7f08011d;
        public static final int image_icon = 0x7f08011e;
        public static final int img_app_icon = 0x7f08011f;
        public static final int img_app_qr = 0x7f080120;
        public static final int img_phone = 0x7f080121;
        public static final int img_tablet = 0x7f080122;
        public static final int info = 0x7f080125;
        public static final int linearLayout2 = 0x7f080135;
        public static final int listPageActivity = 0x7f080137;
        public static final int menuButtons = 0x7f080152;
        public static final int menu_devices = 0x7f080153;
        public static final int menu_instructions = 0x7f080154;
        public static final int my_toolbar = 0x7f080177;
        public static final int my_toolbar_container = 0x7f080178;
        public static final int nameInputLayout = 0x7f080179;
        public static final int navigationBar = 0x7f08017a;
        public static final int pager = 0x7f080194;
        public static final int pairButton = 0x7f080195;
        public static final int progress = 0x7f0801a6;
        public static final int progressBar = 0x7f0801a7;
        public static final int progressIndicator = 0x7f0801a8;
        public static final int rateAppFullText = 0x7f0801ac;
        public static final int recyclerView = 0x7f0801af;
        public static final int reloadButton = 0x7f0801b1;
        public static final int textName = 0x7f080210;
        public static final int textPhone = 0x7f080211;
        public static final int textTablet = 0x7f080215;
        public static final int textUrl = 0x7f080217;
        public static final int textView = 0x7f080218;
        public static final int textView10 = 0x7f080219;
        public static final int textView11 = 0x7f08021a;
        public static final int textView12 = 0x7f08021b;
        public static final int textView13 = 0x7f08021c;
        public static final int textView2 = 0x7f08021d;
        public static final int textView20 = 0x7f08021e;
        public static final int textView4 = 0x7f08021f;
        public static final int textView42 = 0x7f080220;
        public static final int textView_cm = 0x7f080221;
        public static final int textWhatYouAre = 0x7f080222;
        public static final int title = 0x7f08022d;
        public static final int txt_action = 0x7f08023c;
        public static final int txt_code = 0x7f08023d;
        public static final int txt_code_view = 0x7f08023e;
        public static final int txt_intro = 0x7f08023f;
        public static final int txt_status = 0x7f080240;
        public static final int txt_title = 0x7f080241;
        public static final int txt_url = 0x7f080242;
        public static final int txt_url_icon = 0x7f080243;
        public static final int urlInputLayout = 0x7f080248;
        public static final int whatYouAre2 = 0x7f080253;
        public static final int zoom_in = 0x7f08025d;
        public static final int zoom_out = 0x7f08025e;

        private id() {}
    }
    public static final class layout {
        public static final int activity_browser = 0x7f0b001c;
        public static final int activity_cloud_message = 0x7f0b001d;
        public static final int activity_instructions = 0x7f0b001e;
        public static final int activity_list_bookmarks = 0x7f0b001f;
        public static final int activity_list_hits = 0x7f0b0020;
        public static final int activity_list_users = 0x7f0b0021;
        public static final int activity_pair_device = 0x7f0b0022;
        public static final int activity_rule_editor_browser = 0x7f0b0023;
        public static final int activity_splash = 0x7f0b0024;
        public static final int card_alert_top = 0x7f0b0027;
        public static final int card_error = 0x7f0b0028;
        public static final int fragment_app_rater = 0x7f0b003a;
        public static final int fragment_edit_bookmark = 0x7f0b003b;
        public static final int fragment_edit_user = 0x7f0b003c;
        public static final int instructions_page_1 = 0x7f0b003e;
        public static final int instructions_page_2 = 0x7f0b003f;
        public static final int instructions_page_3 = 0x7f0b0040;
        public static final int instructions_page_4 = 0x7f0b0041;
        public static final int item_bookmark_horizontal = 0x7f0b0042;
        public static final int item_hit = 0x7f0b0043;
        public static final int item_rule_editor = 0x7f0b0044;
        public static final int item_user = 0x7f0b0045;
        public static final int toolbar = 0x7f0b00a0;

        private layout() {}
    }
    public static final class menu {
        public static final int browse_bar_menu = 0x7f0c0000;
        public static final int top_app_bar_menu = 0x7f0c0001;

        private menu() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }
    public static final class string {
        public static final int DEBUG_MODE = 0x7f100000;
        public static final int PARENTS_VERSION = 0x7f100001;
        public static final int add = 0x7f10001d;
        public static final int add_bookmark = 0x7f10001e;
        public static final int app_name = 0x7f100020;
        public static final int app_name_children = 0x7f100021;
        public static final int app_name_parents = 0x7f100022;
        public static final int bookmark_name = 0x7f100024;
        public static final int bookmark_url = 0x7f100025;
        public static final int code = 0x7f10002d;
        public static final int com_crashlytics_android_build_id = 0x7f10002e;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f10002f;
        public static final int default_web_client_id = 0x7f100044;
        public static final int device_name = 0x7f100045;
        public static final int devices = 0x7f100046;
        public static final int dismiss = 0x7f100047;
        public static final int edit_bookmark = 0x7f100048;
        public static final int edit_device = 0x7f100049;
        public static final int edit_icon_manually = 0x7f10004a;
        public static final int error_flow_operation_access = 0x7f10004b;
        public static final int error_flow_operation_bad_data = 0x7f10004c;
        public static final int error_flow_operation_timeout = 0x7f10004d;
        public static final int error_flow_operation_unknown = 0x7f10004e;
        public static final int error_invalid_url = 0x7f100050;
        public static final int error_required_field = 0x7f100051;
        public static final int filtered_in_parenthesis = 0x7f10005a;
        public static final int firebase_database_url = 0x7f10005b;
        public static final int gcm_defaultSenderId = 0x7f10005c;
        public static final int google_api_key = 0x7f10005d;
        public static final int google_app_id = 0x7f10005e;
        public static final int google_crash_reporting_api_key = 0x7f10005f;
        public static final int google_storage_bucket = 0x7f100060;
        public static final int hits = 0x7f100062;
        public static final int i_dont_care = 0x7f100063;
        public static final int icon_url = 0x7f100065;
        public static final int instruc_p1_follow = 0x7f100066;
        public static final int instruc_p1_welcome = 0x7f100067;
        public static final int instruc_p1_welcome_sub = 0x7f100068;
        public static final int instruc_p2_desc_children = 0x7f100069;
        public static final int instruc_p2_desc_parent = 0x7f10006a;
        public static final int instruc_p2_intro = 0x7f10006b;
        public static final int instruc_p2_you_are_children = 0x7f10006c;
        public static final int instruc_p2_you_are_parent = 0x7f10006d;
        public static final int instruc_p3_intro_parent = 0x7f10006e;
        public static final int instruc_p3_parent_add_children = 0x7f10006f;
        public static final int instruc_p3_parent_add_pages = 0x7f100070;
        public static final int instruc_p3_parent_filter = 0x7f100071;
        public static final int instruc_p4_children_intro = 0x7f100072;
        public static final int instruc_p4_this_is_children = 0x7f100073;
        public static final int instruc_p4_this_is_parent = 0x7f100074;
        public static final int instructions = 0x7f100075;
        public static final int next = 0x7f1000bf;
        public static final int package_id_children = 0x7f1000c1;
        public static final int package_id_parents = 0x7f1000c2;
        public static final int pair = 0x7f1000c3;
        public static final int pair_action_child = 0x7f1000c4;
        public static final int pair_action_parent = 0x7f1000c5;
        public static final int pair_device = 0x7f1000c6;
        public static final int pair_intro_child = 0x7f1000c7;
        public static final int pair_intro_parent = 0x7f1000c8;
        public static final int pair_no_children_found = 0x7f1000c9;
        public static final int pair_successful = 0x7f1000ca;
        public static final int pair_waiting_child = 0x7f1000cb;
        public static final int pair_waiting_parent = 0x7f1000cc;
        public static final int parents_app = 0x7f1000cd;
        public static final int previous = 0x7f1000d4;
        public static final int project_id = 0x7f1000d5;
        public static final int rate_app = 0x7f1000d6;
        public static final int rate_app_full_text = 0x7f1000d7;
        public static final int reload = 0x7f1000d8;
        public static final int remind_me_later = 0x7f1000d9;
        public static final int remove = 0x7f1000da;
        public static final int update = 0x7f1000de;

        private string() {}
    }
    public static final class style {
        public static final int AppDialogMaterial = 0x7f110008;
        public static final int AppThemeMaterial = 0x7f110009;
        public static final int Theme_BrowserForChildren = 0x7f110230;

        private style() {}
    }
}
