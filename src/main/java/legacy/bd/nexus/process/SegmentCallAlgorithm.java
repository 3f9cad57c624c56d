/*
 * Defines how segmented log-ratio values are turned into integer copy-number calls, taking the
 * sample gender and control gender into account. It also defines how the thresholds behind those
 * calls are reported.
 */
package legacy.bd.nexus.process;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;

public interface SegmentCallAlgorithm
    extends ThresholdSegmentCallParams
{
    /**
     * Produces one integer call per segment; sample and control gender are passed separately
     * because they can differ.
     */
    ValuedRegionList<Integer> call(ValuedRegionList<Double> segments,
                                   Gender g, Gender control, Progress progress);
    /**
     * Each map is one row of thresholds; SegmentThenCallProcess saves these rows as the
     * "callthresholds" result using columnOrder.
     */
    List<Map<String,String>> callThresholds(OrganismInfo o, Gender g, Gender control);
    /**
     * start and end bound the region of the chromosome the thresholds are fetched for.
     */
    CnThresholdRun getCallThreshs(String chromosome, Gender sample, Gender control,
                                  double start, double end, OrganismInfo info);
}
