/*
 * Normalization over per-probe chromosome regions, with a switch for excluding sex chromosomes.
 */
package legacy.bd.nexus.operations;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexcommon.operations.Normalization;

public interface CghNormalization extends Normalization<ChromosomeRegion[]> {
    public void setExcludeSexChrom(boolean exclude);
}
