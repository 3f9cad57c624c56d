/*
 * Shared driver for methylation segment-then-call processes. process() fetches the sample's
 * combined probe values, asks the subclass for per-chromosome segments, turns segments at or above
 * the threshold into calls, and saves both. A null from segment() means nothing is written and
 * process() returns false.
 */
package legacy.bd.nexmeth.process;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.ReplicateCombinedProbesSP;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;

public abstract class AbstractMethSegmentThenCallAlgorithm implements PointToCallProcess {
    /**
     * Call cutoff that subclasses set in their constructors; it stays 0.0 if none does.
     */
    protected double threshold;

    public boolean process(ReplicateCombinedProbesSP probeSP,
                           Sample sample,
                           PointToCallProcess previousCallProcess,
                           Progress progress) throws CancelledException {
        // Probe loading reports into the first tenth of the progress range.
        ValuedRegionList<Double> probes = probeSP.get(sample, new MapProgress(progress, 0, 0.1));
        ValuedGenome<Double> probeVG = new ValuedGenome<Double>(probes);
        ValuedGenome<Double> segments = segment(sample, probeVG, progress);

        if (segments != null) {
            ValuedGenome<Integer> calls = makeCalls(segments, threshold);

            try {
                sample.saveDoubleGenomeValues(segments, "segments");
            } catch (IOException ioe) {
                throw new CompletionException(ioe);
            }
            sample.save("calls", calls.allRegions(), ValuedRegionIO.intColumnizer);
            // Any stored call thresholds are dropped alongside the newly saved calls.
            sample.removeResult("callthresholds");
            return true;
        } else {
            return false;
        }
    }

    protected abstract ValuedGenome<Double> segment(Sample sample, ValuedGenome<Double> probes,
                                                    Progress progress);

    /**
     * Merges each chromosome's run of adjacent segments at or above the threshold into one call of
     * value 1; below-threshold segments give nothing. A gap over 1 breaks a run: with threshold
     * 0.3, segments 100-200 at 0.5, 201-300 at 0.4 and 400-500 at 0.6 give calls 100-300 and
     * 400-500.
     */
    protected ValuedGenome<Integer> makeCalls(ValuedGenome<Double> segs, double threshold) {
        Map<Integer, ValuedRegionList<Integer>> result = new HashMap<Integer, ValuedRegionList<Integer>>();

        for (int chr : segs.availableChromosomes()) {
            ValuedRegionList<Double> original = segs.get(chr);

            ValuedRegionListBuilder<Integer> calls = ValuedRegionLists.create();

            int i = 0;
            while (i < original.size()) {
                if (original.get(i).getValue() >= threshold) {
                    double start = original.get(i).start();
                    double end = original.get(i).end();
                    i++;
                    // A gapped segment ends the run without being consumed, so the outer loop
                    // starts a new run with it.
                    while (i < original.size()
                           && original.get(i).getValue() >= threshold
                           && end + 1 >= original.get(i).start()) {
                        end = original.get(i).end();
                        i++;
                    }
                    calls.add(ValuedRegions.create(chr, start, end, 1));
                } else {
                    i++;
                }
            }

            result.put(chr, calls.extract());
        }

        return new ValuedGenome<Integer>(result);
    }
}
