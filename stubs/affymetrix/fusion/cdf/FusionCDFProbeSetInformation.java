/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.cdf;

import java.util.List;

/** A probe set (unit) of a CDF file: its groups (blocks) in file order. */
public class FusionCDFProbeSetInformation
{
	/** The unit's groups, set by FusionCDFData.getProbeSetInformation. */
	List<FusionCDFProbeGroupInformation.Group> groups;

	public int getNumGroups()
	{
		return groups.size();
	}

	public void getGroup(int index, FusionCDFProbeGroupInformation group)
	{
		group.group = groups.get(index);
	}
}
