/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

import affymetrix.calvin.data.GenericData;

/** A CHP file read by FusionCHPDataReg; fromBase of each kind gives its typed view. */
public abstract class FusionCHPData
{
	private final String fileName;
	final GenericData data;

	FusionCHPData(String fileName, GenericData data)
	{
		this.fileName = fileName;
		this.data = data;
	}

	public String getFileName()
	{
		return fileName;
	}
}
