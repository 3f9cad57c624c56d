/*
 * Names one channel of an ExpArray through the array and a boolean flag, where true is channel 1
 * and false is channel 2. The sample, name and probe value all delegate to the array or the probe
 * entry using that flag. Equality uses the array and the flag, so channels of the same array are
 * told apart.
 */
package legacy.bd.nexpr;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexpr.analysis.ArrayProbeEntry;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.Pair;

/**
 * Expression channel
 */
public class ExpChannel {
    
    public static final boolean CH1_CHANNEL = true;
    public static final boolean CH2_CHANNEL = false;
    
    private ExpArray array;
    private boolean channel;
    
    /**
     * isExp is the channel flag; pass CH1_CHANNEL or CH2_CHANNEL.
     */
    ExpChannel(ExpArray array, boolean isExp) {
        this.array = array;
        this.channel = isExp;
    }
    
    public ExpArray array() {
        return array;
    }
    
    public Sample sample() {
        return array.getSample(channel);
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ExpChannel) {
            ExpChannel o = (ExpChannel) obj;
            // Relies on ExpArray equality, which ExpArray does not override, so two channels are
            // equal only if they share the same array instance and flag.
            return array.equals(o.array) && this.channel == o.channel;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Combines the array hash and the flag as 59*(59*5 + h) + (1 or 0), consistent with
        // equals.
        hash = 59 * hash + (this.array != null ? this.array.hashCode() : 0);
        hash = 59 * hash + (this.channel ? 1 : 0);
        return hash;
    }
    
    public double probeValue(ArrayProbeEntry entry) {
        // Passes the flag to the entry so it picks that channel's summary value.
        return entry.summaryValue(channel);
    }
    
    public String name() {
        // Same naming as ExpArray.channelName: the ".ch1" suffix appears only when a second
        // channel exists.
        if(channel) { //if experiment channel
            if(array.hasChannel2())
            return array.name()+".ch1";
            else return array.name();
        } else {
            return array.name()+".ch2";
        }
    }
    
    public double dyeWeight() {
        // Channel 1 weighs +1.0 and channel 2 weighs -1.0.
        return channel ? 1.0 : -1.0;
    }
    
    public List<Pair<Sample,Double>> sampleWeights() {
        // Always a single pair: this channel's sample with weight 1.0, which may be null if the
        // sample name is not set.
        List<Pair<Sample,Double>> result = new ArrayList<Pair<Sample,Double>>(1);
        result.add(Pair.create(sample(),1.0));
        return result;
    }
    
    public boolean isChannel2() {
        return !channel;
    }
    
    @Override
    public String toString() {
        return getClass().getName()+":"+name();
    }
    
}
