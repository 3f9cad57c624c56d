/*
 * Configures the ImaGene single-file processing variant, which reports two channels: the
 * constructor registers signal and background column parameters, and getProcess combines the
 * inherited background, flagged-spot, normalization and replicate adapters with those columns into
 * a new ImaGeneExpSingleFileProcess.
 */
package legacy.bd.nexpr.settings.ig;

import legacy.bd.nexpr.operations.TwoChannelExpNormalization;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.ImaGeneExpSingleFileProcess;
import legacy.bd.nexpr.settings.TwoChannelProcessingType;

public class ImaGeneExpSingleFileProcessingType extends
        TwoChannelProcessingType {

    public ImaGeneExpSingleFileProcessingType() {
        super("ImaGene Single File", true, "1, 2, 3");
        addParamValue("Signal Column", "Signal Mean");
        addParamValue("Background Column", "Background Median");
    }

    @Override
    public ExpProcess getProcess() {
        ImaGeneExpSingleFileProcess p = new ImaGeneExpSingleFileProcess();
        p.setBackgroundCorrection(bgCorrAdapter().getOperation());
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter()
                .getOperation());
        // The normalization must be a TwoChannelExpNormalization, or this call throws ClassCastException.
        p.setNormalization(normAdapter().getOperation());
        // Column values are read when the process is built, so parameter changes made after
        // getProcess returns do not reach that process.
        p.setSignalColumn(getParamValue("Signal Column").toString());
        p.setBackgroundColumn(getParamValue("Background Column").toString());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());
        return p;
    }

    public int channelCount() {
        return 2;
    }

    public String getManufacturer() {
        return "Exiqon";
    }

}
