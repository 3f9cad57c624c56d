package legacy.bd.nexcommon.operations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Lists;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

/**
 * Structure to represent a set of flags which should cause a particular
 * spot to be removed.  
 *
 */
public class RemoveFlaggedSpots
{
    protected List<String> flags;
    
    /**
     * Holds the last value set by defineDiscardedPercentage, as a percentage from 0 to 100 even
     * though the name says ratio. It is overwritten by every execute call.
     */
    private double unflaggedRatio = 0.0;

    /**
     * Set the flag values that should be removed.
     * @param values The flags to be removed.
     */
    public void setFlags(List<String> values)
    {
        flags = values;
    }

    /**
     * Get the flag values that should be removed.
     * @return An list of flag values that should be removed.
     */
    public List<String> getFlags()
    {
        return flags;    
    }
    
    /**
     * Get the percentage of data points that were
     * flagged in the last operation.
     * @return The percentage.
     */
    public double getUnflaggedRatio()
    {
        return unflaggedRatio;
    }
    
    /**
     * Stores disc/all as a percentage, e.g. 3 of 12 gives 25.0. When all is 0 the integer division
     * is avoided by the double cast, so the result is NaN (0/0) or Infinity, not an exception.
     */
    protected void defineDiscardedPercentage(int disc, int all)
    {
        unflaggedRatio = ((double) disc / all) * 100.0; 
    }

    
    /**
     * @see java.lang.Object#equals(Object).
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashing depend only on the flag list, not on unflaggedRatio. Both throw
        // NullPointerException if flags was never set.
        return obj instanceof RemoveFlaggedSpots && ((RemoveFlaggedSpots) obj).flags.equals(flags);
    }

    /**
     * See java.lang.Object#hashCode().
     */
    @Override
    public int hashCode()
    {
        return flags.hashCode();
    }
    
    /**
     * Run this flagger over the given experiment information to get a new
     * list of spots with only unflagged information.
     *
     * @param probes The probe names.
     * @param expFlagValues The experiment flag values.
     * @param ctrlFlagValues The control flag values.
     * @param expValues The experiment values.
     * @param ctrlValues The control values.
     * @param replaceWithNan Whether removal should set data as missing.
     * @return A new list of probes and values (with NaNs) if 'flagged.'
     */
    public Triple<String[],double[],double[]> execute(String[] probes,
            String[] expFlagValues, String[] ctrlFlagValues,
            double[] expValues, double[] ctrlValues, boolean replaceWithNan)
    {
        List<String> probeList = new ArrayList<String>();
        List<Double> expValueList = new ArrayList<Double>();
        List<Double> ctrlValueList = new ArrayList<Double>();
        int flagged = 0;
        
        // All parallel arrays must be at least probes.length long. Spots whose flag is in the list
        // are dropped unless replaceWithNan is set, in which case they stay in place with NaN
        // values.
        for(int i = 0; i<probes.length; i++)
        {
            // A spot is removed when either channel's flag matches.
            if(!flags.contains(expFlagValues[i]) && !flags.contains(ctrlFlagValues[i]))
            {
                probeList.add(probes[i]);
                // Both channel values are kept for unflagged spots.
                expValueList.add(expValues[i]);
                ctrlValueList.add(ctrlValues[i]);
            }
            else if(replaceWithNan)
            {
                // flagged counts every flagged spot, whether replaced with NaN here or dropped
                // below.
                flagged++;
                probeList.add(probes[i]);
                expValueList.add(Double.NaN);
                ctrlValueList.add(Double.NaN);
            }
            else
            {
                flagged++;
            }
        }
        
        defineDiscardedPercentage(flagged, expValues.length);
        
        return Triple.create(probeList.toArray(new String[0]), Lists.toDouble(expValueList),
                Lists.toDouble(ctrlValueList));
    }
    
    /**
     * Run this flagger over one-color experiment information to get a new
     * list of spots with only unflagged information.
     *
     * @param probes The probe names.
     * @param expFlagValues The experiment flag values.
     * @param expValues The experiment values.
     * @param replaceWithNan Whether removal should set data as missing.
     * @return A new list of probes and values (with NaNs) if 'flagged.'
     */
    public Pair<String[],double[]> execute(String[] probes,
            String[] expFlagValues, double[] expValues, boolean replaceWithNan)
    {
        List<String> probeList = new ArrayList<String>();
        List<Double> expValueList = new ArrayList<Double>();
        int flagged = 0;
        
        for(int i = 0; i<probes.length; i++)
        {
            // One-color variant: only the experiment flag is tested.
            if(!flags.contains(expFlagValues[i]))
            {
                probeList.add(probes[i]);
                expValueList.add(expValues[i]);
            }
            else if(replaceWithNan)
            {
                flagged++;
                probeList.add(probes[i]);
                expValueList.add(Double.NaN);
            }
            else
            {
                flagged++;
            }
        }
        
        defineDiscardedPercentage(flagged, expValues.length);
        
        return Pair.create(probeList.toArray(new String[0]), Lists.toDouble(expValueList));
    }

    
    /**
     * Run this flagger over the given experiment information to get a new
     * list of spots with only unflagged information.
     *
     * @param probes The probe names.
     * @param flagValues The flag values
     * @param expValues The experiment values.
     * @param ctrlValues The control values.
     * @return A new list of probes and values if 'flagged.'
     */
    public Triple<String[],double[],double[]> execute(String[] probes,
            String[] flagValues, double[] expValues, double[] ctrlValues)
    {
        // Delegates to the single-flag-array overload, which drops flagged spots rather than
        // keeping NaN placeholders.
        return execute(probes, flagValues, expValues, ctrlValues, false);
    }

    /**
     * Run this flagger over the given experiment information to get a new
     * list of spots with only unflagged information.
     *
     * @param probes The probe names.
     * @param flagValues The flag values
     * @param expValues The experiment values.
     * @param ctrlValues The control values.
     * @param replaceWithNan Whether to replace missing data with NaN.
     * @return A new list of probes and values if 'flagged.'
     */
    public Triple<String[],double[],double[]> execute(String[] probes,
            String[] flagValues, double[] expValues, double[] ctrlValues, boolean replaceWithNan)
    {
        List<String> probeList = new ArrayList<String>();
        List<Double> expValueList = new ArrayList<Double>();
        List<Double> ctrlValueList = new ArrayList<Double>();
        int flagged = 0; 
        
        for(int i = 0; i<probes.length; i++)
        {
            // A single flag array governs both channels, so experiment and control values are kept
            // or replaced together.
            if(!flags.contains(flagValues[i]))
            {
                probeList.add(probes[i]);
                expValueList.add(expValues[i]);
                ctrlValueList.add(ctrlValues[i]);
            }
            else if(replaceWithNan)
            {
                flagged++;
                probeList.add(probes[i]);
                expValueList.add(Double.NaN);
                ctrlValueList.add(Double.NaN);
            }
            else
            {
                flagged++;
            }
        }
        
        defineDiscardedPercentage(flagged, expValues.length);
        return Triple.create(probeList.toArray(new String[0]), Lists.toDouble(expValueList),
                Lists.toDouble(ctrlValueList));
    }

    /**
     * Each list in map must hold one boolean per point, index-aligned with points. A point is
     * dropped if any list marks it true. numberOfNA is added to both counts so points removed
     * earlier still count as discarded in the percentage.
     */
    public <T> ValuedRegionList<T> execute(ValuedRegionList<T> points, LinkedHashMap<String, List<Boolean>> map, int numberOfNA)
    {
        // With no flag lists the input is returned unchanged, and unflaggedRatio keeps its
        // previous value.
        if(map.isEmpty())
            return points;
        ValuedRegionListBuilder<T> result = ValuedRegionLists.create();
        int flagged = 0;
        for(int i = 0; i<points.size(); i++)
        {
            Iterator<String> iter = map.keySet().iterator();
            boolean isFlagged = false;
            List<Boolean> bList;
            while(iter.hasNext())
            {
                bList = map.get(iter.next());
                // The loop does not stop at the first true, so every list is read for every point
                // and each must be long enough.
                if(bList.get(i))
                    isFlagged = true;
            }
            if(!isFlagged)
            {
                result.add(points.get(i));
            }
            else
            {
                flagged++;
            }
        }
        defineDiscardedPercentage(flagged + numberOfNA, points.size() + numberOfNA);
        return result.extract();
    }

    /**
     * Unlike the region-list variant, this keeps every probe and sets flagged values to NaN, so
     * the output length always equals probes.size().
     */
    public Pair<String[],double[]> execute(List<String> probes, List<Double> values, LinkedHashMap<String, List<Boolean>> map)
    {
        // An empty map returns the values as they are and leaves unflaggedRatio untouched.
        if(map.isEmpty())
            return Pair.create(probes.toArray(new String[0]), Lists.toDouble(values));
        double[] result = new double[probes.size()];
        List<Boolean> bList;
        int flagged = 0;
        for(int i = 0; i<probes.size(); i++)
        {
            result[i] = values.get(i);
            Iterator<String> iter = map.keySet().iterator();
            while(iter.hasNext())
            {
                bList = map.get(iter.next());
                if(bList.get(i))
                {
                    result[i] = Double.NaN;  
                    flagged++;
                    // Stopping here counts each probe at most once even when several lists flag
                    // it.
                    break;
                }
            }
        } 
        defineDiscardedPercentage(flagged, values.size());
        return Pair.create(probes.toArray(new String[0]), result);
    }

    /**
     * Return whether the given flag value should be removed.
     * @param flagVal The flag value to test.
     * @return true if it should be removed, false otherwise.
     */
    public boolean shouldRemove(String flagVal)
    {
        return flags.contains(flagVal);
    }
    
}
