/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.data;

/** The kinds of data set of a multi-data CHP file. */
public class CHPMultiDataData
{
	/** Each kind is stored in the data set named as the constant without "MultiDataType". */
	public enum MultiDataType
	{
		GenotypeMultiDataType
	}
}
