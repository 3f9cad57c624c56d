/*
 * Defines the Affymetrix CYCHP segmented-data processing type, with one QC step and a choice
 * between the Log2Ratio and WeightedLog2Ratio columns. getDefinedProcess builds a new process on
 * each call and copies in the selected column and the operation of the QC step.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.process.AffyCYCHPCGHProcess;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;
import legacy.bd.nexus.settings.StepAdapters;

/**
 *         Processing Type for Affymetrix CYCHP segmented data files.
 */
public class AffyCYCHPProcessType extends AbstractCGHProcessingType {
    public static final String NAME = "Affymetrix CYCHP Segmented Data";
    public static final String RATIO_COLUMN = "Ratio Column";

    private static final String LOG2RATIO = "Log2Ratio";
    private static final String WEIGHTED_LOG2RATIO = "WeightedLog2Ratio";

    public AffyCYCHPProcessType() {
        super(NAME, new StepAdapter[]{StepAdapters.qcOperationStepAdapter()});
        typeParamValues.addRestrictedParam(RATIO_COLUMN, new String[]{
                LOG2RATIO,
                WEIGHTED_LOG2RATIO
        }, LOG2RATIO);
    }

    public DNAProcess getDefinedProcess(Organism organism) {
        AffyCYCHPCGHProcess proc = new AffyCYCHPCGHProcess();
        proc.setLogRatioColumn(getParamValue(RATIO_COLUMN).toString());

        // The string is the lookup key for the QC adapter registered in the constructor. The
        // operation is read on every call, so the process picks up the QC settings current at that
        // moment.
        StepAdapter<QCOperation> qcAdapter = getStepAdapter(
                "Robust Variance Sample QC Calculation");

        proc.setQCOperation(qcAdapter.getOperation());

        return proc;
    }

}
