/*
 * Converts ValuedRegion objects to string maps keyed by column name, and parses such maps back
 * into regions. VRColumnizer writes the Chromosome, Start and End columns and hands the value
 * columns to a wrapped Columnizer. VRDeColumnizer reads the same keys, hands value parsing to a
 * wrapped function and builds the region through ValuedRegions.create. Parsing returns null
 * instead of throwing for missing or malformed fields, and, once setOrganism has been called, for
 * positions outside the chromosome.
 */
package legacy.bd.cgh.io;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.io.Columnizer;
import legacy.bd.io.Columnizers;
import legacy.bd.nexus.data.Organism;
import legacy.bd.util.Fun;

/**
 * columnizers which turn a ValuedRegion into a map of columns, and back
 */
public class ValuedRegionIO {

    public static final String CHROMOSOME = "Chromosome";
    public static final String START = "Start";
    public static final String END = "End";
    public static final String VALUE = "Value";

    public static final Columnizer<ValuedRegion<Double>> doubleColumnizer = new VRColumnizer<Double>(Columnizers.doubleColumnizer(VALUE));
    
    public static final Columnizer<ValuedRegion<Integer>> intColumnizer = new VRColumnizer<Integer>(Columnizers.intColumnizer(VALUE));

    /**
     * These shared decolumnizers have no organism, so they resolve chromosome names through
     * ChromosomeRegion.chrToIndex and run no bounds check.
     */
    public static final Fun<Map<String,String>, ValuedRegion<Integer>> integerDeColumnizer = new VRDeColumnizer<Integer>(Columnizers.intDeColumnizer(VALUE));
    public static final Fun<Map<String,String>, ValuedRegion<Boolean>> booleanDeColumnizer = new VRDeColumnizer<Boolean>(Columnizers.booleanDeColumnizer(VALUE));
    
    /**
     * Bounds checking is attached only when boundryTest is true and Organism.current() is
     * non-null; otherwise the result behaves like the shared decolumnizers above.
     */
    public static Fun<Map<String,String>, ValuedRegion<Double>> doubleDeColumnizer(boolean boundryTest) {
        VRDeColumnizer<Double> result = new VRDeColumnizer<Double>(Columnizers.doubleDeColumnizer(VALUE));
        if(boundryTest && Organism.current() != null)
            result.setOrganism(Organism.current());
        return result;
    }
    
    public static class VRColumnizer<T> implements Columnizer<ValuedRegion<T>> {
        
        private final static String[] baseColumns = new String[] {
            CHROMOSOME, START, END 
        };

        private final String[] columns;
        private final Columnizer<T> converter;

        public VRColumnizer(Columnizer<T> conv) {
            converter = conv;
            String[] extraCols = conv.columns();
            // Column order is the three positional columns followed by the converter's columns,
            // and columns() hands out this same array instance.
            columns = new String[baseColumns.length + extraCols.length];
            System.arraycopy(baseColumns, 0, columns, 0, baseColumns.length);
            System.arraycopy(extraCols, 0, columns, baseColumns.length, extraCols.length);
        }


        public String[] columns() { 
            return columns; 
        }

        public Map<String,String> eval(ValuedRegion<T> val) {
            // Value columns go in first, so the positional entries below would overwrite any
            // Chromosome, Start or End key from the converter. Start and end are cut to whole
            // numbers, e.g. 1234.9 is written as 1234.
            Map<String,String> result = new HashMap<String,String>(2 * columns.length);
            result.putAll(converter.eval(val.getValue()));

            result.put(CHROMOSOME, ChromosomeRegion.chromName(val.chromosome()));
            result.put(START,Long.toString((long)val.start()));
            result.put(END,Long.toString((long)val.end()));
            return result;
        }
    
    }

    public static class VRDeColumnizer<T> implements Fun<Map<String,String>, ValuedRegion<T>> {
        
        private Fun<Map<String,String>, T> valDecolumnizer;

        /**
         * Filled only by setOrganism, with one maxEnd per chromosome index. While it is null, eval
         * runs no bounds check, which is also the case after the two-argument constructor.
         */
        private int[] chromSizes;
        private OrganismInfo organismInfo;

        public VRDeColumnizer(Fun<Map<String,String>, T> valDecol) {
            valDecolumnizer = valDecol;
        }
        
        public VRDeColumnizer(Fun<Map<String,String>, T> valDecol, OrganismInfo org) {
            valDecolumnizer = valDecol;
            organismInfo = org;
        }
        
        public void setOrganism(OrganismInfo org) {
            organismInfo = org;
            chromSizes = new int[org.chromosomes().length];
            for(int i = 0; i < chromSizes.length; i++)
                chromSizes[i] = org.getChromosome(i).maxEnd;
        }

        public ValuedRegion<T> eval(Map<String, String> values){
            try {
                String chrom = values.get(CHROMOSOME);
                int intChr;
                if(organismInfo != null)
                	intChr = organismInfo.getChromosomeIndex(chrom);
                else
                	intChr = ChromosomeRegion.chrToIndex(chrom);
                double start = Double.parseDouble(values.get(START));
                double end = Double.parseDouble(values.get(END));
                // Example: with a chromosome maxEnd of 5000, an end of 5000 passes, while an end
                // of 5001 or a negative start makes eval return null instead of throwing.
                if(chromSizes != null && (start < 0 || start > chromSizes[intChr] || end < 0 || end > chromSizes[intChr]))
                    return null;
                else {
                    T value = valDecolumnizer.eval(values);
                    return createValuedRegion(intChr, start, end, value);
                }
            }
            catch(NullPointerException ne) {
                return null;
            }
            catch(NumberFormatException nfe) {
                return null;
            }
            catch(IllegalArgumentException iae) {
                return null;
            }
        }

        private ValuedRegion<T> createValuedRegion(int chr, double start, double end, T value) {
            // With an organism, the generic factory also checks the end against the chromosome
            // size; without one, the deprecated overload uses the static organism.
            return (organismInfo != null) ? ValuedRegions.create(organismInfo, chr, start, end, value) : ValuedRegions.create(chr, start, end, value);
        }
    }
    

}
