package top.garrolix.campuswall;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "top.garrolix.campuswall";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 72;
    public static final String VERSION_NAME = "3.14.1";
}
