/*
 * Registers the Affymetrix CNCHP copy-number processing type with no configurable steps;
 * getDefinedProcess ignores the organism and returns a new AffyCNCHPCGHProcess on every call.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.AffyCNCHPCGHProcess;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;

/**
 *
 *         Processing Type for Affymetrix CNCHP Files.
 */
public class AffyCNCHPProcessType extends AbstractCGHProcessingType {

    public static final String NAME = "Affymetrix CNCHP Copy Number";

    public AffyCNCHPProcessType() {
        super(NAME, new StepAdapter[]{});
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        return new AffyCNCHPCGHProcess();
    }
}
