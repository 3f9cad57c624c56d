package legacy.bd.ui;

import java.awt.Color;

/**
 * Converts values to the colors that show them.
 */
public interface ColorMap {
    /**
     * Each implementation decides which range of values it accepts.
     */
    Color getColor(double value);
}
