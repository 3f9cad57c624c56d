/*
 * Builds the list of user-defined data types from a tab-separated key/value file, with one
 * processing type per record. A record becomes two-channel when both its experiment and control
 * signal columns resolve to non-empty values. Otherwise it becomes single-channel only under
 * narrower rules, and records fitting neither case are silently skipped. Each type is named by the
 * record's Data Type value.
 */
package legacy.bd.nexpr.settings.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexpr.settings.ExpProcessingType;
import legacy.bd.util.Maps;

public class CustomDataTypes {

    
    /**
     * A relative name, so it is resolved against the process working directory.
     */
    public static final String CUSTOM_DATA_TYPE_FILE = "ne_customdatatypes.txt";
    public static final String DATA_TYPE = "Data Type";
    public static final String PROBE = "Probe";
    public static final String LOGRATIO = "LogRatio";
    
    private static final String CHAN_1 = "Channel 1";
    private static final String CHAN_2 = "Channel 2";
    
    public static final String RAWSIGNAL_EXP = "Experiment RawSignal";
    public static final String RAWSIGNAL_CONTROL = "Control RawSignal";
    public static final String FLAG = "Flag";
    public static final String STRUCTURE = "Structure";
    public static final String HEAD_START = "Header Starts";
    
    
    /**
     * Returns an empty list, never null, when the file is absent, and builds a new list on each
     * call.
     */
    public static List<ExpProcessingType> getCustomDataTypes() {
        File f = new File(CUSTOM_DATA_TYPE_FILE);
        if (!f.exists()) {
            return new ArrayList<ExpProcessingType>(0);
        }
        
        List<ExpProcessingType> l = new ArrayList<ExpProcessingType>();
        TabbedKeyValueStream in = new TabbedKeyValueStream(f);
        for (Map<String, String> entry : in) {
            // make certain its either multiple or has both exp/ctl signal
            String exp = Maps.getCompatible(entry, RAWSIGNAL_EXP, CHAN_1);
            String ctl = Maps.getCompatible(entry, RAWSIGNAL_CONTROL, CHAN_2);
            String logRatioCol = entry.get(LOGRATIO);
            boolean multiple = "Multiple".equalsIgnoreCase(entry.get(STRUCTURE));
            
            // The outer test compares untrimmed values while the inner one trims. Example: a
            // non-multiple record with empty signals but a LogRatio column meets the third
            // condition and is single-channel. A multiple record with an Experiment column but no
            // Control column meets none of the three and is dropped.
            if ((exp == null || "".equals(exp)) 
                || (ctl == null || "".equals(ctl))) {
                // 2 channel data types always have both good exp and ctl col's
                        
                if ((multiple && (exp == null || "".equals(exp.trim()))) 
                    || (!multiple && exp != null && !"".equals(exp.trim()))
                    || (!multiple && logRatioCol != null && !"".equals(logRatioCol.trim()))) {
                    // the 3 conditions under which you determine that this is a single-chan file            
                    l.add(new CustomSingleChannelProcessingType(entry, DATA_TYPE));
                }
                
            } else {
                // Copies the record so the resolved signal names sit under the RawSignal keys that
                // the two-channel constructor reads, without altering the stream's map.
                Map<String, String> twoChan = new HashMap<String, String>(entry);
                twoChan.put(RAWSIGNAL_EXP, exp);
                twoChan.put(RAWSIGNAL_CONTROL, ctl);
                l.add(new CustomTwoChannelProcessingType(twoChan, DATA_TYPE));    
            }
        }
        
        return l;
    }
    
    
}
