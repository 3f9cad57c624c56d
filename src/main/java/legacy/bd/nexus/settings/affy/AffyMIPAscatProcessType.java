/*
 * Defines the ASCAT variant of the Affymetrix MIP type, whose probe loader filters by a call rate
 * and a relative standard deviation kept in typeParamValues under the MIP type's keys.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexus.ascat.AffyMIPAscatProcess;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AffyMIPProbeLoader;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.AbstractAscatProcessingType;

/**
 *         ASCAT processing of Affymetrix MIP samples batch loaded with their matched normal,
 *         filtered by the same probe thresholds as the MIP type.
 */
public class AffyMIPAscatProcessType extends AbstractAscatProcessingType {
    public static final String NAME = "Affymetrix MIP ASCAT";

    public AffyMIPAscatProcessType() {
        super(NAME, AffyMIPProcessType.NAME, 5.0e-7);
        // These are defaults of 90 and 0.3, and the stored values may change later, so
        // getDefinedProcess reads them again on each call.
        typeParamValues.addParamValue(AffyMIPProcessType.CALL_RATE, 90d);
        typeParamValues.addParamValue(AffyMIPProcessType.REL_STDEV, 0.3);
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        AffyMIPProbeLoader loader = new AffyMIPProbeLoader(
                typeParamValues.getDoubleValue(AffyMIPProcessType.CALL_RATE),
                typeParamValues.getDoubleValue(AffyMIPProcessType.REL_STDEV));
        return new AffyMIPAscatProcess(loader, parameters(), correction(), qualityControl());
    }
}
