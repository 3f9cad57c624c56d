package legacy.bd.nexcommon.operations;

import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;

/**
 * Abstract class for lowess normalization
 */
public abstract class AbstractLowessNorm
{
    public static final String SMOOTHING = "Smoothing";

    private double smoothingFactor;


    public AbstractLowessNorm()
    {
	// The default window covers 20% of the points.
	this(0.2);
    }


    /**
     * Constructor.
     * @param smtFactor Lowess smoothing factor.
     */
    public AbstractLowessNorm(double smtFactor)
    {
	smoothingFactor = smtFactor;
    }


    /**
     * Set the Lowess smoothing factor.
     */
    public void setSmoothingFactor(double smt)
    {
	smoothingFactor = smt;
    }


    /**
     * Get the Lowess smoothing factor.
     */
    public double getSmoothingFactor()
    {
	return smoothingFactor;
    }


    /**
     * Compare to other objects for equality.
     */
    public abstract boolean equals(Object obj);


    /**
     * Sorts the points by their sums, computes the regressions of the
     * differences with computeRegressions2 and returns the resulting
     * offsets in the original order of the full arrays.
     */
    protected static double[] regressions(double[] lexp, double[] lcont,
				    double[] expfull, double[] contfull,
				    double smoothing)
    {
	double[] lsum = Array.add(lexp,lcont);
	double[] ldiff = Array.subtract(lexp,lcont);
	double[] sumfull = Array.add(expfull,contfull);

	// Get the indices for sorting and inverting the indices
	int[] inds = Algorithms.sort(lsum);
	// The full arrays are sorted by their own sums because the regression walk requires xfull
	// ascending.
	int[] fullInds = Algorithms.sort(sumfull);

	// Sort lsum and sumfull
	double[] slsum = Array.apply(lsum, inds);
	double[] ssumfull = Array.apply(sumfull, fullInds);

	// The non-sorted are not needed anymore
	lsum = null;
	sumfull = null;

	// Sort ldiff according by lsum indices
	double[] sldiff = Array.apply(ldiff, inds);
	ldiff = null;
	inds = null;

	// Compute the regressions of the differences against the sums
	double[] offsets = computeRegressions2(slsum,sldiff,ssumfull, smoothing);

	// Reverse the offsets to the original order of the full array
	return Array.applyInverse(offsets, fullInds);
    }


    /**
     * Compute the lowess regressions. Output array is the same size
     * as the input.
     */
    public static double[] computeRegressions(double[] x, double[] y, double smoothing)
    {
	// Window size is smoothing times the length, at least 2 and at most the length; 100 points at
	// 0.2 give 20. The x values must be sorted ascending.
	int n = (int) Math.min(x.length, Math.max(2,Math.round(smoothing*x.length)));
	int center = n/2;

	double[] result = new double[x.length];

	double sumx = 0.0;
	double sumx2 = 0.0;
	double sumy = 0.0;
	double sumxy = 0.0;

	int i;
	for (i=0;i<n;i++)
	{
	    sumx += x[i];
	    sumx2 += x[i]*x[i];
	    sumy += y[i];
	    sumxy += x[i]*y[i];
	}

	// linear regression: ys = slope * x + intercept
	double det = sumx*sumx - n*sumx2;
	double slope = (sumx*sumy - n*sumxy)/det;
	double intercept = (-sumx2*sumy + sumx*sumxy)/det;

	// Points up to the first window's center use the first window's fit.
	for (i=0;i<=center;i++)
	    result[i] = slope * x[i] + intercept;

	// Center offset defines the center of the range, which varies the regression
	int centerOffset = center - n + 1;
	int oldIndex = 0;
	for (i=n;i<x.length;i++)
	{
	    // Remove left value and insert right value
	    oldIndex = i-n; // the index value which is out-of-range now
	    // A running sum is updated, so rounding can accumulate over long inputs.
	    sumx += x[i] - x[oldIndex];
	    sumx2 += x[i]*x[i] - x[oldIndex]*x[oldIndex];
	    sumy+= y[i] - y[oldIndex];
	    sumxy += x[i]*y[i] - x[oldIndex]*y[oldIndex];

	    // Recompute the regression
	    det = sumx*sumx - n*sumx2;
	    slope = (sumx*sumy - n*sumxy)/det;
	    intercept = (-sumx2*sumy + sumx*sumxy)/det;

	    result[i+centerOffset] = slope * x[i+centerOffset] + intercept;
	}

	// Take regression of the last points
	for (i=x.length+centerOffset;i<x.length;i++)
	    result[i] = slope * x[i] + intercept;

	return result;
    }


    /**
     * Compute the lowess regressions. This method computes the regression points
     * from an arbitrary domain: xr and yr points, and corresponding x points lie
     * on the regression line.
     */
    public static double[] computeRegressions2(double[] xr, double[] yr,
					       double[] xfull, double smoothing)
    {
	// Window size comes from xr, not xfull; xr and xfull must both be sorted ascending.
	int n = (int) Math.min(xr.length, Math.max(2,Math.round(smoothing*xr.length)));
	int center = n/2;

	double[] result = new double[xfull.length];

	double sumx = 0.0;
	double sumx2 = 0.0;
	double sumy = 0.0;
	double sumxy = 0.0;

	int i;
	for (i=0;i<n;i++)
	{
	    sumx += xr[i];
	    sumx2 += xr[i]*xr[i];
	    sumy += yr[i];
	    sumxy += xr[i]*yr[i];
	}

	// linear regression: ys = slope * x + intercept
	double det = sumx*sumx - n*sumx2;
	double slope = (sumx*sumy - n*sumxy)/det;
	double intercept = (-sumx2*sumy + sumx*sumxy)/det;

	// Points of the full array up to the center of the first window
	int j;
	// Each xfull value takes the fit of the first window whose center x is at or above it.
	for (j=0;j<xfull.length && (xfull[j]<=xr[center]);j++)
	    result[j] = slope * xfull[j] + intercept;

	// Center offset defines the center of the range, which varies the regression
	int centerOffset = center - n + 1;

	int oldIndex = 0;

	for (i=n;i<xr.length;i++)
	{
	    // Remove left value and insert right value
	    oldIndex = i-n; // The index value which is out-of-range now
	    sumx += xr[i] - xr[oldIndex];
	    sumx2 += xr[i]*xr[i] - xr[oldIndex]*xr[oldIndex];
	    sumy+= yr[i] - yr[oldIndex];
	    sumxy += xr[i]*yr[i] - xr[oldIndex]*yr[oldIndex];

	    // Recompute the regression
	    det = sumx*sumx - n*sumx2;
	    slope = (sumx*sumy - n*sumxy)/det;
	    intercept = (-sumx2*sumy + sumx*sumxy)/det;

	    for (;j<xfull.length && (xfull[j]<=xr[i+centerOffset]);j++)
		result[j] = slope * xfull[j] + intercept;
	}

	// Take regression of the remaining points
	for (;j<xfull.length;j++)
	    result[j] = slope * xfull[j] + intercept;

	return result;
    }
}
