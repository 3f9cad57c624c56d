/*
 * Subtracts each background intensity from the signal at the same index.
 */
package legacy.bd.nexcommon.operations;

/**
 * Local background correction implementation.
 * signal[] - background[]
 */
public class LocalBackgroundCorrection
    implements BackgroundCorrection
{
    public boolean equals(Object obj)
    {
	return obj instanceof LocalBackgroundCorrection;
    }

    /**
     * All instances compare equal, so a single constant hash keeps hashCode consistent with
     * equals.
     */
    public int hashCode()
    {
	return -1;
    }

    public double[] execute(double[] signal, double[] background)
    {
	double[] results = new double[signal.length];
	// The output length follows signal, so background needs at least as many entries.
	for (int i=0;i<signal.length;i++)
	    results[i] = signal[i] - background[i];
	return results;
    }
}
