package legacy.bd.nexcommon.operations;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.Lists;
import legacy.bd.util.Triple;

/**
 * Removes flagged spots, but keeps the spots where one channel is
 * flagged as empty ("2") and the other channel is not flagged
 */
public class IGRemoveFlaggedSpots
    extends RemoveFlaggedSpots
{
    private static final String IG_EMPTY_FLAG = "2";


    /**
     * Execute the removal of flagged spots.
     *
     * @param probes The array of probe names
     * @param expFlagValues The array of flags corresponding to the experimental channel
     * @param ctrlFlagValues The array of flags corresponding to the control channel
     * @param expValues The array of values corresponding to the experimental channel
     * @param ctrlValues The array of values corresponding to the control channel
     * @param replaceWithNan A boolean indicating whether bad data should be
     * removed or replaced with NaN
     *
     * @return The array containing data cleansed of flagged data
     */
    public Triple<String[],double[],double[]> execute(String[] probes, String[] expFlagValues,
	String[] ctrlFlagValues, double[] expValues, double[] ctrlValues,
	boolean replaceWithNan)
    {
	List<String> probeList = new ArrayList<String>();
	List<Double> expValueList = new ArrayList<Double>();
	List<Double> ctrlValueList = new ArrayList<Double>();

	int discarded = 0;
	for (int i=0;i<probes.length;i++)
	{
	    // When "2" is among the removal flags, a spot is still kept if one channel is "2" and the
	    // other channel carries no removal flag.
	    if (flags.contains("2")
		&& (expFlagValues[i].equals("2")
		    && !flags.contains(ctrlFlagValues[i])
		    || ctrlFlagValues[i].equals("2")
		    && !flags.contains(expFlagValues[i])))
	    {
		probeList.add(probes[i]);
		expValueList.add(expValues[i]);
		ctrlValueList.add(ctrlValues[i]);
	    }
	    else if (!flags.contains(expFlagValues[i])
		     && !flags.contains(ctrlFlagValues[i]))
	    {
		probeList.add(probes[i]);
		expValueList.add(expValues[i]);
		ctrlValueList.add(ctrlValues[i]);
	    }
	    else
	    {
		// For bad quality data points, NaNs are appended to the
		// resulting arrays if requested
		discarded++;
		if (replaceWithNan)
		{
		    probeList.add(probes[i]);
		    expValueList.add(Double.NaN);
		    ctrlValueList.add(Double.NaN);
		}
	    }
	}
	// The percentage is based on all input spots, including any replaced with NaN.
	defineDiscardedPercentage(discarded, expFlagValues.length);
	return Triple.create(probeList.toArray(new String[0]),
			     Lists.toDouble(expValueList),
			     Lists.toDouble(ctrlValueList)
			     );
    }
}
