/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.cdf;

/** One cell of a probe group, filled by FusionCDFProbeGroupInformation.getCell. */
public class FusionCDFProbeInformation
{
	int x;
	int y;
	char pbase;
	char tbase;

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public char getPBase()
	{
		return pbase;
	}

	public char getTBase()
	{
		return tbase;
	}
}
