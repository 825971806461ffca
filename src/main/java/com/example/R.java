package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int action_add_medication = 0x7f090000;

    public static int action_delete = 0x7f090001;

    public static int action_edit = 0x7f090002;

    public static int action_prn_dose = 0x7f090003;

    public static int action_refill = 0x7f090004;

    public static int action_save = 0x7f090005;

    public static int action_share_report = 0x7f090006;

    public static int action_skip = 0x7f090007;

    public static int action_snooze = 0x7f090008;

    public static int action_take_all = 0x7f090009;

    public static int action_take_dose = 0x7f09000a;

    public static int app_name = 0x7f09000c;

    public static int tab_cabinet = 0x7f09005f;

    public static int tab_history = 0x7f090060;

    public static int tab_refills = 0x7f090061;

    public static int tab_today = 0x7f090062;

    public static int title_history = 0x7f090064;

    public static int title_medications = 0x7f090065;

    public static int title_refills = 0x7f090066;

    public static int title_today = 0x7f090067;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    private xml() {}
  }
}
