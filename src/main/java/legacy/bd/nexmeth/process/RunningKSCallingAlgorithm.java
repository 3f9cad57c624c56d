/*
 * Calls regions whose probe values sit above the sample's genome-wide value distribution. All the
 * sample's probe values are sorted into one reference distribution. Each probe then gets a
 * one-sided Kolmogorov-Smirnov style p-value comparing its positional window against that
 * reference. Runs of probes at or below callThreshold are merged into median-valued segments, and
 * each segment is also saved as a call of value 1.
 */
package legacy.bd.nexmeth.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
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
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class RunningKSCallingAlgorithm implements PointToCallProcess {
    private final double windowSize;
    /**
     * Largest gap allowed between one probe's end and the next probe's start for both to stay in
     * one segment.
     */
    private final double mergeWithinDistance;
    private final double callThreshold;

    public RunningKSCallingAlgorithm(double window, double mergeDistance, double callThresh) {
        this.windowSize = window;
        this.mergeWithinDistance = mergeDistance;
        this.callThreshold = callThresh;
    }

    private Pair<ValuedGenome<Double>, ValuedGenome<Integer>> makeCalls(ValuedGenome<Double> probes) {
        List<Integer> chroms = new ArrayList<Integer>(probes.availableChromosomes());

        // Pooled across all chromosomes, so each window is scored against the whole sample, not
        // its own chromosome.
        double[] sortedValues = ValuedRegionLists.extractDoubleValues(probes.allRegions());
        Arrays.sort(sortedValues);

        Map<Integer, ValuedRegionList<Double>> segments =
                new HashMap<Integer, ValuedRegionList<Double>>();
        Map<Integer, ValuedRegionList<Integer>> calls = new HashMap<Integer, ValuedRegionList<Integer>>();

        for (int chrom : chroms) {
            ValuedRegionList<Double> chrProbes = probes.get(chrom);
            ValuedRegionList<Double> segs = segment(score(chrProbes, sortedValues, windowSize), chrProbes);
            segments.put(chrom, segs);
            calls.put(chrom, createCalls(segs));
        }

        return Pair.create(new ValuedGenome<Double>(segments),
                           new ValuedGenome<Integer>(calls));
    }

    /**
     * Calls copy the segment regions exactly, so segments and calls line up one to one.
     */
    private ValuedRegionList<Integer> createCalls(ValuedRegionList<Double> segs) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
        for (ValuedRegion<Double> v : segs) {
            result.add(ValuedRegions.create(v.getRegion(), 1));
        }
        return result.extract();
    }

    /**
     * scores[k] belongs to probes.get(k), since score() returns one value per probe.
     */
    private ValuedRegionList<Double> segment(double[] scores, ValuedRegionList<Double> probes) {
        ValuedRegionListBuilder<Double> segments = ValuedRegionLists.create();

        int i = 0;
        while (i < scores.length) {
            if (scores[i] <= callThreshold) {
                int end = i + 1;
                // Extends while the next probe also scores at or below the threshold and starts
                // within mergeWithinDistance of the previous end; with distance 1000, an end at
                // 5000 lets a start at 5800 join.
                while (end < scores.length
                       && scores[end] <= callThreshold
                       && (probes.get(end).start() - mergeWithinDistance) <= probes.get(end - 1).end()) {
                    end++;
                }

                double[] vals = new double[end - i];
                for (int j = 0; i + j < end; j++) {
                    vals[j] = probes.get(i + j).getValue();
                }
                double med = Array.finiteMedian(vals);

                // The segment spans from the first probe's start to the last probe's end and
                // carries the median of their values.
                ChromosomeRegion r = new ChromosomeRegion(probes.get(i).chromosome(),
                                                          probes.get(i).getRegion().start(),
                                                          probes.get(end - 1).end());
                segments.add(ValuedRegions.create(r, med));

                i = end;
            } else {
                i++;
            }
        }

        return segments.extract();
    }

    private static double[] score(ValuedRegionList<Double> probes,
                                  double[] bigDist,
                                  double windowSize) {
        // first and last only move forward, so probes must be in position order; the window is the
        // half-open index range from first to last.
        int first = 0;
        int last = 0;

        double[] result = new double[probes.size()];

        for (int i = 0; i < probes.size(); i++) {
            ChromosomeRegion r = probes.get(i).getRegion();

            // Drops probes that end more than windowSize before this probe starts.
            while (probes.get(first).end() < (r.start() - windowSize)) {
                first++;
            }

            // Takes in probes that start less than windowSize after this probe ends.
            while (last < probes.size() && probes.get(last).start() < (r.end() + windowSize)) {
                last++;
            }

            double[] vals = new double[last - first];
            for (int j = 0; j < vals.length; j++) {
                vals[j] = probes.get(j + first).getValue();
            }
            Arrays.sort(vals);

            result[i] = ksScore(vals, bigDist);
        }

        return result;
    }

    private static double ksScore(double[] vals, double[] bigDist) {
        double max = 0;

        double smallFrac = 1.0 / (vals.length + 1);
        double bigFrac = 1.0 / (bigDist.length + 1);

        for (int i = 0; i < vals.length; i++) {
            int ind = Arrays.binarySearch(bigDist, vals[i]);
            if (ind < 0) {
                ind = -ind + 1;
            }

            // Reference fraction at this value minus the window's own fraction, both offset by
            // half a step. Because max starts at 0, only positive gaps count, so the test responds
            // to windows whose values lie above the reference.
            double v = (ind + 0.5) * bigFrac - (i + 0.5) * smallFrac;
            max = Math.max(v, max);
        }

        return ksPValue(max, vals.length);
    }

    private static double ksPValue(double v, int sampleSize) {
        // Scales the statistic by the square root of the window size, as the asymptotic Kolmogorov
        // distribution expects.
        double val = Math.sqrt(sampleSize) * v;

        return largeKsPValue(val);
    }

    /**
     * The same tail probability written as the series that converges faster for small x; x must be
     * nonzero because the sum divides by x.
     */
    private static double smallKsPValue(double x) {
        final double SQRT_2PI = Math.sqrt(2 * Math.PI);

        double total = 0;

        for (int i = 1; i < 100; i++) {
            total += Math.exp(-(2 * i - 1) * (2 * i - 1) * Math.PI * Math.PI
                              / (8 * x * x));
        }

        return 1 - SQRT_2PI * total / x;
    }

    /**
     * Kolmogorov tail series, 2 times the sum of (-1)^(i-1) exp(-2 i^2 x^2) over 99 terms; x = 1
     * gives about 2 times (0.1353 - 0.0003), or 0.270, and larger x gives smaller values.
     */
    private static double largeKsPValue(double x) {
        double total = 0;

        double sign = -1;

        for (int i = 1; i < 100; i++) {
            sign *= -1;
            total += sign * Math.exp(-2 * i * i * x * x);
        }

        return 2 * total;
    }

    public boolean process(ReplicateCombinedProbesSP probeSP,
                           Sample sample,
                           PointToCallProcess previousCallProcess,
                           Progress progress) throws CancelledException {
        // Probe loading reports into the first tenth of the progress range.
        ValuedRegionList<Double> probes = probeSP.get(sample, new MapProgress(progress, 0, 0.1));

        Pair<ValuedGenome<Double>, ValuedGenome<Integer>> result =
                makeCalls(new ValuedGenome<Double>(probes));

        try {
            sample.saveDoubleGenomeValues(result.first, "segments");
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
        sample.save("calls", result.second.allRegions(), ValuedRegionIO.intColumnizer);
        sample.removeResult("callthresholds");

        return true;
    }
}
