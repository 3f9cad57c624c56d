/*
 * Defines the ASCAT variant of the Affymetrix CEL type, reusing that type's name and SGF threshold
 * and building a new AffyAscatProcess from the settings the base class holds.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexus.ascat.AffyAscatProcess;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.AbstractAscatProcessingType;

/**
 *         ASCAT processing of Affymetrix CEL files with their matched normal CEL files.
 */
public class AffyCelAscatProcessType extends AbstractAscatProcessingType {
    public static final String NAME = "Affymetrix CEL ASCAT";

    public AffyCelAscatProcessType() {
        super(NAME, AffyCelProcessType.NAME, AffyCelProcessType.SGF_THRESHOLD);
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        // The organism is not used, and each call makes a new process.
        return new AffyAscatProcess(parameters(), correction(), qualityControl());
    }
}
