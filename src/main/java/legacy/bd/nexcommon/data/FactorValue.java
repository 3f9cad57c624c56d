/*
 * Holds one factor name and its value as an unchangeable pair, factor first and value second, and
 * orders such pairs by factor name and then by value.
 */
package legacy.bd.nexcommon.data;

import legacy.bd.util.Pair;

/** Hardwired to be immutable!
 *  
 *
 */
@SuppressWarnings("serial")
public class FactorValue extends Pair<String,String> implements 
    Comparable<FactorValue>{
    
    public FactorValue() {
        super(null, null);
    }
    
    public FactorValue(String factor, String value) {
        super(factor, value);
    }
    
    public String getFactor() {
        return first;
    }
    
    public String getValue() {
        return second;
    }
    
    /**
     * Both fields must be non-null, since compareTo is called on them; e.g. (age,25) sorts before
     * (sex,male).
     */
    public int compareTo(FactorValue o) {
        int onFactor = (this.first).compareTo(o.first);
        if(onFactor == 0) {
            return this.second.compareTo(o.second);
        }else {
            return onFactor;
        }
    }
}
