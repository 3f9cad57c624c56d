/*
 * Defines the Nimblegen normalized SNP processing type. It adds a restricted Experiment Design
 * setting (Paired or Pooled Reference, default Paired) and passes the chosen design to its probe
 * loader.
 */
package legacy.bd.nexus.settings.nimbl;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.NimblegenNormalizedSNPSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;

public class NimblegenNormalizedSNPProcessType extends StandardPointToCallProcessingType {

    public static final String NAME = "Nimblegen SNP Normalized";
    public static final double SGF_THRESHOLD = 0.000001;
    public static final String EXP_DESIGN="Experiment Design";
    public static final String PAIRED_DESIGN="Paired";
    public static final String POOLED_DESIGN="Pooled Reference";

    public NimblegenNormalizedSNPProcessType() {
        super(NAME, new StepAdapter[]{}, SGF_THRESHOLD, true);
        typeParamValues.addRestrictedParam(EXP_DESIGN, new String[]{PAIRED_DESIGN, POOLED_DESIGN}, PAIRED_DESIGN);
        setThresholdDefaults(1.0D, .17D, -0.2D, -1.1D);
    }

    /**
     * Get the loader for this type.
     */
    @Override
    protected ProbeLoader getLoader(Organism org) {
        // The design is read when the loader is created, so a change made after getLoader does not
        // reach a loader that already exists.
        String expDesign = getParamValue(EXP_DESIGN).toString();
        return multi(new NimblegenNormalizedSNPSingleChannelLoader(expDesign), FILE);
    }

    public void setExpDesignValue(String val){
        // Any value other than the two allowed strings, including null, is ignored without error.
        // The literals equal PAIRED_DESIGN and POOLED_DESIGN.
        if ("Paired".equals(val) || "Pooled Reference".equals(val)) typeParamValues.setValue(EXP_DESIGN, val);
    }

}
