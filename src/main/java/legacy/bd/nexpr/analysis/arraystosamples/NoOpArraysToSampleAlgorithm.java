/*
 * Estimates each sample's value without a model, from the readings of every channel that measured
 * the sample across all arrays. Each reading has its array's mean for that channel added back, and
 * the readings are then combined with Array.finiteMean.
 */
package legacy.bd.nexpr.analysis.arraystosamples;

import java.util.List;
import java.util.Set;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpChannel;
import legacy.bd.nexpr.analysis.ArrayGroupEntry;
import legacy.bd.nexpr.analysis.ArrayProbeEntry;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.Array;

public class NoOpArraysToSampleAlgorithm extends AbstractArraysToSamplesAlgorithm {

    @Override
    protected AbstractArraysToSamplesEvaluator createEvaluator(final List<ExpArray> arrays,
        final List<Sample> samples, final double overallMean) {
        
        return new AbstractArraysToSamplesEvaluator(arrays, samples) {

            @Override
            public double[] getSampleValues(ArrayGroupEntry entry) {

                double [] sampleValues = new double[samples.size()];
                
                for (int i = 0; i < samples.size(); i++)
                {
                    
                    // Because the channels come from sampleChannelLocs, one sample's readings can
                    // span several arrays and either channel.
                    Set<ExpChannel> channels = sampleChannelLocs.get(samples.get(i));
                    
                    double [] sampleValuesAcrossArrays = new double [channels.size()];
                    
                    int j = 0;
                    for (ExpChannel channel : channels)
                    {                        
                        ExpArray array = channel.array();
                        
                        double [] means = array.means();

                        ArrayProbeEntry ape = entry.value(arrayLocs.get(array));

                        // A channel-2 reading takes means[1] and a channel-1 reading takes
                        // means[0], so each is shifted by its own channel's mean.
                        sampleValuesAcrossArrays[j++] = channel.isChannel2() ? 
                            ape.ch2Value() + means[1] : 
                            ape.ch1Value() + means[0];
                    }
                    
                    sampleValues[i] = Array.finiteMean(sampleValuesAcrossArrays);
                }
                
                return sampleValues;
            }
            
        };
    }
    
}
