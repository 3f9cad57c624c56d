/*
 * Describes a two-channel custom data type. The constructor records the record's column names in a
 * CustomProcessParams, and getProcess builds a new CustomTwoChannelProcess wired with those params
 * and with the inherited flag-removal, normalization and replicate-combining adapters.
 */
package legacy.bd.nexpr.settings.custom;

import java.util.Map;

import legacy.bd.nexpr.process.CustomTwoChannelProcess;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.settings.TwoChannelProcessingType;

public class CustomTwoChannelProcessingType extends TwoChannelProcessingType {

    private CustomProcessParams params;
    
    public CustomTwoChannelProcessingType(Map<String, String> attrSet, String key) {
        // The name comes from the record's Data Type value, and the other two arguments are the
        // same for every custom two-channel type.
        super(attrSet.get(key), false, "");
        
        params = new CustomProcessParams(attrSet.get(key)); // data type wants "value" for key, not key
        
        // setParams
        params.setExperimentSignal(attrSet.get(CustomDataTypes.RAWSIGNAL_EXP));
        params.setControlSignal(attrSet.get(CustomDataTypes.RAWSIGNAL_CONTROL));
        params.setProbeColumn(attrSet.get(CustomDataTypes.PROBE));
        params.setFlagColumn(attrSet.get(CustomDataTypes.FLAG));
        params.setHeaderStarts(attrSet.get(CustomDataTypes.HEAD_START));
    }
    
    
    @Override
    public ExpProcess getProcess() {
        CustomTwoChannelProcess p = new CustomTwoChannelProcess();
        
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
        p.setNormalization(normAdapter().getOperation());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());
        p.setCustomParams(params);

        return p;
    }

    
    @Override
    public int channelCount() {
        return 2;
    }

    
}
