/*
 * Reads the name and quantification value of every entry in a quantification CHP file into two
 * index-aligned arrays. The CHP file parser swaps them so names come first, and supplies an empty
 * detection array.
 */
package legacy.bd.nexcommon.io.affy;

import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPQuantificationData;

import java.io.IOException;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * The CHP file parser for Quantification arrays
 */
public class QuantificationChpDataParser
    implements FusionChpDataParser
{
    private FusionCHPQuantificationData quantChp;


//
//    -- CONSTRUCTOR -> PUBLIC
//

    /**
     * Constructor
     * @param quantChp The CHP file
     */
    public QuantificationChpDataParser(FusionCHPQuantificationData quantChp)
    {
	this.quantChp = quantChp;
    }


//
//    -- PUBLIC
//

    /**
     * Return both the expression and the probe set names.
     */
    public Pair<double[], String[]> execute()
    {
	// The arrays are sized from the entry count, so index i in each refers to the same entry.
	int probesetCount = quantChp.getEntryCount();
	String[] probesetNames = new String[probesetCount];
	double[] expression = new double[probesetCount];
	for (int i=0;i<probesetCount;i++)
	{
	    try
	    {
		// Each entry is fetched by index. Any I/O or range failure stops the parse instead of
		// leaving a gap.
		ProbeSetQuantificationData quantData = quantChp.getQuantificationEntry(i);
		probesetNames[i] = quantData.getName();
		expression[i] = quantData.getQuantification();
	    }
	    catch (IOException ex)
	    {
		throw new CompletionException(ex, "Error reading " + quantChp.getFileName());
	    }
	    catch (UnsignedOutOfLimitsException ex)
	    {
		throw new CompletionException(ex, "Error reading " + quantChp.getFileName());
	    }
	}
	// Values come first and names second, the reverse of how the caller stores them in its triple.
	return Pair.create(expression, probesetNames);
    }


}
