/*
 * Shared constants: a metadata string and a delay value of 5, named in seconds.
 */
package legacy.bd.net;

public class NetConstants {
    public static final String METADATA = "-metadata";
    public static final int TIME_DELAY_SEC = 5;
}
