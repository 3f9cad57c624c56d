package legacy.bd.nexcommon.operations;

/**
 * Interface for background correction.
 */
public interface BackgroundCorrection
{
    /**
     * Execute background correction.
     * @param signal The array of signal intensities.
     * @param background The array of background intensities.
     * @return The resulting array of corrected values.
     */
    double[] execute(double[] signal, double[] background);
}
