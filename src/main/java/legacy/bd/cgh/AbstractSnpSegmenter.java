/*
 * Supplies the two value rules a SNP segmenter needs, for values that pair a copy-number log ratio
 * with a B-allele frequency. aggregate collapses a run of probes into one value by taking medians.
 * getSegmentValue decides which of a segment's two numbers to keep, based on how many finite probe
 * readings back each one.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;

public abstract class AbstractSnpSegmenter extends AbstractSegmenter<CNSnpValue, CNSnpValue> {

  public AbstractSnpSegmenter(double maxConsecutiveProbeSpacing, int minProbePerSegment, boolean innerProbeBound) {
    super(maxConsecutiveProbeSpacing, minProbePerSegment, innerProbeBound);
  }

  @Override protected CNSnpValue 
                       getSegmentValue(ValuedRegionList<CNSnpValue> values,
                                       List<CNSnpValue> segments,
                                       int start, int end)
  {
    int validLogRatioCount = 0;
    int validBAFCount = 0;
    
    for(int i = start; i < end; i++) {
      CNSnpValue v = values.get(i).getValue();
      if(Misc.isFinite(v.cn))
        validLogRatioCount++;
      if(Misc.isFinite(v.balleleFreq))
        validBAFCount++;
    }
    // Each field is judged on its own: with minProbePerSegment 3 and a run holding 4 finite log
    // ratios but 2 finite frequencies, cn comes from the segment entry at start and baf becomes
    // NaN.
    double cn = validLogRatioCount >= minProbePerSegment ? segments.get(start).cn : Double.NaN;
    double baf = validBAFCount >= minProbePerSegment ? segments.get(start).balleleFreq : Double.NaN;
    
    return new CNSnpValue(cn, baf);
  }
  
  @Override
  protected CNSnpValue aggregate(ArrayList<ValuedRegion<CNSnpValue>> vals,
      int start, int next) 
  {
    // A single entry is returned unchanged, without folding its frequency, unless both of its
    // fields are non-finite.
    if(start+1 == next) {
      CNSnpValue v = vals.get(start).getValue();
      if(Double.isFinite(v.cn) || Double.isFinite(v.balleleFreq))
        return v;
      else
        return null;
    }
    DoubleList cnValues = new DoubleList(next-start);
    DoubleList bAlleleValues = new DoubleList(next-start);
    for(int i = start; i< next; i++) {
      CNSnpValue v = vals.get(i).getValue();
      // Non-finite readings are skipped per field, so one field can be absent while the other
      // still yields a median.
      if(Double.isFinite(v.cn))
        cnValues.add(v.cn);
      if(Double.isFinite(v.balleleFreq))
        bAlleleValues.add(CNSnpValue.fold(v.balleleFreq));
    }
    double cn = Array.fastMedian(cnValues.toDoubleArray());
    double bAllele = Array.fastMedian(bAlleleValues.toDoubleArray());
    if(!Double.isFinite(cn) && !Double.isFinite(bAllele))
      return null;
    else
      return new CNSnpValue(cn, bAllele);
  }    
}
