package legacy.bd.nexcommon.operations;

import legacy.bd.util.Pair;

/**
 * Interface for data normalization.
 */

public interface Normalization<T>
{

    /**
     * Execute normalization.
     * @param presets The normalizations preset parameter.
     * @return A Pair with normalized data.
     */
    Pair<double[],double[]> execute(T presets, double[] exp, double[] ctrl);

}
