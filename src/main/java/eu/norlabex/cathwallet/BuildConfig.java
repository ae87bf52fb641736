package eu.norlabex.cathwallet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "eu.norlabex.cathwallet";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.24";
    public static final int VERSION_CODE = 124;
}
