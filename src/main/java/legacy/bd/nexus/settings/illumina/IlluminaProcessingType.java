/*
 * Configures the Illumina processing type with a correction step, a recenter step, a significance
 * threshold of 5e-7 and default calling thresholds. It also adds a GC Score Threshold setting that
 * starts as N/A. getLoader hands the GC score value to IlluminaProbeLoader once and then clears it
 * back to N/A.
 */
package legacy.bd.nexus.settings.illumina;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.IlluminaProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.settings.AbstractPointToCallProcessingType;
import legacy.bd.nexus.settings.StepAdapters;
import legacy.bd.ui.table.ParamValues;

import org.w3c.dom.Element;

public class IlluminaProcessingType extends AbstractPointToCallProcessingType {

    public static final String NAME = "Illumina";
    public static final String GC_SCORE_THRESHOLD="GC Score Threshold";
    public static final double SGF_THRESHOLD=0.0000005;


    public IlluminaProcessingType() {
        super(NAME,
                new StepAdapter[]{
                        StepAdapters.correctionStepAdapter(NAME),
                        StepAdapters.recenter()
                }
                , SGF_THRESHOLD, true);
        typeParamValues.addParamValue(GC_SCORE_THRESHOLD, "N/A");
        setThresholdDefaults(.41D, .06, -0.09D, -1.1D);
    }

    @Override
    public String restore(Element el) {
        // load up data from core processing type first
        return super.restore(el);
    }


    @Override
    public ParamValues getParamTableModel(boolean forDnaTree) {
        // When the table is not for the DNA tree, the GC score is cleared first. Either way the
        // parent builds the table with true.
        if (!forDnaTree){
            // otherwise reset the value to "N/A"
            typeParamValues.setValue(GC_SCORE_THRESHOLD, "N/A");
        }
        return super.getParamTableModel(true);
    }

    @Override
    protected ProbeLoader getLoader(Organism org) {
        // The value is read before the reset, so the loader gets the user's setting. Any later
        // call sees N/A until the value is set again.
        Object scoreThresh = typeParamValues.getValue(GC_SCORE_THRESHOLD);
        typeParamValues.setValue(GC_SCORE_THRESHOLD, "N/A");
        return new IlluminaProbeLoader(scoreThresh);
    }

}
