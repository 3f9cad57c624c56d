/*
 * Maps a value to named string columns. `columns()` lists the names it produces.
 */
package legacy.bd.io;

import java.util.Map;

import legacy.bd.util.Fun;

public interface Columnizer<T> extends Fun<T, Map<String, String>> {
    String[] columns();
}
