package com.cyvalin.demo.quickstart;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2131099683;

    public static final int purple_200 = 2131100333;

    public static final int purple_500 = 2131100334;

    public static final int purple_700 = 2131100335;

    public static final int teal_200 = 2131100359;

    public static final int teal_500 = 2131100360;

    public static final int teal_700 = 2131100361;

    public static final int white = 2131100367;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 2131230926;

    public static final int ic_launcher_foreground = 2131230927;

    private drawable() {}
  }

  public static final class id {
    public static final int call = 2131296447;

    public static final int callEndButton = 2131296448;

    public static final int preview = 2131296873;

    public static final int remoteUserView = 2131296900;

    private id() {}
  }

  public static final class layout {
    public static final int activity_call_page = 2131492895;

    public static final int activity_home_page = 2131492907;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131689473;

    public static final int ic_launcher_round = 2131689476;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131886137;

    public static final int cancel = 2131886153;

    public static final int ok = 2131886399;

    public static final int permission_explain_camera = 2131886415;

    public static final int permission_explain_camera_mic = 2131886416;

    public static final int permission_explain_mic = 2131886417;

    public static final int settings = 2131886450;

    public static final int settings_camera = 2131886451;

    public static final int settings_camera_mic = 2131886452;

    public static final int settings_mic = 2131886453;

    private string() {}
  }

  public static final class style {
    public static final int Theme_ZegoQuickStart = 2131952242;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 2132082688;

    public static final int data_extraction_rules = 2132082689;

    private xml() {}
  }
}
