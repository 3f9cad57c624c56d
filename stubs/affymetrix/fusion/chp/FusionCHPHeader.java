/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

/** The header of a legacy CHP file: assay type (0 expression, 1 genotyping, 2 resequencing, 3 universal) and probe set count. */
public class FusionCHPHeader
{
	private final int assayType;
	private final int numProbeSets;

	FusionCHPHeader(int assayType, int numProbeSets)
	{
		this.assayType = assayType;
		this.numProbeSets = numProbeSets;
	}

	public int getAssayType()
	{
		return assayType;
	}

	public int getNumProbeSets()
	{
		return numProbeSets;
	}
}
