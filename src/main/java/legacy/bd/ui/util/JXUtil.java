/*
 * Builds right-aligned SwingX table renderers that format Double cells through a NumberFormat, set
 * either by fraction digit bounds or by a DecimalFormat pattern. It also creates a JXDialog for a
 * parent window of frame or dialog type.
 */
package legacy.bd.ui.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;

public class JXUtil {

    /**
     * A negative minFr or maxFr leaves that bound at the locale number format default; with 2 and
     * 2, 3.14159 shows as 3.14 in an English locale.
     */
    public static DefaultTableRenderer getDoubleRenderer(int minFr, int maxFr){
        StringValue strVal = new DoubleValue(minFr,maxFr);
        LabelProvider provider = new LabelProvider(strVal);
        provider.setHorizontalAlignment(SwingConstants.RIGHT);
        return new DefaultTableRenderer(provider);
    }

    public static DefaultTableRenderer getDoubleRenderer(String pattern){
        StringValue strVal = new DoubleValue(pattern);
        LabelProvider provider = new LabelProvider(strVal);
        provider.setHorizontalAlignment(SwingConstants.RIGHT);
        return new DefaultTableRenderer(provider);
    }

    private static class DoubleValue implements StringValue {
        NumberFormat fmt;
        private DoubleValue(int minFr, int maxFr){
            fmt = NumberFormat.getNumberInstance();
            if(minFr >= 0){
                fmt.setMinimumFractionDigits(minFr);
            }
            if(maxFr >= 0){
                fmt.setMaximumFractionDigits(maxFr);
            }
        }

        private DoubleValue(String pattern){
            fmt = new DecimalFormat(pattern);
        }

        /**
         * Special values bypass the format. Exactly 0 or 1 print via Double.toString, so 1 shows
         * as 1.0 whatever the pattern, and -0.0 also matches 0. Infinities print as ++ or --, and
         * any non-Double, including null, prints as ***.
         */
        public String getString(Object o) {
            if(o instanceof Double){
                Double dVal = (Double)o;
                if(dVal.isNaN()){
                    return "NaN";
                }else if(dVal == 1 || dVal == 0){
                    return dVal.toString();
                }else if(dVal.equals(Double.POSITIVE_INFINITY)){
                    return "++";
                }else if(dVal.equals(Double.NEGATIVE_INFINITY)){
                    return "--";
                }else{
                    return fmt.format(dVal);
                }
            }else{
                return "***";
            }
        }
    }
    

    /**
     * Only Frame and JDialog parents are accepted; a null parent, a JWindow or a plain Dialog
     * throws IllegalArgumentException.
     */
    public static JXDialog createDialog(Window parent, JComponent comp){
        if(parent instanceof Frame){
            return new JXDialog((Frame)parent, comp);
        }else if(parent instanceof JDialog){
            return new JXDialog((Dialog)parent, comp);
        }else{
            throw new IllegalArgumentException();
        }
    }

}
