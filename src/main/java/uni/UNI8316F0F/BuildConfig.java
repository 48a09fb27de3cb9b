package uni.UNI8316F0F;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI8316F0F.debug";
  public static final String BUILD_TYPE = "standalone";
  public static final String VERSION_NAME = "1.6.85";
  public static final int VERSION_CODE = 106085;
}
