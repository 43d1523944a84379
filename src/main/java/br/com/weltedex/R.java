package br.com.weltedex;

public final class R {
  private R() {}

  public static final class color {
    public static int pombo_blue = 0x7f030006;
    public static int window_dark = 0x7f030009;
    public static int window_light = 0x7f03000a;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f050006;
    public static int ic_stat_pombo = 0x7f050007;

    private drawable() {}
  }

  public static final class id {
    public static int pombo_page = 0x7f06003e;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_WelteDex = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
    public static int network_security_config = 0x7f0d0002;

    private xml() {}
  }
}
