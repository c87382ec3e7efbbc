package com.dallanex.examapp;

/** @noinspection all*/
public final class R {
  private R() {}

  public static final class color {
    public static int login_accent = 0x7f050035;

    public static int login_background = 0x7f050036;

    public static int login_outline = 0x7f050037;

    public static int login_primary = 0x7f050038;

    public static int login_primary_dark = 0x7f050039;

    public static int login_secondary = 0x7f05003a;

    public static int login_surface = 0x7f05003b;

    public static int login_text = 0x7f05003c;

    public static int login_text_muted = 0x7f05003d;

    public static int login_white_soft = 0x7f05003e;

    private color() {}
  }

  public static final class drawable {
    public static int bg_floating_refresh = 0x7f07004f;

    public static int bg_login_card = 0x7f070050;

    public static int bg_login_gradient = 0x7f070051;

    public static int logo_dallanex = 0x7f070060;

    public static int logo_dallanex_generic = 0x7f070061;

    private drawable() {}
  }

  public static final class id {
    public static int btnFloatingRefresh = 0x7f080041;

    public static int btnLogin = 0x7f080042;

    public static int etServerUrl = 0x7f080054;

    public static int fullscreenContainer = 0x7f080059;

    public static int loginContent = 0x7f080068;

    public static int loginScroll = 0x7f080069;

    public static int logoDallanex = 0x7f08006a;

    public static int tvAppVersion = 0x7f0800b0;

    public static int tvLoginTitle = 0x7f0800b1;

    public static int webView = 0x7f0800bb;

    private id() {}
  }

  public static final class layout {
    public static int activity_exam_web_view = 0x7f0b001c;

    public static int activity_login = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c001c;

    public static int app_version_format = 0x7f0c001d;

    public static int login_button = 0x7f0c0025;

    public static int login_loading = 0x7f0c0026;

    public static int login_logo_description = 0x7f0c0027;

    public static int login_server_url_hint = 0x7f0c0028;

    public static int login_title = 0x7f0c0029;

    public static int update_url_missing = 0x7f0c002c;

    private string() {}
  }

  public static final class style {
    public static int Theme_DallanexApp = 0x7f0d010a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int network_security_config = 0x7f0f0002;

    private xml() {}
  }
}
