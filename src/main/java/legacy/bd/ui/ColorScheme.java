package legacy.bd.ui;

import java.awt.Color;

/**
 * Gives each value of each key (e.g. of each factor) its color.
 */
public interface ColorScheme {
    /**
     * Equal values under different keys may get different colors, since the key is part of each
     * lookup.
     */
    Color getColor(String key, String value);
}
