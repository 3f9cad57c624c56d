/*
 * Registers the Affymetrix CNAT copy-number processing type with no configurable steps; each
 * getDefinedProcess call ignores the organism and returns a new AffyCNATCGHProcess.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.AffyCNATCGHProcess;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;

public class AffyCNATCNProcessType extends AbstractCGHProcessingType {
    public AffyCNATCNProcessType() {
        super("Affymetrix CNAT Copy Number", new StepAdapter[]{});
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        return new AffyCNATCGHProcess();
    }

}
