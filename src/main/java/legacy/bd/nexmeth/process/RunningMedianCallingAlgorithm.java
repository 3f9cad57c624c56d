/*
 * Builds each chromosome's segments as a piecewise-constant running median over a window of width
 * windowSize sliding along probe midpoints, then leaves calling to the inherited threshold merge.
 * The window moves from event to event: the next probe entering at the front, or the oldest probe
 * leaving at the back. Each piece is shifted back by half a window so it sits at the window's
 * centre.
 */
package legacy.bd.nexmeth.process;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.RunningQuantileFilter;

public class RunningMedianCallingAlgorithm extends AbstractMethSegmentThenCallAlgorithm {
    private double windowSize;
    private int minimumProbeCount;

    public RunningMedianCallingAlgorithm(double windowSize, int minimumProbeCount, double threshold) {
        this.windowSize = windowSize;
        this.minimumProbeCount = minimumProbeCount;
        this.threshold = threshold;
    }

    @Override
    protected ValuedGenome<Double> segment(Sample sample, ValuedGenome<Double> probes, Progress progress) {
        // One filter serves every chromosome and is cleared after each one.
        RunningQuantileFilter f = new RunningQuantileFilter(0.5);
        Map<Integer, ValuedRegionList<Double>> result = new HashMap<Integer, ValuedRegionList<Double>>();
        double offset = windowSize / 2;

        for (int chr : probes.availableChromosomes()) {
            ValuedRegionListBuilder<Double> curve = ValuedRegionLists.create();

            ValuedRegionList<Double> original = probes.get(chr);

            // firstIn is the newest probe in the window and lastIn the oldest; the checks below
            // require lastIn not to pass firstIn between moves.
            int firstIn = 0;
            int lastIn = 0;

            // Each chromosome needs at least one probe, since the first is read unconditionally.
            double frontEdge = original.get(0).getRegion().midpoint();
            f.add(original.get(0).getValue());

            while (lastIn < original.size()) {
                if (lastIn > firstIn) throw new IllegalStateException();

                double frontChangeEdge = firstIn + 1 == original.size() ? Double.POSITIVE_INFINITY :
                        original.get(firstIn + 1).getRegion().midpoint();
                double backChangeEdge = original.get(lastIn).getRegion().midpoint();

                double newFrontEdge = Math.min(frontChangeEdge, backChangeEdge + windowSize);
                double newBackEdge = newFrontEdge - windowSize;

                // Pieces are emitted only when the window holds at least minimumProbeCount values.
                // With window 1000, minimumProbeCount 1 and midpoints 0 and 400, the first piece
                // runs from -500 to -100 and holds just the first value.
                if (f.size() >= minimumProbeCount) {
                    double start = frontEdge - offset;
                    double end = newFrontEdge - offset;
                    curve.add(ValuedRegions.create(chr, start, end, f.value()));
                }

                frontEdge = newFrontEdge;

                if (lastIn > firstIn) throw new IllegalStateException();

                while (lastIn < original.size()
                       && original.get(lastIn).getRegion().midpoint() <= newBackEdge) {
                    lastIn++;
                    f.remove();
                }

                while (firstIn + 1 < original.size()
                       && (original.get(firstIn + 1).getRegion().midpoint() <= newFrontEdge
                           || lastIn > firstIn)) {
                    firstIn++;
                    f.add(original.get(firstIn).getValue());
                    frontEdge = Math.max(frontEdge, original.get(firstIn).getRegion().midpoint());
                }
            }

            f.clear();

            result.put(chr, curve.extract());
        }

        return new ValuedGenome<Double>(result);
    }
}
