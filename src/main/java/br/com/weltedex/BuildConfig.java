package br.com.weltedex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.weltedex";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.7.1";
  public static final String UPDATE_MANIFEST = System.getProperty("weltedex.update.manifest", "https://raw.githubusercontent.com/example-user/weltedex-releases/main/latest.json");
}
