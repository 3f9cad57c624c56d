/*
 * Runs the step that turns combined probe values into copy-number calls: it segments the values,
 * then calls the segments. It reuses work stored on the sample where possible. If nothing relevant
 * changed since the previous process, it returns false and touches nothing. Otherwise it reuses
 * stored segments when only the calling side could differ. Calls, call thresholds and the sample's
 * gender and diploid-region snapshots are always rewritten on a full run.
 */
package legacy.bd.nexus.process;

import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;

public class SegmentThenCallProcess
    implements PointToCallProcess
{
    private SegmentationAlgorithm segmenter;
    private SegmentCallAlgorithm caller;

    public SegmentThenCallProcess(SegmentationAlgorithm seg, SegmentCallAlgorithm call) {
        this.segmenter = seg;
        this.caller = call;
    }

    @Override
    public boolean equals(Object o) {
        if ( o instanceof SegmentThenCallProcess ) {
            SegmentThenCallProcess p = (SegmentThenCallProcess) o;
            return this.segmenter.equals(p.segmenter) && this.caller.equals(p.caller);
        }
        return false;
    }

    /**
     * Uses only the caller's hash, which is consistent with equals because equal processes have
     * equal callers.
     */
    @Override
    public int hashCode() { return this.caller.hashCode(); }

    @Override
    public boolean process(ReplicateCombinedProbesSP points, Sample s, PointToCallProcess previous, Progress progress)
        throws CancelledException
    {
        boolean isMatchedSample = s.isMatchedSample();


        // All conditions must hold to skip work: same input points, same segmenter and caller,
        // both results stored, not a matched sample, and no change to gender, diploid regions or
        // edited calls.
        if ( !points.hasChanged() && this.equals(previous) &&
             s.resultExists("segments") && s.resultExists("calls") && !isMatchedSample &&
                !s.hasGenderInfoChanged() && !s.hasDiploidRegionInfoChanged() &&
            !s.extraInfo().isCallsModified()
             ) {
            System.err.println("" + s + ":using cached segments and calls");
            return false;
        }

        // Stays null unless the previous process was also segment-then-call, so any other kind of
        // previous process forces fresh segments.
        SegmentationAlgorithm previousSegmenter = null;
        if ( previous instanceof SegmentThenCallProcess ) {
            SegmentThenCallProcess previousProcess = (SegmentThenCallProcess) previous;
            previousSegmenter = previousProcess.segmenter;
        }

        // Progress fractions for the calling stage. With fresh segments, loading takes 0 to 0.2,
        // segmenting 0.2 to 0.9 and calling 0.9 to 1.0. With stored segments, calling takes 0.2 to
        // 1.0.
        double progress_start = 0.0, progress_span = 0.2;

        GenderSpecificCaller gcaller = new GenderSpecificCaller(this.caller, s.gender(),
                                                                s.controlGender(),
                                                                isMatchedSample);
        ValuedRegionList<Double> segments;
        try {
            // Stored segments are reused only if they could not depend on gender-based thresholds,
            // because the caller is rebuilt for the current gender.
            if ( !points.hasChanged() && !this.segmenter.usesCallThresholds() &&
                 this.segmenter.equals(previousSegmenter) && s.resultExists("segments") )
            {
                segments = s.loadDoubleGenomeValues("segments").allRegions();
                System.err.println("" + s + ": using cached segments");
                progress_start = 0.2;
                progress_span = 0.8;
            } else {
                ValuedRegionList<Double> combined = 
                    points.get(s, new MapProgress(progress, 0.0, 0.2));
                // Thresholds must be set before segment runs, since such segmenters read them
                // while segmenting.
                if ( this.segmenter.usesCallThresholds() ) this.segmenter.setCallThresholds(gcaller);
                // Results derived from the old segments are removed first, so a failure below
                // cannot leave them paired with new segments.
                s.removeResult("segments");
                s.removeResult("snpsegments");
                s.removeResult("zygosity");

                long start = System.currentTimeMillis();
                segments = 
                    ValuedRegionLists.create(this.segmenter.segment(s, combined, 
                                                                    new MapProgress(progress, 0.2, 0.7)));
                long end = System.currentTimeMillis();
                System.err.println("segment time = " + (end - start) / 1000.0);
                progress_start = 0.9;
                progress_span = 0.1;

                s.saveDoubleGenomeValues(new ValuedGenome<Double>(segments), "segments");
            }
        } catch ( IOException ioe ) {
            throw new CompletionException(ioe);
        }
        // Calls are recomputed on every full run, even when the segments came from storage.
        ValuedRegionList<Integer> calls = gcaller.call(segments, new MapProgress(progress, progress_start, progress_span));
        s.save("calls", calls, ValuedRegionIO.intColumnizer);
        s.save("callthresholds", gcaller.callThresholds(s.organism()), SegmentCallAlgorithm.columnOrder);

        // Records the current gender and diploid-region state, so the change checks above compare
        // against this run next time.
        s.updateGenderInfo();
        s.updateDiploidRegionInfo();

        return true;
    }
}
