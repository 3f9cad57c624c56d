/*
 * Configures two-channel GenePix input. The constructor limits the probe-ID column to a fixed
 * choice. getLoader builds a file-based GenePix CGH loader from that column and the inherited
 * background correction, flagging and normalization settings.
 */
package legacy.bd.nexus.settings.gp;

import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.GenepixCGHLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.settings.TwoChannelProcessingType;

public class GenepixProcessingType extends TwoChannelProcessingType
{
	public static final String PROBE_ID_COL = "Probe ID";

	public GenepixProcessingType()
	{
		super("GenePix", true, "-50,-75,-100");
		// Only "ID" or "Name" may be chosen, and "ID" is the starting value.
		typeParamValues.addRestrictedParam(PROBE_ID_COL, new String[]{"ID", "Name"}, "ID");
	}

	public boolean probeTypeUsed()
	{
		return true;
	}

	protected ProbeLoader getLoader(Organism organism)
	{
		// The column is read when the loader is built, so a later change to the setting still
		// takes effect.
		String probeIDCol = getParamValue(PROBE_ID_COL).toString();
		return multi(new GenepixCGHLoader(probeIDCol, bgCorrection(), flagger(), normalization()),
				ProbeLoaderConstants.FILE);
	}

}
