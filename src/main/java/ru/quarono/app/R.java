package ru.quarono.app;

/**
 * Convenience class that offers constants for referencing resources and resource
 * ids. This class is automatically generated from the resources present in the
 * project at build time.
 * <p>
 * Consumer projects should not modify this class.
 */
public final class R {
  // This class is not instantiated.
  private R() {}

  /**
   * Contains constants for color resources.
   */
  public static final class color {
    public static int sf_background = 0x7f050052;

    private color() {}
  }

  /**
   * Contains constants for drawable resources.
   */
  public static final class drawable {
    public static int ic_eye = 0x7f070066;

    public static int ic_eye_off = 0x7f070067;

    public static int ic_launcher_foreground = 0x7f070068;

    public static int ic_stat_notify = 0x7f070069;

    public static int quarono_logo = 0x7f070077;

    public static int tv_banner = 0x7f07007a;

    private drawable() {}
  }

  /**
   * Contains constants for font resources.
   */
  public static final class font {
    public static int manrope_bold = 0x7f080000;

    public static int manrope_extrabold = 0x7f080001;

    public static int manrope_medium = 0x7f080002;

    public static int manrope_regular = 0x7f080003;

    public static int manrope_semibold = 0x7f080004;

    private font() {}
  }

  /**
   * Contains constants for mipmap resources.
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  /**
   * Contains constants for string resources.
   */
  public static final class string {
    public static int app_name = 0x7f0e001c;

    private string() {}
  }

  /**
   * Contains constants for style resources.
   */
  public static final class style {
    public static int Theme_QuaroNo = 0x7f0f010f;

    private style() {}
  }
}
