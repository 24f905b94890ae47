package ba.autobum.apps;

public final class R {
  private R() {
  }

  public static final class color {
    public static final int colorAccent = 0x7f05002d;

    public static final int colorBlack = 0x7f05002e;

    public static final int colorPrimary = 0x7f05002f;

    public static final int colorPrimaryDark = 0x7f050030;

    public static final int colorWhite = 0x7f050031;

    public static final int ic_launcher_background = 0x7f050062;

    private color() {
    }
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f07008b;

    public static final int ic_launcher_foreground = 0x7f07008c;

    public static final int ic_notification = 0x7f070094;

    private drawable() {
    }
  }

  public static final class id {
    public static final int webview = 0x7f0801b7;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int app_name = 0x7f0f001c;

    public static final int app_name_new = 0x7f0f001d;

    public static final int default_web_client_id = 0x7f0f002a;

    public static final int gcm_defaultSenderId = 0x7f0f0031;

    public static final int google_api_key = 0x7f0f0032;

    public static final int google_app_id = 0x7f0f0033;

    public static final int google_crash_reporting_api_key = 0x7f0f0034;

    public static final int google_storage_bucket = 0x7f0f0035;

    public static final int notifications_admin_channel_description = 0x7f0f0098;

    public static final int notifications_admin_channel_name = 0x7f0f0099;

    public static final int project_id = 0x7f0f009f;

    private string() {
    }
  }

  public static final class style {
    public static final int Theme_Autobumba = 0x7f100212;

    private style() {
    }
  }

  public static final class xml {
    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    private xml() {
    }
  }
}
