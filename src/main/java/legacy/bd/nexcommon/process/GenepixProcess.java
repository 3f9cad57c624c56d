/*
 * Supplies row filters and a signal-correction helper for Genepix rows, each row being a map from
 * column name to text. The two-channel filter needs a non-empty ID and numeric foreground and
 * background means at both 635 and 532. The single-channel filter accepts a row when either
 * channel's pair is numeric. correctSignal parses both text columns to doubles and passes them to
 * the given correction.
 */
package legacy.bd.nexcommon.process;

import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.settings.GenepixConstants;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;

/**
 * Class representing features and capabilites shared
 * by the two types of Genepix experiment inputs.
 *
 */
public class GenepixProcess implements GenepixConstants
{
    
    public Fun<Map<String,String>,Boolean> validFilter()
    {
           return new Fun<Map<String,String>, Boolean>()
           {
               @Override
               public Boolean eval(Map<String,String> val)
               {
                   // Rows must contain an ID key; a missing key makes get return null and the
                   // equals call throws.
                   return !val.get("ID").equals("") && StringUtil.isNum(val.get("F635 Mean")) && StringUtil.isNum(val.get("B635 Mean")) &&
                   StringUtil.isNum(val.get("F532 Mean")) && StringUtil.isNum(val.get("B532 Mean"));
               }
           };   
    };
    
    public Fun<Map<String,String>,Boolean> validSingleChannelFilter()
    {
        return new Fun<Map<String,String>,Boolean>()
        {
            @Override
            public Boolean eval(Map<String,String> val)
            {
                // && binds tighter than ||, so within each channel both the foreground and
                // background values must be numeric.
                return !val.get("ID").equals("") && (StringUtil.isNum(val.get("F635 Mean")) && StringUtil.isNum(val.get("B635 Mean")) ||
                        StringUtil.isNum(val.get("F532 Mean")) && StringUtil.isNum(val.get("B532 Mean")));
            }
        };
    };
    
    
    public double[] correctSignal(BackgroundCorrection bgc, List<String> sig, List<String> bg)
    {
        double[] signal = Lists.stringToDoubleArray(sig);
        double[] background = Lists.stringToDoubleArray(bg);
        return bgc.execute(signal, background);   
    }
}
