package uni.UNI28B01D7;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "uni.UNI28B01D7";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4700;
  public static final String VERSION_NAME = "4.7.0.0";
  public static final String UTSVersion = "42414238303432";
  public static final String OAK = "YOUR_OAK";
}
