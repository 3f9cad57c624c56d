/*
 * Pairs a genome of values with a display name and two colours for drawing one kind of event. The
 * four static factories fix the name and the in-colour from UIConstants, every out-colour is the
 * shared black baseline, and the private constructor leaves no other way to build one.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.awt.Color;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexus.ui.UIConstants;

public class ContinuousComparisonEntry<T>
{
    /**
     * Public and not final, unlike the other fields, so it can be reassigned after construction.
     */
    public ValuedGenome<T> values;
    public final String name;
    public final Color inColor;
    public final Color outColor;

    private static final Color baseline = Color.BLACK;

    private ContinuousComparisonEntry(ValuedGenome<T> vs, String kind, Color in, Color out)
    {
        values = vs;
        name = kind;
        inColor = in;
        outColor = out;
    }

    public static <T> ContinuousComparisonEntry<T> gain(ValuedGenome<T> vs)
    {
        return new ContinuousComparisonEntry<T>(vs, "Gain", UIConstants.INSERTION_COLOR, baseline);
    }

    public static <T> ContinuousComparisonEntry<T> loss(ValuedGenome<T> vs)
    {
        return new ContinuousComparisonEntry<T>(vs, "Loss", UIConstants.DELETION_COLOR, baseline);
    }

    public static <T> ContinuousComparisonEntry<T> imbalance(ValuedGenome<T> vs)
    {
        return new ContinuousComparisonEntry<T>(vs, "Imbalance", UIConstants.ALLELE_IMBALANCE_COLOR, baseline);
    }
    public static <T> ContinuousComparisonEntry<T> loh(ValuedGenome<T> vs)
    {
        return new ContinuousComparisonEntry<T>(vs, "Imbalance", UIConstants.HOMOZYGOUS_COLOR, baseline);
    }
}
