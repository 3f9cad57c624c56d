/*
 * Sets up a two-channel processing type called "BlueFuse". Its probes are read by a single-channel
 * loader wrapped for file-level loading, and the probe identifier column is chosen through a
 * restricted type parameter.
 */
package legacy.bd.nexus.settings.bluefuse;

import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.BlueFuseSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.settings.TwoChannelProcessingType;

public class BluefuseProcessingType extends TwoChannelProcessingType {
	
	public BluefuseProcessingType() {
		super("BlueFuse", false, "E");
	    typeParamValues.addRestrictedParam(PROBE_ID_COL, new String[]{"ID", "NAME"}, "ID");
	}
	
	public static final String PROBE_ID_COL = "Probe ID";
	
	@Override
	public boolean probeTypeUsed() {
	    return true;
	}
	
	@Override
    protected ProbeLoader getLoader(Organism organism){
	    // The parameter only allows "ID" or "NAME" and defaults to "ID". It is read again on every
	    // call, so a changed choice takes effect at the next load.
	    String probeIDCol = getParamValue(PROBE_ID_COL).toString();
        return multi(new BlueFuseSingleChannelLoader(probeIDCol, bgCorrection(), flagger(), normalization()), ProbeLoaderConstants.FILE);
    }
}
