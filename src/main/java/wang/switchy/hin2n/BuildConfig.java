package wang.switchy.hin2n;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "wang.switchy.hin2n.stars";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "normalAllarch";
  public static final String FLAVOR_channel = "normal";
  public static final String FLAVOR_arch = "allarch";
  public static final int VERSION_CODE = 600;
  public static final String VERSION_NAME = "6.0.0";
  // Field from build type: debug
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean LOG_DEBUG = true;
}
