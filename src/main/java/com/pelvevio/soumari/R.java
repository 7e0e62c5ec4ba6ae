package com.pelvevio.soumari;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f060022;

    public static int purple_200=0x7f060304;

    public static int purple_500=0x7f060305;

    public static int purple_700=0x7f060306;

    public static int teal_200=0x7f060313;

    public static int teal_700=0x7f060314;

    public static int white=0x7f060319;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f0800a9;

    public static int ic_launcher_foreground=0x7f0800aa;

    public static int ic_record=0x7f0800b2;

    public static int ic_stop=0x7f0800b4;

    public static int placeholder=0x7f0800ff;

    public static int soumari_logo=0x7f080100;

    public static int soumari_splash=0x7f080101;

    public static int splash_background=0x7f080102;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_background=0x7f0e0001;

    public static int ic_launcher_foreground=0x7f0e0002;

    public static int ic_launcher_monochrome=0x7f0e0003;

    public static int ic_launcher_round=0x7f0e0004;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f10001e;

    public static int recording_service_description=0x7f100123;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_Starting=0x7f110216;

    public static int Theme_Soumari=0x7f110280;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f130000;

    public static int data_extraction_rules=0x7f130001;

    public static int file_paths=0x7f130002;
  }
}
