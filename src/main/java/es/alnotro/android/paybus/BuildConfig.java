package es.alnotro.android.paybus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.alnotro.android.paybus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Prod";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.3.4";
}
