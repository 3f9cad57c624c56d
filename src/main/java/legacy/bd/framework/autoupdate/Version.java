package legacy.bd.framework.autoupdate;

/**
 * A product version such as "5.1": the major number and what follows the first dot.
 */
public class Version {

    private final int major;

    private Version(int major) {
        this.major = major;
    }

    /**
     * Reads the leading digits before the first dot as the major number, so "5.1" and "5" give 5.
     */
    public static Version getVersion(String version) {
        String s = version.trim();
        int dot = s.indexOf('.');
        // "5.1" and "5" both give 5. A major part that is not an integer throws
        // NumberFormatException.
        return new Version(Integer.parseInt(dot < 0 ? s : s.substring(0, dot)));
    }

    public int getMajor() {
        return major;
    }
}
