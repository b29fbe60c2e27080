package solutions.kuro.po;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "solutions.kuro.po";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 474;
    public static final String VERSION_NAME = "2.1.474";
    public static final String BASE_URL = "https://service.example";
    public static final String PAGE = "/po/";
    public static final String SOURCE_COMMIT = "7d468e9fce380d58";
}
