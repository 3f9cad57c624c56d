/*
 * Defines the ASCAT variant of the Illumina type, taking that type's name and SGF threshold and
 * building a new IlluminaAscatProcess from the base class's parameters, correction and quality
 * control settings.
 */
package legacy.bd.nexus.settings.illumina;

import legacy.bd.nexus.ascat.IlluminaAscatProcess;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.AbstractAscatProcessingType;

/**
 * ASCAT processing of Illumina final report samples batch loaded with their matched normal.
 */
public class IlluminaAscatProcessingType extends AbstractAscatProcessingType {

    public static final String NAME = "Illumina ASCAT";

    public IlluminaAscatProcessingType() {
        super(NAME, IlluminaProcessingType.NAME, IlluminaProcessingType.SGF_THRESHOLD);
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        return new IlluminaAscatProcess(parameters(), correction(), qualityControl());
    }
}
