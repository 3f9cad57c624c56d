/*
 * Scores a list of valued regions as one quality number.
 */
package legacy.bd.nexus.operations;

import legacy.bd.cgh.model.ValuedRegionList;

public interface QCOperation {
    double getQuality(ValuedRegionList<Double> valuedRegions);
}
