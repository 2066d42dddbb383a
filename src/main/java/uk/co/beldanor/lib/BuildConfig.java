package uk.co.beldanor.lib;

public final class BuildConfig {
  public static final String API_URL = "https://api.example/texitxt/";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.cabapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cabappflavor";
  public static final int VERSION_CODE = 32040;
  public static final String VERSION_NAME = "3.0.0";
}
