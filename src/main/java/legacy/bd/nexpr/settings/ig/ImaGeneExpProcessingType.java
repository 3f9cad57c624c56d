/*
 * Configures two-channel ImaGene processing: the constructor registers signal and background
 * column parameters, and getProcess assembles a fresh ImaGeneExpProcess from the inherited
 * adapters' operations plus those column names. validateDescriptor checks that a data descriptor
 * carries both channels and both channel samples.
 */
package legacy.bd.nexpr.settings.ig;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.ImaGeneExpProcess;
import legacy.bd.nexpr.settings.TwoChannelProcessingType;

public class ImaGeneExpProcessingType extends TwoChannelProcessingType {

    /**
     * Key constants shared by the constructor and getProcess, so a stored column choice is read
     * back under the same key.
     */
    public static final String BG = "Background Column";

    public static final String SIG = "Signal Column";

    public ImaGeneExpProcessingType() {
        super("ImaGene", true, "1,2,3");
        addParamValue(SIG, "Signal Mean");
        addParamValue(BG, "Background Median");
    }

    @Override
    public ExpProcess getProcess() {
        ImaGeneExpProcess p = new ImaGeneExpProcess();
        p.setBackgroundCorrection(bgCorrAdapter().getOperation());
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter()
                .getOperation());
        p
          .setNormalization(normAdapter().getOperation());
        // The result of getParamValue is converted with toString, so a null stored value would
        // throw NullPointerException here.
        p.setSignalColumn(getParamValue(SIG).toString());
        p.setBackgroundColumn(getParamValue(BG).toString());
        // Each setter call fails with ClassCastException if an adapter returns an operation of a
        // different type.
        p
          .setCombineReplicates(combineReplicatesAdapter().getOperation());
        return p;
    }

    public int channelCount() {
        return 2;
    }

    public String getManufacturer() {
        return "Exiqon";
    }

    public void validateDescriptor(DataDescriptor dd) {
        validateField("Channel 1", dd);
        validateField("Channel 2", dd);
        validateField("Channel 1 Sample", dd);
        validateField("Channel 2 Sample", dd);
    }
}
