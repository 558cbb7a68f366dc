package brirerio.com.peekeasy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "brirerio.com.peekeasy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.2.0";
  public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
  public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
  public static final String PARSE_SERVER_URL = "https://parseapi.back4app.com/";
}
