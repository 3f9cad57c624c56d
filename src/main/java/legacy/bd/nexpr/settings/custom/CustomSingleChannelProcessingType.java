/*
 * Describes a single-channel custom data type built from one record of the custom data type file.
 * The constructor copies the record into a CustomProcessParams and registers step adapters and the
 * Perform Log 2 setting. Both depend on two facts: whether Structure is Multiple and whether a
 * LogRatio column is named. getProcess repeats those tests when it reads the adapters back by
 * name, so both places must change together.
 */
package legacy.bd.nexpr.settings.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.CustomSingleChannelProcess;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.settings.AbstractExpProcessingType;
import legacy.bd.nexpr.settings.ExpSingleChannelNormalizationStepAdapter;
import legacy.bd.nexpr.settings.ExpressionStepAdapters;

public class CustomSingleChannelProcessingType extends AbstractExpProcessingType {

    private CustomProcessParams params;
    
    public CustomSingleChannelProcessingType(Map<String, String> attrSet, String key) {
        super(attrSet.get(key));
        
        params = new CustomProcessParams(attrSet.get(key)); // data type wants "value" for key, not key
        
        // setParams
        params.setIsMultiple(isMultiple(attrSet.get(CustomDataTypes.STRUCTURE)));
        params.setExperimentSignal(attrSet.get(CustomDataTypes.RAWSIGNAL_EXP));
        params.setProbeColumn(attrSet.get(CustomDataTypes.PROBE));
        params.setFlagColumn(attrSet.get(CustomDataTypes.FLAG));
        params.setLogRatioColumn(attrSet.get(CustomDataTypes.LOGRATIO));
        params.setHeaderStarts(attrSet.get(CustomDataTypes.HEAD_START));
        
        // create and attach step adapters for processing steps
        List<StepAdapter> sa = new ArrayList<StepAdapter>(); 
        
        // Flagged-spot removal is registered only for non-multiple structures. getProcess looks
        // this adapter up under the same condition, so a multiple type never asks for it.
        if (!params.isMultiple()) {
            sa.add(ExpressionStepAdapters.removeFlaggedSpotsStepAdapter(""));
        }
        
        // The Perform Log 2 option exists only when the record names no log ratio column, and it
        // starts as true.
        if (params.getLogRatioColumn() == null || "".equals(params.getLogRatioColumn())) {
            addParamValue("Perform Log 2", true);
        }
        
        sa.add(new ExpSingleChannelNormalizationStepAdapter());
        sa.add(ExpressionStepAdapters.combineReplicatesStepAdapter());
        
        this.setStepAdapters(sa.toArray(new StepAdapter[]{}));
    }
    
    
    protected StepAdapter<RemoveFlaggedSpots> removeFlaggedSpotsAdapter() {
        return getStepAdapter("Remove Flagged Spots");
    }

    
    @Override
    public ExpProcess getProcess() {
        // A new process is created on each call and configured from the current step adapters.
        CustomSingleChannelProcess p = new CustomSingleChannelProcess();
        
        if (!params.isMultiple()) {
            // Example: a non-multiple record whose Flag is blank or only spaces gets no flag
            // filter, even though the adapter was registered.
            if (params.getFlagColumn() == null || "".equals(params.getFlagColumn().trim())) {
                // only try to perform flag-filtering if the data set has a flag column
                p.setRemoveFlaggedSpots(null);
            } else {
                p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
            }
        }

        if (params.getLogRatioColumn() == null || "".equals(params.getLogRatioColumn().trim())) {
            // only perform Log2 operation if the data set does not itself have a LogRatio column
            p.setPerformLog((Boolean)getParamValue("Perform Log 2"));
        } else {
            p.setPerformLog(false);
        }
        
        // The same params instance kept by this type is shared with the process.
        p.setCustomParams(params);
        
        // The cast relies on the Normalization adapter being the
        // ExpSingleChannelNormalizationStepAdapter added in the constructor.
        ExpSingleChannelNormalizationStepAdapter normStepAdapter = (ExpSingleChannelNormalizationStepAdapter)getStepAdapter("Normalization");
        p.setNormalization(normStepAdapter.getOperation());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());

        return p;
    }

    
    @Override
    public int channelCount() {
        return 1;
    }
    
    
    private boolean isMultiple(String s) {
        return "Multiple".equalsIgnoreCase(s);
    }
    
    
    public CustomProcessParams getCustomTypeParams() {
        return params;
    }
    
}
