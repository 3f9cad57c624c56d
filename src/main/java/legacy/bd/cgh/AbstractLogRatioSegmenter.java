/*
 * Log-ratio version of AbstractSegmenter: probes merged by combine take the median of their finite
 * values, the subclass's segment returns a value for each probe position, and runs of equal values
 * become segments through combineNeighbors.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;

public abstract class AbstractLogRatioSegmenter extends AbstractSegmenter<Double, Double>
{

  public AbstractLogRatioSegmenter(double maxConsecutiveProbeSpacingp, int minProbePerSegment, boolean innerProbeBound)
  {
    super(maxConsecutiveProbeSpacingp, minProbePerSegment, innerProbeBound);
  }


  @Override
  protected Double aggregate(ArrayList<ValuedRegion<Double>> vals, int start, int next)
  {
    Double aggregateValue;
    // A lone region keeps its value unless it is NaN or infinite; null then makes combine drop the
    // region.
    if (start + 1 == next)
    {
      Double val = vals.get(start).getValue();
      aggregateValue = Double.isFinite(val) ? val : null;
    }
    else
    {
      DoubleList values = new DoubleList(next - start);
      for (int i = start; i < next; i++)
      {
        double val = vals.get(i).getValue();
        if (Double.isFinite(val))
          values.add(val);
      }

      double[] finiteValues = values.toDoubleArray();
      // Non-finite values are skipped, so {0.2, NaN, 0.4, 0.1} takes the median of {0.2, 0.4,
      // 0.1}; a group with no finite value gives null.
      aggregateValue = finiteValues.length == 0 ? null : Array.fastMedian(finiteValues);
    }
    return aggregateValue;
  }

  protected abstract double[] segment(ValuedRegionList<Double> values);


  @Override
  protected ValuedRegionList<Double> basicSegment(ValuedRegionList<Double> values, double start, double end)
  {
    double[] segments = segment(values);
    // An empty result from segment yields an empty list for the organism without calling
    // combineNeighbors.
    if (segments.length > 0)
      return combineNeighbors(values, new DoubleList(segments), start, end);
    else
      return ValuedRegionLists.createEmpty(values.getOrganism());
  }


  @Override
  protected Double getSegmentValue(ValuedRegionList<Double> values, List<Double> segments, int start, int end)
  {
    // combineNeighbors passes a run of equal entries, so the first entry stands for the whole run.
    return segments.get(start);
  }
}
