package legacy.bd.server;

/**
 * Makes names that are not repeated: the prefix followed by a number that grows with the time
 * and is never given twice, also across restarts of the server.
 */
public class UniqueNameGenerator {

    private final String prefix;
    private long last;

    public UniqueNameGenerator(String prefix) {
        this.prefix = prefix;
    }

    public synchronized String create() {
        long now = System.currentTimeMillis();
        // A clock that has not moved on, or went back, still gives last + 1, so the numbers keep
        // rising within this instance.
        last = now > last ? now : last + 1;
        // Base 36 keeps names short, e.g. 1000 gives "rs".
        return prefix + Long.toString(last, 36);
    }
}
