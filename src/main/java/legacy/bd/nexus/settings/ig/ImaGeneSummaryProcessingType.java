/*
 * Defines the "ImaGene Summary" processing type. It has no steps, and its defined process is a new
 * ImaGeneSummaryReportProcess whatever organism is passed.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.ImaGeneSummaryReportProcess;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;

public class ImaGeneSummaryProcessingType extends AbstractCGHProcessingType {
  public ImaGeneSummaryProcessingType() {
    super("ImaGene Summary", new StepAdapter[0]);
  }

  public DNAProcess getDefinedProcess(Organism organism) {
    return new ImaGeneSummaryReportProcess();
  }

}
