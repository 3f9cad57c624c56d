package legacy.bd.ui;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shared number formats for text shown to the user.
 */
public class Formatter {
    /** Whole numbers with thousands separators, e.g. 1,234,567. */
    public static final NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
}
