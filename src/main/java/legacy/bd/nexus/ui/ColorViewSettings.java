/*
 * Holds four call colors (high-up, high-down, up, down) and hands out one shared set, picked on
 * the first getInstance call: the methylation set when the product code is "NM", otherwise the
 * copy-number set.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;

import legacy.bd.framework.AppInfo;

// holds the call colors to be used for each product
public class ColorViewSettings {
    // these are set based on the colors from UIConstants
    private static ColorViewSettings cn = new ColorViewSettings(UIConstants.DARK_INSERTION_COLOR, UIConstants.DARK_DELETION_COLOR, UIConstants.INSERTION_COLOR, UIConstants.DELETION_COLOR);
    /**
     * This set is public and getInstance never returns it; it uses the allele-imbalance color for
     * both highUp and up.
     */
    public static ColorViewSettings allele = new ColorViewSettings(
            UIConstants.ALLELE_IMBALANCE_COLOR, UIConstants.MISSING_COLOR, UIConstants.ALLELE_IMBALANCE_COLOR, UIConstants.HOMOZYGOUS_COLOR);
    private static ColorViewSettings meth = new ColorViewSettings(UIConstants.DARK_METHYLATED_COLOR, UIConstants.DARK_UNMETHYLATED_COLOR, UIConstants.METHYLATED_COLOR, UIConstants.UNMETHYLATED_COLOR);

    // color values for lines up, high-up, down and high-down calls
    public final Color highUp;
    public final Color highDown;
    public final Color up;
    public final Color down;
    // --------------------------------------------------------------------------------------------

    private ColorViewSettings(Color hu, Color hd, Color u, Color d) {
        highUp = hu;
        highDown = hd;
        up = u;
        down = d;
    }

    // --------------------------------------------------------------------------------------------

    private static ColorViewSettings currentInstance;

    public static ColorViewSettings getInstance() {
        // The choice is cached after the first call, so a product code that changes later is not
        // seen; a null product code selects the copy-number set.
        if (currentInstance == null) {
            if ("NM".equals(AppInfo.productCode())) {
                currentInstance = meth;
            } else {
                currentInstance = cn;
            }
        }
        return currentInstance;
    }
}
