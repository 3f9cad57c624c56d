package legacy.bd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map of strings from values of several types, each stored in its string form. A number
 * that is null (unknown) is left out.
 */
public class ToStringMap {

    private final Map<String, String> map = new HashMap<String, String>();

    public void put(String key, String value) {
        // Unlike the number puts, a null value is stored as is.
        map.put(key, value);
    }

    public void putFloat(String key, Float value) {
        if (value != null)
            map.put(key, value.toString());
    }

    public void putInt(String key, Integer value) {
        if (value != null)
            map.put(key, value.toString());
    }

    /**
     * The map built so far; later puts change it.
     */
    public Map<String, String> justMap() {
        // The same map object on every call, not a copy.
        return map;
    }
}
