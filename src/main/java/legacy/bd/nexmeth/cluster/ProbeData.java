/*
 * Merges every sample's probe values into one float matrix with a row per distinct region and a
 * column per sample. Regions are gathered in first-seen order and get a NaN-filled row when new.
 * Rows are then sorted by region, and the values are reordered by the same index permutation so
 * each row stays with its region.
 */
package legacy.bd.nexmeth.cluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.FloatDataMatrix;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

public class ProbeData {
    public static DataMatrix<ChromosomeRegion, Sample> create(List<Sample> samplesList,
                                                              Progress progress) throws IOException {
        List<Sample> samples = new ArrayList<Sample>(samplesList);
        List<ChromosomeRegion> probes = new ArrayList<ChromosomeRegion>();
        // Maps a region to its row in probes and probeValues; both lists grow together, so an
        // index is valid in both.
        Map<ChromosomeRegion, Integer> inds = new HashMap<ChromosomeRegion, Integer>();
        List<float[]> probeValues = new ArrayList<float[]>(10000);

        for (int s = 0; s < samples.size(); s++) {
            ValuedRegionList<Double> vals = loadProbes(samples.get(s));

            for (ValuedRegion<Double> r : vals) {
                Integer ind = inds.get(r.getRegion());
                if (ind == null) {
                    ind = probes.size();
                    probes.add(r.getRegion());
                    inds.put(r.getRegion(), ind);
                    float[] pvs = new float[samples.size()];
                    // NaN marks samples lacking this region: with A holding r1,r2 and B holding
                    // r2,r3, the rows become r1 [a1, NaN], r2 [a2, b2], r3 [NaN, b3].
                    Arrays.fill(pvs, Float.NaN);
                    probeValues.add(pvs);
                }
                // A region repeated within one sample keeps its last value.
                probeValues.get(ind)[s] = r.getValue().floatValue();
            }

            // Progress is the fraction of samples loaded; an empty list skips the loop and yields
            // a matrix with no rows.
            progress.setProgress((s + 1) / (double) samples.size());
        }

        ChromosomeRegion[] entries = probes.toArray(new ChromosomeRegion[0]);
        int[] sortedInds = Algorithms.sort(entries);
        probes = Arrays.asList(Array.apply(entries, sortedInds));
        float[][] data = Array.apply(probeValues.toArray(new float[0][]), sortedInds);

        return new FloatDataMatrix<ChromosomeRegion, Sample>(probes, samples, data);
    }

    private static ValuedRegionList<Double> loadProbes(Sample s) throws IOException {
        // Prefers the combined probe result, otherwise takes the val field of each multi-channel
        // probe. A sample with neither aborts the whole matrix with an unchecked
        // CompletionException.
        if (s.resultExists("combinedprobes")) {
            return s.loadDoubleGenomeValues("combinedprobes").allRegions();
        } else if (s.resultExists("probes")) {
            ValuedGenome<ChannelVal> result = s.readMultiChannelGenomeValues("probes");
            ValuedRegionListBuilder builder = ValuedRegionLists.create(result.allRegions().size());
            for (ValuedRegion<ChannelVal> vr : result.allRegions()) {
                builder.add(ValuedRegions.create(vr.getRegion(), vr.getValue().val));
            }
            return builder.extract();
        } else {
            throw new CompletionException("Sample " + s.name()
                                          + " has no probe level data");
        }
    }
}
