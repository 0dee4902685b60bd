package androidx.core;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130903082;
    public static final int font = 2130903161;
    public static final int fontProviderAuthority = 2130903163;
    public static final int fontProviderCerts = 2130903164;
    public static final int fontProviderFetchStrategy = 2130903165;
    public static final int fontProviderFetchTimeout = 2130903166;
    public static final int fontProviderPackage = 2130903167;
    public static final int fontProviderQuery = 2130903168;
    public static final int fontStyle = 2130903169;
    public static final int fontVariationSettings = 2130903170;
    public static final int fontWeight = 2130903171;
    public static final int ttcIndex = 2130903310;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131034192;

    public static final int notification_icon_bg_color = 2131034193;

    public static final int ripple_material_light = 2131034204;

    public static final int secondary_text_default_material_light = 2131034206;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099727;

    public static final int compat_button_inset_vertical_material = 2131099728;

    public static final int compat_button_padding_horizontal_material = 2131099729;

    public static final int compat_button_padding_vertical_material = 2131099730;

    public static final int compat_control_corner_material = 2131099731;

    public static final int compat_notification_large_icon_max_height = 2131099732;

    public static final int compat_notification_large_icon_max_width = 2131099733;

    public static final int notification_action_icon_size = 2131099743;

    public static final int notification_action_text_size = 2131099744;

    public static final int notification_big_circle_margin = 2131099745;

    public static final int notification_content_margin_start = 2131099746;

    public static final int notification_large_icon_height = 2131099747;

    public static final int notification_large_icon_width = 2131099748;

    public static final int notification_main_column_padding_top = 2131099749;

    public static final int notification_media_narrow_margin = 2131099750;

    public static final int notification_right_icon_size = 2131099751;

    public static final int notification_right_side_padding_top = 2131099752;

    public static final int notification_small_icon_background_padding = 2131099753;

    public static final int notification_small_icon_size_as_large = 2131099754;

    public static final int notification_subtext_size = 2131099755;

    public static final int notification_top_pad = 2131099756;

    public static final int notification_top_pad_large_text = 2131099757;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131165367;

    public static final int notification_bg = 2131165368;

    public static final int notification_bg_low = 2131165369;

    public static final int notification_bg_low_normal = 2131165370;

    public static final int notification_bg_low_pressed = 2131165371;

    public static final int notification_bg_normal = 2131165372;

    public static final int notification_bg_normal_pressed = 2131165373;

    public static final int notification_icon_background = 2131165374;

    public static final int notification_template_icon_bg = 2131165375;

    public static final int notification_template_icon_low_bg = 2131165376;

    public static final int notification_tile_bg = 2131165377;

    public static final int notify_panel_notification_icon_bg = 2131165378;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131230749;

    public static final int action_divider = 2131230751;

    public static final int action_image = 2131230752;

    public static final int action_text = 2131230759;

    public static final int actions = 2131230760;

    public static final int async = 2131230769;

    public static final int blocking = 2131230773;

    public static final int chronometer = 2131230829;

    public static final int forever = 2131230852;

    public static final int icon = 2131230861;

    public static final int icon_group = 2131230862;

    public static final int info = 2131230885;

    public static final int italic = 2131230886;

    public static final int line1 = 2131230912;

    public static final int line3 = 2131230913;

    public static final int normal = 2131230923;

    public static final int notification_background = 2131230924;

    public static final int notification_main_column = 2131230925;

    public static final int notification_main_column_container = 2131230926;

    public static final int right_icon = 2131230939;

    public static final int right_side = 2131230940;

    public static final int tag_transition_group = 2131230984;

    public static final int tag_unhandled_key_event_manager = 2131230985;

    public static final int tag_unhandled_key_listeners = 2131230986;

    public static final int text = 2131230987;

    public static final int text2 = 2131230988;

    public static final int time = 2131231025;

    public static final int title = 2131231026;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296261;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131361832;

    public static final int notification_action_tombstone = 2131361833;

    public static final int notification_template_custom_big = 2131361840;

    public static final int notification_template_icon_group = 2131361841;

    public static final int notification_template_part_chronometer = 2131361845;

    public static final int notification_template_part_time = 2131361846;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131624015;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131689711;

    public static final int TextAppearance_Compat_Notification_Info = 2131689712;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131689714;

    public static final int TextAppearance_Compat_Notification_Time = 2131689717;

    public static final int TextAppearance_Compat_Notification_Title = 2131689719;

    public static final int Widget_Compat_NotificationActionContainer = 2131689825;

    public static final int Widget_Compat_NotificationActionText = 2131689826;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 0x00000002;

    public static final int ColorStateListItem_android_alpha = 0x00000001;

    public static final int ColorStateListItem_android_color = 0x00000000;

    public static final int[] ColorStateListItem = { 16843173, 16843551, 2130903082 };

    public static final int FontFamilyFont_android_font = 0x00000000;

    public static final int FontFamilyFont_android_fontStyle = 0x00000002;

    public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;

    public static final int FontFamilyFont_android_fontWeight = 0x00000001;

    public static final int FontFamilyFont_android_ttcIndex = 0x00000003;

    public static final int FontFamilyFont_font = 0x00000005;

    public static final int FontFamilyFont_fontStyle = 0x00000006;

    public static final int FontFamilyFont_fontVariationSettings = 0x00000007;

    public static final int FontFamilyFont_fontWeight = 0x00000008;

    public static final int FontFamilyFont_ttcIndex = 0x00000009;

    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903161, 2130903169, 2130903170, 2130903171, 2130903310 };

    public static final int FontFamily_fontProviderAuthority = 0x00000000;

    public static final int FontFamily_fontProviderCerts = 0x00000001;

    public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;

    public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;

    public static final int FontFamily_fontProviderPackage = 0x00000004;

    public static final int FontFamily_fontProviderQuery = 0x00000005;

    public static final int[] FontFamily = { 2130903163, 2130903164, 2130903165, 2130903166, 2130903167, 2130903168 };

    public static final int GradientColorItem_android_color = 0x00000000;

    public static final int GradientColorItem_android_offset = 0x00000001;

    public static final int[] GradientColorItem = { 16843173, 16844052 };

    public static final int GradientColor_android_centerColor = 0x00000007;

    public static final int GradientColor_android_centerX = 0x00000003;

    public static final int GradientColor_android_centerY = 0x00000004;

    public static final int GradientColor_android_endColor = 0x00000001;

    public static final int GradientColor_android_endX = 0x0000000a;

    public static final int GradientColor_android_endY = 0x0000000b;

    public static final int GradientColor_android_gradientRadius = 0x00000005;

    public static final int GradientColor_android_startColor = 0x00000000;

    public static final int GradientColor_android_startX = 0x00000008;

    public static final int GradientColor_android_startY = 0x00000009;

    public static final int GradientColor_android_tileMode = 0x00000006;

    public static final int GradientColor_android_type = 0x00000002;

    public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    private styleable() {}
  }
}
