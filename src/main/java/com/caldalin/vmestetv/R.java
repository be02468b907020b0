package com.caldalin.vmestetv;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fullscreenBackgroundColor = 2130903572;
        public static int fullscreenTextColor = 2130903573;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int green = 2131034205;
        public static int red = 2131034841;
        public static int white = 2131034858;
        public static int yellow = 2131034859;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int fab_margin = 2131099794;
        public static int nav_header_height = 2131100403;
        public static int nav_header_vertical_spacing = 2131100404;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ava = 2131165304;
        public static int baseline_bookmarks_24 = 2131165307;
        public static int baseline_chevron_right_24 = 2131165308;
        public static int baseline_fmd_bad_24 = 2131165309;
        public static int baseline_fullscreen_exit_24 = 2131165310;
        public static int baseline_library_books_24 = 2131165311;
        public static int baseline_pause_24 = 2131165312;
        public static int baseline_qr_code_24 = 2131165313;
        public static int baseline_screen_rotation_24 = 2131165314;
        public static int baseline_search_24 = 2131165315;
        public static int baseline_send_24 = 2131165316;
        public static int baseline_share_24 = 2131165317;
        public static int baseline_star_24 = 2131165318;
        public static int baseline_star_outline_24 = 2131165319;
        public static int bg = 2131165320;
        public static int crown = 2131165329;
        public static int ic_launcher_background = 2131165339;
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_menu_camera = 2131165344;
        public static int ic_menu_gallery = 2131165345;
        public static int ic_menu_slideshow = 2131165346;
        public static int side_nav_bar = 2131165423;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_exit = 2131230781;
        public static int action_settings = 2131230788;
        public static int actors = 2131230792;
        public static int app_bar_main = 2131230805;
        public static int bookmark = 2131230819;
        public static int browser = 2131230825;
        public static int chat = 2131230839;
        public static int chatLayout = 2131230840;
        public static int chatScroll = 2131230841;
        public static int code = 2131230851;
        public static int container = 2131230858;
        public static int content = 2131230859;
        public static int country = 2131230866;
        public static int createRoom = 2131230868;
        public static int description = 2131230880;
        public static int drawer_layout = 2131230902;
        public static int filmPoster = 2131230924;
        public static int fullscreenContent = 2131230936;
        public static int genre = 2131230938;
        public static int go = 2131230941;
        public static int hideChatButton = 2131230949;
        public static int imageAvatar = 2131230962;
        public static int imageSplash = 2131230963;
        public static int imageWaiting = 2131230964;
        public static int loading = 2131230987;
        public static int login = 2131230989;
        public static int loginByCode = 2131230990;
        public static int mobile_navigation = 2131231021;
        public static int nav_anime = 2131231053;
        public static int nav_bookmarks = 2131231054;
        public static int nav_code = 2131231055;
        public static int nav_films = 2131231057;
        public static int nav_home = 2131231058;
        public static int nav_host_fragment_content_main = 2131231060;
        public static int nav_mults = 2131231061;
        public static int nav_my_rooms = 2131231062;
        public static int nav_open_rooms = 2131231063;
        public static int nav_search = 2131231064;
        public static int nav_serials = 2131231065;
        public static int nav_version = 2131231066;
        public static int nav_view = 2131231067;
        public static int openOnSite = 2131231089;
        public static int password = 2131231099;
        public static int popularFilmsTable = 2131231107;
        public static int rating = 2131231114;
        public static int register_link = 2131231117;
        public static int relativeLayout0 = 2131231118;
        public static int roomLayout = 2131231125;
        public static int rotateContent = 2131231126;
        public static int searchResults = 2131231140;
        public static int searchView = 2131231141;
        public static int sendMessage = 2131231169;
        public static int shareButton = 2131231170;
        public static int textMessage = 2131231228;
        public static int textSiteUrl = 2131231229;
        public static int textUsername = 2131231234;
        public static int text_gallery = 2131231235;
        public static int title = 2131231246;
        public static int toolbar = 2131231250;
        public static int updateTextView = 2131231266;
        public static int username = 2131231268;
        public static int usersList = 2131231269;
        public static int year = 2131231289;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_film = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_room = 2131427359;
        public static int activity_splash = 2131427360;
        public static int app_bar_main = 2131427361;
        public static int content_main = 2131427362;
        public static int fragment_anime = 2131427379;
        public static int fragment_bookmarks = 2131427380;
        public static int fragment_code = 2131427381;
        public static int fragment_films = 2131427382;
        public static int fragment_home = 2131427383;
        public static int fragment_mults = 2131427384;
        public static int fragment_myrooms = 2131427385;
        public static int fragment_openrooms = 2131427386;
        public static int fragment_search = 2131427387;
        public static int fragment_serials = 2131427388;
        public static int nav_header_main = 2131427440;

        private layout() {
        }
    }

    public static final class menu {
        public static int activity_main_drawer = 2131558400;
        public static int main = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int action_exit = 2131820571;
        public static int action_settings = 2131820572;
        public static int action_sign_in = 2131820573;
        public static int action_sign_in_short = 2131820574;
        public static int action_sign_up_short = 2131820575;
        public static int app_name = 2131820577;
        public static int dummy_button = 2131820597;
        public static int dummy_content = 2131820598;
        public static int hello_blank_fragment = 2131820605;
        public static int invalid_password = 2131820610;
        public static int invalid_username = 2131820611;
        public static int login_failed = 2131820613;
        public static int menu_films = 2131820651;
        public static int menu_home = 2131820652;
        public static int menu_mults = 2131820653;
        public static int menu_serials = 2131820654;
        public static int nav_header_desc = 2131820719;
        public static int nav_header_subtitle = 2131820720;
        public static int nav_header_title = 2131820721;
        public static int navigation_drawer_close = 2131820722;
        public static int navigation_drawer_open = 2131820723;
        public static int need_update = 2131820725;
        public static int prompt_email = 2131820734;
        public static int prompt_password = 2131820735;
        public static int title_activity_film = 2131820749;
        public static int title_activity_login = 2131820750;
        public static int title_activity_room = 2131820751;
        public static int title_activity_splash = 2131820752;
        public static int welcome = 2131820753;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_CaldalinTV_FullscreenContainer = 2131886815;
        public static int Theme_CaldalinTV = 2131886699;
        public static int Theme_CaldalinTV_AppBarOverlay = 2131886700;
        public static int Theme_CaldalinTV_Fullscreen = 2131886701;
        public static int Theme_CaldalinTV_NoActionBar = 2131886702;
        public static int Theme_CaldalinTV_PopupOverlay = 2131886703;
        public static int Widget_Theme_CaldalinTV_ActionBar_Fullscreen = 2131887190;
        public static int Widget_Theme_CaldalinTV_ButtonBar_Fullscreen = 2131887191;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    public static final class styleable {
        public static int[] FullscreenAttrs = {2130903572, 2130903573};
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;

        private styleable() {
        }
    }
}
