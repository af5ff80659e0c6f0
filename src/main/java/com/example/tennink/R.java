package com.example.tennink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int ic_launcher_background = 0x7f05006b;
    public static int purple_200 = 0x7f0503af;
    public static int purple_500 = 0x7f0503b0;
    public static int purple_700 = 0x7f0503b1;
    public static int teal_200 = 0x7f0503be;
    public static int teal_700 = 0x7f0503bf;
    public static int white = 0x7f0503c4;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700aa;
    public static int ic_launcher_foreground = 0x7f0700ab;
    public static int signal_cellular_0_bar_24px = 0x7f0700ff;
    public static int signal_cellular_1_bar_24px = 0x7f070100;
    public static int signal_cellular_2_bar_24px = 0x7f070101;
    public static int signal_cellular_3_bar_24px = 0x7f070102;
    public static int signal_cellular_4_bar_24px = 0x7f070103;
  }

  public static final class id {
    private id() {}

    public static int game_score = 0x7f0800d5;
    public static int guest_name = 0x7f0800de;
    public static int guest_sets = 0x7f0800df;
    public static int home_name = 0x7f0800e8;
    public static int home_sets = 0x7f0800e9;
    public static int match_info = 0x7f08010e;
  }

  public static final class layout {
    private layout() {}

    public static int live_activity_scoreboard = 0x7f0b002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
    public static int gcm_defaultSenderId = 0x7f10004b;
    public static int google_api_key = 0x7f10004c;
    public static int google_app_id = 0x7f10004d;
    public static int google_crash_reporting_api_key = 0x7f10004e;
    public static int google_storage_bucket = 0x7f10004f;
    public static int project_id = 0x7f100109;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_Starting = 0x7f11025a;
    public static int Theme_Tennink = 0x7f1102c7;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;
    public static int file_paths = 0x7f130002;
  }
}
