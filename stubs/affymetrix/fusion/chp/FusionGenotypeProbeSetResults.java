/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

/** The genotyping result of one probe set, filled by FusionCHPLegacyData.getGenotypingResults. */
public class FusionGenotypeProbeSetResults
{
	byte alleleCall;

	public byte getAlleleCall()
	{
		return alleleCall;
	}
}
