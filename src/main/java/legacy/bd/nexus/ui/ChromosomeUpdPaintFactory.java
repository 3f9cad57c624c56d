/*
 * Builds horizontal gradient paints for cells whose call value is a UPD code (4 to 7) and that are
 * not copy-number cells. A static map, filled once from the enum, keys each constant by its call
 * value. isUpdEvent and getUpdPaintData test that map, and newUpdPaint turns an entry's stops and
 * colors into a LinearGradientPaint. newUpdPaint does not check for a missing entry, so callers
 * should test the call value first.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ChromosomeUpdPaintFactory {

    private static final Color HET_FATHER_COLOR = new Color(0.2F, 0.3F, 1F);
    private static final Color ISO_FATHER_COLOR = Color.BLUE;

    private static final Color HET_MOTHER_COLOR = new Color(1F, 0.1F, 0.5F);
    private static final Color ISO_MOTHER_COLOR = new Color(1F, 0F, 0.3F);

    /**
     * Must stay below the color constants: building this map initializes the enum, whose constants
     * read those colors, and they would still be null if declared later; toMap throws if two
     * constants share a call value.
     */
    private static final Map<Integer, UpdPaintData> updPaintDataByCallValue = createUpdPaintDataByCallValue();

    boolean isUpdEvent(boolean isCN, int callValue) {
        return !isCN && updPaintDataByCallValue.containsKey(callValue);
    }

    Paint newUpdPaint(boolean drawHorizontal, double x, double width, double y, int callValue) {
        var updPaintData = updPaintDataByCallValue.get(callValue);
        var fractions = updPaintData.getFractions();
        var colors = updPaintData.getColors();
        // Both points share y, so the gradient runs only along x; horizontal draws end at x+width,
        // others one pixel earlier (x=10, width=20 gives 30 or 29), and a zero-length span makes
        // LinearGradientPaint throw.
        var effectiveWidth = (float) (x + width - (drawHorizontal ? 0 : 1));
        return new LinearGradientPaint((float) x, (float) y, effectiveWidth, (float) y, fractions, colors);
    }

    public Optional<UpdPaintData> getUpdPaintData(int snpCallValue) {
        return Optional.ofNullable(updPaintDataByCallValue.get(snpCallValue));
    }

    private static Map<Integer, UpdPaintData> createUpdPaintDataByCallValue() {
        return Arrays.stream(UpdPaintData.values()).collect(Collectors.toMap(UpdPaintData::getCallValue, Function.identity()));
    }

    public enum UpdPaintData {

        HET_FATHER(4, HET_FATHER_COLOR, true),
        ISO_FATHER(6, ISO_FATHER_COLOR, false),

        HET_MOTHER(5, HET_MOTHER_COLOR, true),
        ISO_MOTHER(7, ISO_MOTHER_COLOR, false),;


        private final int callValue;
        private final Color parentColor;
        private final float[] fractions;
        private final Color[] colors;

        UpdPaintData(int callValue, Color parentColor, boolean isHet) {
            this.callValue = callValue;
            this.parentColor = parentColor;
            // Het constants get six stops and iso constants get eight, and each colors array
            // matches its fractions array in length, as LinearGradientPaint requires.
            this.fractions = isHet ? hetFractions() : isoFractions();
            this.colors = isHet ? hetColors(parentColor) : isoColors(parentColor);
        }

        private int getCallValue() {
            return callValue;
        }

        public Color getParentColor() {
            return parentColor;
        }

        /**
         * Returns the stored array itself, so changing it alters every later paint for this
         * constant.
         */
        public float[] getFractions() {
            return fractions;
        }

        public Color[] getColors() {
            return colors;
        }

        private static float[] hetFractions() {
            // Call color at the edges fades to its lighter shade, with a solid parent band in the
            // middle from 0.47 to 0.53.
            return new float[]{0, 0.30f, 0.47f, 0.53f, 0.7f, 1};
        }

        private static float[] isoFractions() {
            // Parent color fills both ends (0 to 0.09 and 0.91 to 1), with call color inside and a
            // pale band from 0.47 to 0.53.
            return new float[]{0, 0.09f, 0.28f, 0.47f, 0.53f, 0.72f, 0.91f, 1};
        }

        private static Color[] hetColors(Color parentColor) {
            Color callColor = UIConstants.HOMOZYGOUS_COLOR;
            Color lighterCallColor = lighter(callColor);
            return new Color[]{callColor, lighterCallColor, parentColor, parentColor, lighterCallColor, callColor};
        }

        private static Color[] isoColors(Color parentColor) {
            Color callColor = UIConstants.HOMOZYGOUS_COLOR;
            Color lighterCallColor = lighter(callColor);
            return new Color[]{parentColor, parentColor, callColor, lighterCallColor, lighterCallColor, callColor, parentColor, parentColor};

        }

        // Blends the color two thirds of the way toward white.
        private static Color lighter(Color c) {
            int k = 2;
            // Weighted average with white: a channel of 0 becomes (0 + 510) / 3 = 170, and 255
            // stays 255.
            int r = (c.getRed() + k * 255) / (k + 1);
            int g = (c.getGreen() + k * 255) / (k + 1);
            int b = (c.getBlue() + k * 255) / (k + 1);
            return new Color(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
        }
    }
}
