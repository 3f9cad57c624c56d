/*
 * Defines the Affymetrix MIP processing type, where one tab-separated file holds many samples, one
 * per column whose name ends in _CopyNumber. browseSamples scans the column names and returns one
 * DataDescriptor per sample, and each descriptor points back at the same file. The constructor
 * adds call-rate and relative-standard-deviation filter parameters, Affymetrix threshold defaults
 * and the homozygous frequency default. getLoader passes the two filter values to
 * AffyMIPProbeLoader, and analysisAdapter sets the Affymetrix normalization selector.
 */
package legacy.bd.nexus.settings.affy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AffyMIPProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.nexus.settings.AbstractPointToCallProcessingType;
import legacy.bd.nexus.settings.PointToCallOperationType;
import legacy.bd.nexus.settings.StepAdapters;
import legacy.bd.util.StringUtil;

/**
 *         Processing type for Affymetrix MIP files. Each sample is found by a column
 *         named &lt;sample&gt;_CopyNumber.
 */
public class AffyMIPProcessType extends AbstractPointToCallProcessingType {
    public static final String NAME = "Affymetrix MIP";
    public static final String CALL_RATE = "Call rate greater than";
    public static final String REL_STDEV = "Relative standard deviation less than";

    public AffyMIPProcessType() {
        // Unlike the CEL type, replicates within the array are combined first, before correction
        // and recentering.
        super(NAME,
                new StepAdapter[]{
                        StepAdapters.combineReplicatesStepAdapter("Combine Replicates Within Array"),
                        StepAdapters.correctionStepAdapter(NAME),
                        StepAdapters.recenter()
                },
                5.0e-7, true);
        // The defaults of 90 and 0.3 are read back as doubles by getLoader each time it builds a
        // loader.
        typeParamValues.addParamValue(
                CALL_RATE, 90d);
        typeParamValues.addParamValue(
                REL_STDEV, 0.3);

        setThresholdDefaults(1.2, .3, -.3, -1.2);
        AffyDefaultValueUtil.setHomozygousFreqThresh(getStepAdapter("Analysis"));
    }

    public List<DataDescriptor> browseSamples(File f) {
        TabbedKeyValueStream tkvs = new TabbedKeyValueStream(f);
        Set<String> cols = tkvs.keys();
        System.out.println(StringUtil.separate(cols, ", "));
        List<DataDescriptor> result = new ArrayList<DataDescriptor>();
        ArrayList<String> sampleNames = new ArrayList<String>();
        for (String col : cols) {
            if (col.endsWith("_CopyNumber")) {
                // Cuts at the first occurrence of the suffix, so Tumor1_CopyNumber yields Tumor1.
                sampleNames.add(col.substring(0, col.indexOf("_CopyNumber")));
            }
        }
        // The stream is closed once the column names are collected, because only the names are
        // needed after this point.
        tkvs.close();
        Collections.sort(sampleNames); //show in alphabet order
        for (String name : sampleNames) {
            // Each descriptor carries only the file path under the key File, plus this type's
            // NAME. A file with no _CopyNumber columns yields an empty list.
            HashMap<String,String> procParams = new HashMap<String,String>();
            procParams.put("File",f.getPath());
            DataDescriptor dd = new DataDescriptor(name, new HashMap(), NAME, new HashMap(), procParams, new HashMap());
            result.add(dd);
        }
        return result;
    }

    protected ProbeLoader getLoader(Organism organism) {
        return new AffyMIPProbeLoader(
                typeParamValues.getDoubleValue(CALL_RATE),
                typeParamValues.getDoubleValue(REL_STDEV));
    }

    protected StepAdapter<PointToCallProcess> analysisAdapter() {
        StepAdapter<PointToCallProcess> step = super.analysisAdapter();
        ((PointToCallOperationType) step.getSelectedOperationType()).
                setExpectedNormalization(SimpleSegmentCaller.affyNormalizationSelector);
        return step;
    }
}
