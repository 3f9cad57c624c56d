package legacy.bd.util;

/**
 * Facts about the platform the program runs on.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    public static boolean isMacPlatform() {
        // A missing os.name gives false rather than throwing.
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }
}
