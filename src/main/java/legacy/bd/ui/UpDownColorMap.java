package legacy.bd.ui;

import java.awt.Color;

/**
 * A class that converts a value to a color between the low, middle and
 * high colors, representing the up/down pattern.
 *
 */
public class UpDownColorMap implements ColorMap {
    private static final int BINS = 256;

    // colors for up's
    private Color[] ups = new Color[BINS];

    // colors for down's
    private Color[] downs = new Color[BINS];

    // for missing data
    private Color nanColor;

    // mean value of image values.
    private double mean;

    // standard deviation of image values.
    private double std;

    // threshold value at which everything is fully saturated
    private double stdSaturationThreshold;

    // component values for low value
    private Color lowColor;

    // component values for high values
    private Color highColor;


    /**
     * Creates a color map with the given mean, standard dev and saturation
     * threshold.
     *
     * @param low the color for maximum down value
     * @param middle the color for zero up/down value
     * @param high the color for maximum up value
     * @param nan the "missing value" color
     * @param meanVal the mean value of intensity read into the instance
     * @param stdVal the std of intensity read into the instance
     * @param stdSaturationThresholdLevel std saturation threshold level
     */
    public UpDownColorMap(Color low, Color middle, Color high, Color nan,
                 double meanVal, double stdVal, double stdSaturationThresholdLevel) {
        // set values and colors.
        mean = meanVal;
        std = stdVal;
        stdSaturationThreshold = stdSaturationThresholdLevel;

        // get low and high component values of color
        lowColor = low;
        highColor = high;
        float[] lowC = lowColor.getRGBComponents(null);
        float[] midC = middle.getRGBComponents(null);
        float[] highC = highColor.getRGBComponents(null);

        // fill up and down color arrays
        float colorScale = 1.0f/256.0f;
        for (int i=0; i<BINS; i++) {
            // The bin index gives the blend fraction, so bin 128 is an even mix of middle and the
            // end color, and bin 255 reaches 255/256 of the way, never the exact end color.
            ups[i] = blend(midC,highC,i*colorScale);
            downs[i] = blend(midC,lowC,i*colorScale);
        }

        // set missing value color last
        nanColor = nan;
    }


    /**
     * Converts a value into a color based on its standard score relative to
     * the mean and standard deviation, saturating at the threshold.
     * NaN values map to the missing value color.
     */
    public Color getColor(double val) {
        // A zero std gives an infinite z, which saturates at bin 255; NaN input, or a zero
        // difference with zero std, gives the missing-value color.
        double z = (val-mean)/std;
        if (Double.isNaN(z))
            return nanColor;
        // The z score is scaled so that the threshold maps to bin 255; for example, with a
        // threshold of 2 a z of 1 gives bin 128.
        int bin = (int)Math.min(BINS, Math.round(Math.abs(255*(z/stdSaturationThreshold))));
        // Values beyond the threshold saturate at the last bin.
        if (bin >= BINS) bin = 255; // clip to 255
        // A zero score uses the up table, whose bin 0 is the middle color.
        if (z>=0) return ups[bin];
        else return downs[bin];
    }
    
    
    private Color blend(float[] a,float[] b, float blend) {
        float[] c = new float[4];
        // The loop runs over all four RGBA components, and the result array is fixed at four
        // floats.
        for (int i=0; i<a.length; i++) {
            c[i] = (1-blend)*a[i]+blend*b[i];
        }
        return new Color(c[0],c[1],c[2],c[3]);
    }
    


    /**
     * Returns the color to be used for low values.
     * 
     * @return the lowColor
     */
    public Color getLowColor() {
        return lowColor;
    }


    /**
     * Returns the color to be used for high values.
     * 
     * @return the highColor
     */
    public Color getHighColor() {
        return highColor;
    }
    
}
