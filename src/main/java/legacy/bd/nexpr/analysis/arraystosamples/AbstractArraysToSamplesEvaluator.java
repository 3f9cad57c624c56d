/*
 * Holds the lookup tables shared by per-probe evaluators: each array's and each sample's position
 * in the given lists, and the channels that measure each sample across all arrays. Subclasses turn
 * one ArrayGroupEntry into an array of per-sample values.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpChannel;
import legacy.bd.nexpr.analysis.ArrayGroupEntry;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.Maps;

public abstract class AbstractArraysToSamplesEvaluator {

    protected List<ExpArray> arrays;
    protected Map<ExpArray, Integer> arrayLocs;
    protected List<Sample> samples;
    protected Map<Sample, Integer> sampleLocs;
    /**
     * Channel 2 is added only when the array has one, so a single-channel array adds just its
     * channel 1 under its sample.
     */
    protected Map<Sample, Set<ExpChannel>> sampleChannelLocs;
    
    public AbstractArraysToSamplesEvaluator(List<ExpArray> as, List<Sample> ss) {
        arrays = as;
        samples = ss;
        arrayLocs = Maps.indexMap(arrays);
        sampleLocs = Maps.indexMap(samples);
        
        sampleChannelLocs = new HashMap<Sample, Set<ExpChannel>>();
        
        for (ExpArray a : arrays) {
            Maps.createOrGetSet(sampleChannelLocs, a.channel1().sample()).add(a.channel1());
            if (a.hasChannel2()) {
                Maps.createOrGetSet(sampleChannelLocs, a.channel2().sample()).add(a.channel2());
            }
        }
    }

    /**
     * Returns one value per sample, indexed like samples.
     */
    public abstract double [] getSampleValues(ArrayGroupEntry entry);
}
