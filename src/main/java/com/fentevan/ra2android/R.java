package com.fentevan.ra2android;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f050021;

    public static int white = 0x7f05005a;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_gzh_chevron = 0x7f07005d;

    public static int torlerel_users = 0x7f07005e;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_RedAlert2 = 0x7f0e010a;

    private style() {
    }
  }
}
