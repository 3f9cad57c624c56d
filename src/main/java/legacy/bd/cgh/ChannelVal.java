/*
 * Pairs a measured value with an integer channel number. It also builds the converters that
 * ValuedRegionIO uses to read and write the pair as the "Value" and "Array" columns.
 */
package legacy.bd.cgh;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.io.Columnizer;
import legacy.bd.util.Fun;

public class ChannelVal {
  public final double val;
  public final int channel;
  
  public ChannelVal(double v, int ch) {
    this.val = v;
    this.channel = ch;
  }
  
  public boolean equals(Object obj) {
    if(obj instanceof ChannelVal) {
      ChannelVal c = (ChannelVal) obj;
      // Uses an exact == comparison, so two NaN values never compare equal.
      return this.val == c.val && this.channel == c.channel;
    } else {
      return false;
    }
  }
  
  public int hashCode() {
    // The cast keeps only the low 32 bits of the value's bit pattern before the XOR with channel.
    return this.channel  ^ (int) Double.doubleToLongBits(val);
  }
  
  public static ValuedRegionIO.VRDeColumnizer<ChannelVal> decolumnizer() {
    Fun<Map<String, String>, ChannelVal> valFun 
                              = new Fun<Map<String, String>, ChannelVal>() {
      public ChannelVal eval(Map<String, String> val) {
        String  vstr = val.get("Value");
        String  astr = val.get("Array");
        double v = Double.parseDouble(vstr);
        // A missing Array column means channel 0; a missing Value column makes parseDouble throw.
        int a = (astr == null) ? 0 : Integer.parseInt(astr);
        return new ChannelVal(v, a);
      }
    };
    return new ValuedRegionIO.VRDeColumnizer<ChannelVal>(valFun);
  }
  public static ValuedRegionIO.VRColumnizer<ChannelVal> columnizer() {
    Columnizer<ChannelVal> valColumnizer =
      new Columnizer<ChannelVal>() {
      public String[] columns() {
        return new String[] { "Value", "Array" }; 
      }
      public HashMap<String, String> eval(ChannelVal val) {
        HashMap<String, String> result = new HashMap<String, String>();
        // Writes the same two column names that the decolumnizer reads, so the output can be read
        // back.
        result.put("Value", Double.toString(val.val));
        result.put("Array", Integer.toString(val.channel));
        return result;
      }
    };
    return new ValuedRegionIO.VRColumnizer<ChannelVal>(valColumnizer);
  }
  
  public String toString() {
    return "(" + channel + ", " + val + ")";
  }
}
