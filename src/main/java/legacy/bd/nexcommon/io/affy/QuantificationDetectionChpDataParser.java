/*
 * Reads each entry of a quantification detection CHP file and keeps only its name and
 * quantification value, in two index-aligned arrays. The CHP file parser puts the names first and
 * adds an empty detection array of the same length.
 */
package legacy.bd.nexcommon.io.affy;

import affymetrix.calvin.data.ProbeSetQuantificationDetectionData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPQuantificationDetectionData;

import java.io.IOException;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * The CHP file parser for Quantification Detection arrays
 */
public class QuantificationDetectionChpDataParser
    implements FusionChpDataParser
{
    private FusionCHPQuantificationDetectionData quantDetChp;


//
//    -- CONSTRUCTOR -> PUBLIC
//
    /**
     * Constructor
     * @param quantDetChp The CHP file
     */
    public QuantificationDetectionChpDataParser(FusionCHPQuantificationDetectionData quantDetChp)
    {
	this.quantDetChp = quantDetChp;
    }


//
//    -- PUBLIC
//

    /**
     * Return both the expression and the probe set names.
     */
    public Pair<double[], String[]> execute()
    {
	// The entry count fixes the length of both arrays. With zero entries, two empty arrays are
	// returned.
	int probesetCount = quantDetChp.getEntryCount();
	String[] probesetNames = new String[probesetCount];
	double[] expression = new double[probesetCount];
	for (int i=0;i<probesetCount;i++)
	{
	    try
	    {
		// Entries are read one at a time by index. Failures wrap the exception with the file name,
		// so no partial result is returned.
		ProbeSetQuantificationDetectionData quantData =
		    quantDetChp.getQuantificationDetectionEntry(i);
		probesetNames[i] = quantData.getName();
		expression[i] = quantData.getQuantification();
	    }
	    catch (IOException ex)
	    {
		throw new CompletionException(ex, "Error reading " + quantDetChp.getFileName());
	    }
	    catch (UnsignedOutOfLimitsException ex)
	    {
		throw new CompletionException(ex, "Error reading " + quantDetChp.getFileName());
	    }
	}
	// Values first, names second: the same order as the plain quantification parser, which lets
	// the caller treat both alike.
	return Pair.create(expression, probesetNames);
    }


}
