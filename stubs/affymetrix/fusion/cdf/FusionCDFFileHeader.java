/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.cdf;

/** The [Chip] section of a CDF file: columns and number of probe sets (units). */
public class FusionCDFFileHeader
{
	int cols;
	int numProbeSets;

	public int getCols()
	{
		return cols;
	}

	public int getNumProbeSets()
	{
		return numProbeSets;
	}
}
