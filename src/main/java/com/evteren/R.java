package com.evteren;

public final class R
{
  public static final class attr
  {
    public static final int actions_layout = 2130771971;
    public static final int actions_spacing = 2130771970;
    public static final int content_layout = 2130771972;
    public static final int shadow_drawable = 2130771973;
    public static final int shadow_width = 2130771974;
    public static final int spacing = 2130771969;
    public static final int spacing_type = 2130771968;
  }

  public static final class dimen
  {
    public static final int activity_horizontal_margin = 2131165188;
    public static final int activity_vertical_margin = 2131165189;
    public static final int default_actionscontentview_actions_spacing = 2131165187;
    public static final int default_actionscontentview_spacing = 2131165186;
    public static final int image_thumbnail_size = 2131165184;
    public static final int scroll_horizontal_margin = 2131165185;
  }

  public static final class drawable
  {
    public static final int edittext_corner = 2130837504;
    public static final int fullscreen = 2130837505;
    public static final int ic_menu_moreoverflow_normal_holo_light = 2130837506;
    public static final int icon = 2130837507;
    public static final int item_background_holo_light = 2130837508;
    public static final int list_focused_holo = 2130837509;
    public static final int list_longpressed_holo = 2130837510;
    public static final int list_pressed_holo_light = 2130837511;
    public static final int list_selector_background_transition_holo_light = 2130837512;
    public static final int list_selector_disabled_holo_light = 2130837513;
    public static final int microphone = 2130837514;
    public static final int play_video = 2130837515;
    public static final int player_end = 2130837516;
    public static final int player_play = 2130837517;
    public static final int player_stop = 2130837518;
    public static final int progress_bg_holo_dark = 2130837519;
    public static final int progress_horizontal_holo_dark = 2130837520;
    public static final int progress_indeterminate_horizontal_holo_dark = 2130837521;
    public static final int progress_medium_holo = 2130837522;
    public static final int progress_medium_holo_dark = 2130837523;
    public static final int progress_primary_holo_dark = 2130837524;
    public static final int progress_secondary_holo_dark = 2130837525;
    public static final int progressbar_indeterminate_holo1 = 2130837526;
    public static final int progressbar_indeterminate_holo2 = 2130837527;
    public static final int progressbar_indeterminate_holo3 = 2130837528;
    public static final int progressbar_indeterminate_holo4 = 2130837529;
    public static final int progressbar_indeterminate_holo5 = 2130837530;
    public static final int progressbar_indeterminate_holo6 = 2130837531;
    public static final int progressbar_indeterminate_holo7 = 2130837532;
    public static final int progressbar_indeterminate_holo8 = 2130837533;
    public static final int spinner_48_inner_holo = 2130837534;
    public static final int spinner_48_inner_holo_dark = 2130837535;
    public static final int spinner_48_outer_holo = 2130837536;
    public static final int spinner_48_outer_holo_dark = 2130837537;
    public static final int splash = 2130837538;
    public static final int waiting_image = 2130837539;
  }

  public static final class id
  {
    public static final int FinishButton = 2131099662;
    public static final int PlayRecording = 2131099661;
    public static final int StartRecording = 2131099659;
    public static final int StatusTextView = 2131099658;
    public static final int StopRecording = 2131099660;
    public static final int TitleTextView = 2131099657;
    public static final int actions = 2131099656;
    public static final int actions_width = 2131099649;
    public static final int add = 2131099709;
    public static final int advcontainer = 2131099686;
    public static final int banner = 2131099667;
    public static final int bannerImage = 2131099670;
    public static final int banner_indicator = 2131099669;
    public static final int banner_scroll = 2131099668;
    public static final int bannerimage = 2131099682;
    public static final int bg = 2131099678;
    public static final int bottomBar = 2131099672;
    public static final int code = 2131099665;
    public static final int container = 2131099677;
    public static final int content = 2131099696;
    public static final int contenuto = 2131099676;
    public static final int description = 2131099671;
    public static final int divider = 2131099675;
    public static final int fixedmenubutton = 2131099673;
    public static final int fullvideoview = 2131099680;
    public static final int header = 2131099684;
    public static final int hibrid = 2131099716;
    public static final int holderplay = 2131099704;
    public static final int image = 2131099651;
    public static final int indicator = 2131099699;
    public static final int info = 2131099711;
    public static final int item = 2131099650;
    public static final int items = 2131099679;
    public static final int left_btn = 2131099685;
    public static final int list = 2131099683;
    public static final int list_categories = 2131099654;
    public static final int location = 2131099720;
    public static final int logout = 2131099712;
    public static final int lowpanel = 2131099689;
    public static final int lowpanelH = 2131099690;
    public static final int map = 2131099692;
    public static final int message = 2131099698;
    public static final int next = 2131099695;
    public static final int normal = 2131099718;
    public static final int page_indicator = 2131099691;
    public static final int password = 2131099664;
    public static final int play = 2131099706;
    public static final int prev = 2131099694;
    public static final int progress_layout = 2131099697;
    public static final int realtabcontent = 16842752;
    public static final int refresh = 2131099707;
    public static final int register = 2131099666;
    public static final int reload = 2131099710;
    public static final int right_btn = 2131099674;
    public static final int right_offset = 2131099648;
    public static final int satellite = 2131099715;
    public static final int save = 2131099714;
    public static final int search = 2131099655;
    public static final int share = 2131099713;
    public static final int showplayer = 2131099708;
    public static final int snippet = 2131099688;
    public static final int tabscontainer = 2131099701;
    public static final int terrain = 2131099717;
    public static final int text = 2131099652;
    public static final int thumb = 2131099705;
    public static final int title = 2131099653;
    public static final int toolbar = 2131099693;
    public static final int traffic = 2131099719;
    public static final int username = 2131099663;
    public static final int video = 2131099703;
    public static final int video_title = 2131099702;
    public static final int view_pager = 2131099681;
    public static final int window_layout = 2131099687;
  }

  public static final class layout
  {
    public static final int action_list_item = 2130903040;
    public static final int actions = 2130903041;
    public static final int audio_recorder = 2130903042;
    public static final int auth = 2130903043;
    public static final int banner_content = 2130903044;
    public static final int banneritem = 2130903045;
    public static final int feedgriditem = 2130903046;
    public static final int feedlistitem = 2130903047;
    public static final int fixedmenuview = 2130903048;
    public static final int formview = 2130903049;
    public static final int full_screen_video_view = 2130903050;
    public static final int galleryitem = 2130903051;
    public static final int galleryitemlow = 2130903052;
    public static final int galleryslide = 2130903053;
    public static final int galleryview = 2130903054;
    public static final int griditem = 2130903055;
    public static final int gridview = 2130903056;
    public static final int header_content = 2130903057;
    public static final int infowindow = 2130903058;
    public static final int listitem = 2130903059;
    public static final int listview = 2130903060;
    public static final int lowpanelitem = 2130903061;
    public static final int lowpanelview = 2130903062;
    public static final int map_view = 2130903063;
    public static final int newsview = 2130903064;
    public static final int progress_dialog = 2130903065;
    public static final int progress_init = 2130903066;
    public static final int slideritem = 2130903067;
    public static final int splashscreen = 2130903068;
    public static final int tabslide = 2130903069;
    public static final int tabview = 2130903070;
    public static final int tabview2 = 2130903071;
    public static final int videoview = 2130903072;
    public static final int webview = 2130903073;
  }

  public static final class menu
  {
    public static final int audiomenu = 2131296256;
    public static final int audiomenu1 = 2131296257;
    public static final int feedmenu = 2131296258;
    public static final int feedmenu1 = 2131296259;
    public static final int homemenu = 2131296260;
    public static final int imagemenu = 2131296261;
    public static final int mapmenu = 2131296262;
    public static final int newsmenu = 2131296263;
  }

  public static final class raw
  {
    public static final int image = 2130968576;
  }

  public static final class string
  {
    public static final int CATEGORIES_DESC_KEY = 2131034137;
    public static final int CATEGORIES_DESC_STYLE = 2131034138;
    public static final int CATEGORIES_IMG_KEY = 2131034139;
    public static final int CATEGORIES_LAYOUTOPTION_BANNER_KEY = 2131034160;
    public static final int CATEGORIES_LAYOUTOPTION_BANNER_LANDSCAPE_KEY = 2131034162;
    public static final int CATEGORIES_LAYOUTOPTION_BANNER_PORTRAIT_KEY = 2131034161;
    public static final int CATEGORIES_LAYOUTOPTION_CELL_MARGIN = 2131034144;
    public static final int CATEGORIES_LAYOUTOPTION_COLORSCHEME_KEY = 2131034163;
    public static final int CATEGORIES_LAYOUTOPTION_H_ALIGN_CENTER = 2131034153;
    public static final int CATEGORIES_LAYOUTOPTION_H_ALIGN_DEFAULT = 2131034154;
    public static final int CATEGORIES_LAYOUTOPTION_H_ALIGN_KEY = 2131034150;
    public static final int CATEGORIES_LAYOUTOPTION_H_ALIGN_LEFT = 2131034151;
    public static final int CATEGORIES_LAYOUTOPTION_H_ALIGN_RIGHT = 2131034152;
    public static final int CATEGORIES_LAYOUTOPTION_KEY = 2131034141;
    public static final int CATEGORIES_LAYOUTOPTION_ROWS_HEIGHT_KEY = 2131034143;
    public static final int CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY = 2131034142;
    public static final int CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT = 2131034158;
    public static final int CATEGORIES_LAYOUTOPTION_SCROLL_HORIZONTAL = 2131034156;
    public static final int CATEGORIES_LAYOUTOPTION_SCROLL_KEY = 2131034159;
    public static final int CATEGORIES_LAYOUTOPTION_SCROLL_VERTICAL = 2131034157;
    public static final int CATEGORIES_LAYOUTOPTION_V_ALIGN_BOTTOM = 2131034147;
    public static final int CATEGORIES_LAYOUTOPTION_V_ALIGN_DEFAULT = 2131034149;
    public static final int CATEGORIES_LAYOUTOPTION_V_ALIGN_KEY = 2131034145;
    public static final int CATEGORIES_LAYOUTOPTION_V_ALIGN_MIDDLE = 2131034148;
    public static final int CATEGORIES_LAYOUTOPTION_V_ALIGN_TOP = 2131034146;
    public static final int CATEGORIES_LAYOUTOPTION_WIDTH_KEY = 2131034155;
    public static final int CATEGORIES_LAYOUT_KEY = 2131034140;
    public static final int CATEGORIES_OPTION_KEY = 2131034165;
    public static final int CATEGORIES_OPTION_TYPE_KEY = 2131034166;
    public static final int CATEGORIES_OPTION_URLTYPE_KEY = 2131034167;
    public static final int CATEGORIES_OPTION_URL_KEY = 2131034168;
    public static final int CATEGORIES_PAGEOPTION_KEY = 2131034164;
    public static final int CATEGORIES_TITLE_KEY = 2131034135;
    public static final int CATEGORIES_TITLE_STYLE = 2131034136;
    public static final int FEED_ITEM_DESC_KEY = 2131034172;
    public static final int FEED_ITEM_DESC_STYLE = 2131034171;
    public static final int FEED_ITEM_IMG_KEY = 2131034174;
    public static final int FEED_ITEM_IMG_SIZE_KEY = 2131034173;
    public static final int FEED_ITEM_TITLE_KEY = 2131034169;
    public static final int FEED_ITEM_TITLE_STYLE = 2131034170;
    public static final int LAYOUTOPTION_KEY = 2131034133;
    public static final int LAYOUT_KEY = 2131034130;
    public static final int LAYOUT_LIST = 2131034132;
    public static final int LAYOUT_LOWPANEL = 2131034131;
    public static final int PAGEOPTION_KEY = 2131034134;
    public static final int action_settings = 2131034179;
    public static final int adurl = 2131034118;
    public static final int app_info = 2131034114;
    public static final int app_info_demo = 2131034113;
    public static final int app_name = 2131034177;
    public static final int auth_connect = 2131034119;
    public static final int auth_logout = 2131034120;
    public static final int auth_open_check = 2131034125;
    public static final int auth_open_login = 2131034124;
    public static final int auth_open_logout = 2131034123;
    public static final int baseurl = 2131034112;
    public static final int demo = 2131034175;
    public static final int device_register = 2131034126;
    public static final int feed_converter_url = 2131034115;
    public static final int feed_generator_url = 2131034116;
    public static final int feed_json_get = 2131034117;
    public static final int form_generator_post_url = 2131034129;
    public static final int form_generator_url = 2131034128;
    public static final int get_url_content = 2131034122;
    public static final int get_user_apps = 2131034121;
    public static final int gps = 2131034180;
    public static final int id_app = 2131034176;
    public static final int logout = 2131034178;
    public static final int native_maps_enabled = 2131034181;
    public static final int push_register = 2131034127;
  }

  public static final class style
  {
    public static final int AppsBuilderTheme = 2131230720;
    public static final int HoloButton_Borderless = 2131230722;
    public static final int Widget_TabWidget = 2131230723;
    public static final int progressBarHorizontal = 2131230721;
  }

  public static final class styleable
  {
    public static final int ActionsContentView_actions_layout = 3;
    public static final int ActionsContentView_actions_spacing = 2;
    public static final int ActionsContentView_content_layout = 4;
    public static final int ActionsContentView_shadow_drawable = 5;
    public static final int ActionsContentView_shadow_width = 6;
    public static final int ActionsContentView_spacing = 1;
    public static final int ActionsContentView_spacing_type = 0;
    public static final int[] ActionsContentView = { 2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974 };
  }
}
