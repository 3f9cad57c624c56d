/*
 * Turns combined probe values into segments, copy-number calls and zygosity calls for a sample,
 * reusing stored results where it can. process redoes the calls when inputs, parameters, or sample
 * gender or diploid-region info changed. If points are unchanged, segmentation settings match and
 * both segment results are stored, it reloads them instead of segmenting again. Results are saved
 * under several names, and gender and diploid-region info is updated last.
 */
package legacy.bd.nexus.process;

import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpSegmenter;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class CNLOHPointToCallProcess implements PointToCallProcess
{
    CNLOHParameters params;
    public CNLOHPointToCallProcess(CNLOHParameters ps)
    {
        params=ps;
    }

    @Override
    public boolean equals(Object o)
    {
        // A null or different kind of process is never equal, which forces recomputation in
        // process.
        if (o instanceof CNLOHPointToCallProcess)
        {
            return params.equals(((CNLOHPointToCallProcess)o).params);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return params.hashCode();
    }

   private boolean segmentEquals(PointToCallProcess previous)
   {
      // Compares only segmentation settings, so a change of caller alone still lets stored
      // segments be reused.
      return previous instanceof CNLOHPointToCallProcess && params.segmentationEqual(((CNLOHPointToCallProcess)previous).params);
   }

    public boolean process(ReplicateCombinedProbesSP points, Sample sample, PointToCallProcess previous, Progress progress) throws CancelledException
    {
        ValuedRegionList<CNSnpValue> allSegments;
        ValuedGenome<Double> snps;
        // Any one of these conditions forces new calls; a manual edit of the calls also triggers
        // it, so edited calls are overwritten.
        if (points.hasChanged() || !this.equals(previous) || !sample.resultExists("segments") || !sample.resultExists("snpsegments") || !sample.resultExists("calls") || sample.hasGenderInfoChanged() || sample.hasDiploidRegionInfoChanged() || sample.extraInfo().isCallsModified())
        {
            if (!points.hasChanged() && segmentEquals(previous) && sample.resultExists("segments") && sample.resultExists("snpsegments"))
            {
                try
                {
                    ValuedGenome<Double> cnSegs=sample.loadDoubleGenomeValues("segments");
                    ValuedGenome<Double> snpSegs=sample.loadDoubleGenomeValues("snpsegments");
                    // Stored copy-number and SNP segments are zipped back into combined values for
                    // the caller.
                    allSegments=ValuedGenome.merge(cnSegs, snpSegs).allRegions();
                    snps=sample.loadDoubleGenomeValues("snps");
                }
                catch (IOException ioe)
                {
                    throw new CompletionException(ioe);
                }
            }
            else
            {
                // Fetching points reports into the first tenth of the progress range; segmentation
                // then reports into the full progress.
                ValuedGenome<Double> cns=new ValuedGenome<Double>(points.get(sample, new MapProgress(progress, 0.0, .1)));
                try
                {
                    snps=sample.loadDoubleGenomeValues("snps");
                    allSegments=CNSnpSegmenter.segment(cns, snps, sample.organism(), params, progress);
                    // The combined segments are split into copy-number and SNP parts so each can
                    // be stored and reloaded separately.
                    Pair.Of<ValuedRegionList<Double>> splitSegs=CNSnpValue.unzip(allSegments);
                    sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.first), "segments");
                    sample.saveDoubleGenomeValues(new ValuedGenome<Double>(splitSegs.second), "snpsegments");
                }
                catch (IOException ioe)
                {
                    throw new CompletionException(ioe);
                }
            }
            Gender sampleGender=sample.gender();
            Gender controlGender=sample.controlGender();
            // The second argument is passed as null; the first result holds the copy-number calls
            // and the second the zygosity calls.
            Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> result=params.caller.call(allSegments, null, snps, sampleGender, controlGender);
            sample.save("calls", result.first, ValuedRegionIO.intColumnizer);
            ValuedRegionList<Integer> zygosity=result.second;
            sample.save("zygosity", zygosity,ValuedRegionIO.intColumnizer);
            sample.save("callthresholds", params.caller.callThresholds(sample.organism(), sampleGender, controlGender), SegmentCallAlgorithm.columnOrder);
            sample.saveMap("zygositythresholds", params.zygosityThresholds());
            // Updated only on the recompute path, after all results have been saved.
            sample.updateGenderInfo();
            sample.updateDiploidRegionInfo();
            return true;
        }
        else
        {
            // Nothing is recomputed, and the false return tells the caller no new results were
            // written.
            System.err.println(""+sample+":using cached segments and calls");
        }
        return false;
    }

}
