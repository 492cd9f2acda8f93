package ua.com.telvolio.steeltpv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.com.telvolio.griscafe";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2038;
  public static final String VERSION_NAME = "1.0.2.38";
}
