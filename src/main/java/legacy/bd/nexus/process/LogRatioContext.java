package legacy.bd.nexus.process;

/**
 * The expected copy numbers of a region, on the sample and on the reference, which decide the
 * call thresholds used for it. The first count is the sample's: ONE_TWO is one copy on the sample
 * against two on the reference. Counts without thresholds, such as a missing chromosome, are
 * INVALID.
 */
public enum LogRatioContext {
    /**
     * The first count is the sample's, the second the reference's.
     */
    TWO_TWO, ONE_TWO, TWO_ONE, ONE_ONE, INVALID;

    /**
     * For example (1, 2) gives ONE_TWO, while (0, 2) or (3, 2) give INVALID.
     */
    public static LogRatioContext fromCounts(int sampleCount, int referenceCount) {
        if (sampleCount == 2 && referenceCount == 2) return TWO_TWO;
        if (sampleCount == 1 && referenceCount == 2) return ONE_TWO;
        if (sampleCount == 2 && referenceCount == 1) return TWO_ONE;
        if (sampleCount == 1 && referenceCount == 1) return ONE_ONE;
        return INVALID;
    }

    public boolean isInvalid() {
        return this == INVALID;
    }
}
