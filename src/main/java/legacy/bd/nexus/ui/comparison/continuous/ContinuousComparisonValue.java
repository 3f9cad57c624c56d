/*
 * Statistics for one region's in/out comparison: group means and counts, a spread, a p-value, a
 * low/high visual range and a settable Q-bound.
 */
package legacy.bd.nexus.ui.comparison.continuous;

public interface ContinuousComparisonValue {

    public abstract double getPvalue();

    public abstract double inValue();

    public abstract double outValue();

    public abstract int inCount();

    public abstract int outCount();

    public abstract double getStd();

    public abstract double visualLow();

    public abstract double visualHigh();

    public abstract void setQBound(double value);

    public abstract double getQBound();

}
