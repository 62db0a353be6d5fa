package app.selsalor;

public final class BuildConfig {
  /** URL del backend por defecto. */
  public static final String DEFAULT_SERVER = "https://backend.example";
  public static final String APPLICATION_ID = "app.selsalor";
  public static final String VERSION_NAME = "0.2.41";
  public static final int VERSION_CODE = 41;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
