/*
 * Holds SingleChannel objects keyed by integer index in a TreeMap, so inds, lrrs and bafs all
 * iterate in ascending index order. The single-channel constructor files its channel under index
 * 0.
 */
package legacy.bd.nexus.process;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import legacy.bd.cgh.model.ValuedRegionList;

public class ChannelGroup {

    private TreeMap<Integer, SingleChannel> channels;

    public ChannelGroup(SingleChannel ch) {
        channels = new TreeMap<Integer, SingleChannel>();
        channels.put(0, ch);
    }

    public ChannelGroup(Map<Integer, SingleChannel> chs) {
        // Copies the given entries into a new sorted map.
        channels = new TreeMap<Integer, SingleChannel>(chs);
    }

    public Set<Integer> inds() {
        return channels.keySet();
    }

    /**
     * Returns null for an index that has no channel.
     */
    public SingleChannel get(int ind) {
        return channels.get(ind);
    }

    /**
     * Builds a new map of each channel's lrr list under the same index.
     */
    public TreeMap<Integer, ValuedRegionList<Double>> lrrs() {
        TreeMap<Integer, ValuedRegionList<Double>> result = new TreeMap<Integer, ValuedRegionList<Double>>();
        for (int ind : inds()) {
            result.put(ind, get(ind).lrr);
        }
        return result;
    }

    public TreeMap<Integer, ValuedRegionList<Double>> bafs() {
        TreeMap<Integer, ValuedRegionList<Double>> result = new TreeMap<Integer, ValuedRegionList<Double>>();
        for (int ind : inds()) {
            result.put(ind, get(ind).baf);
        }
        return result;
    }
}
