/*
 * Defines a PennCNV type for Illumina final reports that has no step adapters and serves as both a
 * single-sample and a multiple-sample processing type.
 */
package legacy.bd.nexus.settings.illumina;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.MultipleSampleDNAProcess;
import legacy.bd.nexus.process.penncnv.PennCNVIlluminaProcess;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;
import legacy.bd.nexus.settings.MultipleSampleDNAProcessingType;

/**
 * Illumina final reports called by PennCNV, which runs on all the samples of a report together.
 */
public class PennCNVIlluminaProcessingType extends AbstractCGHProcessingType implements MultipleSampleDNAProcessingType {
    public static final String NAME = "PennCNV Illumina";

    public PennCNVIlluminaProcessingType() {
        super(NAME, new StepAdapter[0]);
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        return new PennCNVIlluminaProcess();
    }

    /**
     * Like getDefinedProcess, this ignores the organism and returns a fresh
     * PennCNVIlluminaProcess, so the two methods never hand out the same instance.
     */
    public MultipleSampleDNAProcess getMultiProcess(Organism organism) {
        return new PennCNVIlluminaProcess();
    }
}
