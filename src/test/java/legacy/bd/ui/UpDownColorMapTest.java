package legacy.bd.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * The colours of the expression heat maps: middle at the mean, towards the high or low colour by
 * the standard score, saturated at the threshold.
 */
public class UpDownColorMapTest {

    @Test
    public void coloursFollowTheStandardScore() {
        // Mean 10 and spread 2, saturating at a standard score of 2: 14 gives z = (14 - 10) / 2 =
        // 2.
        UpDownColorMap map = new UpDownColorMap(Color.BLUE, Color.BLACK, Color.RED, Color.WHITE, 10, 2, 2);

        assertEquals(Color.BLACK, map.getColor(10));
        // z = 2, the threshold: the last bin, 255/256 of the way to red.
        assertEquals(new Color(254, 0, 0), map.getColor(14));
        // Scores above the threshold keep the saturated colour.
        assertEquals(map.getColor(14), map.getColor(100));
        // z = -1: half way to blue.
        Color down = map.getColor(8);
        // Blue is checked to within one step of 128 to allow for rounding.
        assertEquals(0, down.getRed());
        assertEquals(128, down.getBlue(), 1);
        assertEquals(Color.WHITE, map.getColor(Double.NaN));

        // With a spread of 0, any value above the mean saturates, and the mean itself takes the
        // same colour as NaN.
        UpDownColorMap flat = new UpDownColorMap(Color.BLUE, Color.BLACK, Color.RED, Color.WHITE, 10, 0, 2);
        assertEquals(new Color(254, 0, 0), flat.getColor(11));
        assertEquals(Color.WHITE, flat.getColor(10));
    }
}
