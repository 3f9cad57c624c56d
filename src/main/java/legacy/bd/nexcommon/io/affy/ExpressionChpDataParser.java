/*
 * Pulls the signal and detection call of every probe set out of a legacy expression CHP file. It
 * returns them as two index-aligned arrays, which the CHP file parser pairs with the probe set
 * names from a PSI file.
 */
package legacy.bd.nexcommon.io.affy;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionExpressionProbeSetResults;

import java.io.IOException;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * The CHP file parser for Expression arrays
 */
public class ExpressionChpDataParser
    implements FusionChpDataParser
{
    private FusionCHPLegacyData legacychp;


//
//    -- CONSTRUCTOR -> PUBLIC
//

    /**
     * Constructor
     * @param legacychp The CHP file
     */
    public ExpressionChpDataParser(FusionCHPLegacyData legacychp)
    {
	this.legacychp = legacychp;
    }


//
//    -- PUBLIC
//

    /**
     * Return both the expression and the detection calls.
     */
    public Pair<double[], String[]> execute()
    {
	int n = legacychp.getHeader().getNumProbeSets();
	// A single results holder is reused for every probe set. Its values are copied into the arrays
	// before the next read overwrites them.
	FusionExpressionProbeSetResults psResults= new FusionExpressionProbeSetResults();
	double[] expression = new double[n];
	String[] flag = new String[n];
	// The probe set count comes from the file header. A count of zero gives two empty arrays.
	for (int i=0;i<n;i++)
	{
	    try
	    {
		legacychp.getExpressionResults(i, psResults);
	    }
	    catch (UnsignedOutOfLimitsException ex)
	    {
		// Both read failures abort the whole parse, and the wrapped exception names the failing
		// file.
		throw new CompletionException(ex, "Error reading " + legacychp.getFileName());
	    }
	    catch (IOException ioe)
	    {
		throw new CompletionException(ioe, "Error reading " + legacychp.getFileName());
	    }
	    expression[i] = psResults.getSignal();
	    flag[i] = psResults.getDetectionString();
	}
	// Signals come first and detection strings second, matching the order the caller expects from
	// this interface.
	return Pair.create(expression, flag);
    }
}
