/*
 * Bundles the copy-number states with their threshold array, the indices of mosaic states and the
 * unchanged center. Arrays are stored and returned as given, so callers share them.
 */
package legacy.bd.nexus.process;

import java.util.Arrays;

public class CnThresholdRun {

    /**
     * A single state 0 with no thresholds, so hasEmptyThresholds is true.
     */
    static final CnThresholdRun EMPTY = new CnThresholdRun(new int[]{0}, new double[0]);
    private final int[] cnStates;
    private final double[] thresholds;
    private final int[] mosaicIndices;
    private final double unchangedCenter;

    public CnThresholdRun(int[] cnStates, double[] thresholds) {
        // No mosaic indices and an unchanged center of 0.
        this(cnStates, thresholds, new int[0], 0);
    }

    CnThresholdRun(int[] cnStates, double[] thresholds, int[] mosaicIndices, double unchangedCenter) {
        this.cnStates = cnStates;
        this.thresholds = thresholds;
        this.mosaicIndices = mosaicIndices;
        this.unchangedCenter = unchangedCenter;
    }

    int getState(int index) {
        return cnStates[index];
    }

    int getStateCount() {
        return cnStates.length;
    }

    double[] getThresholds() {
        return thresholds;
    }

    int[] getMosaicIndices() {
        return mosaicIndices;
    }

    boolean isMosaicIndex(int ind) {
        // Linear scan over the mosaic indices.
        return Arrays.stream(mosaicIndices).anyMatch(i -> i == ind);
    }

    boolean hasEmptyThresholds() {
        // A null or zero-length array both count as empty.
        return thresholds == null || thresholds.length == 0;
    }

    double getUnchangedCenter() {
        return unchangedCenter;
    }
}
