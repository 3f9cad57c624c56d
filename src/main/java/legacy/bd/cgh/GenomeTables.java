/*
 * Builds and reshapes a column table of SNP probe measurements whose columns are addressed by the
 * name constants. chromosomeBoundaries scans the chromosome column for runs of equal values, and
 * byChromosome passes those offsets to subTables to split the table per chromosome. foldedBAF and
 * stripHomozygous both read the BAF column: the first mirrors each value about 0.5 into a new
 * column, and the second keeps only rows whose BAF lies strictly inside a symmetric band.
 * Splitting requires rows to be grouped by chromosome.
 */
package legacy.bd.cgh;

import java.util.HashSet;
import java.util.List;

import legacy.bd.util.IntList;
import legacy.bd.util.dtable.DCol;
import legacy.bd.util.dtable.DTable;
import legacy.bd.util.dtable.DoubleCol;
import legacy.bd.util.dtable.IntCol;

public class GenomeTables {
    public final static String ORIGINAL_BAF = "BAF";
    public final static String FOLDED_BAF = "Folded BAF";
    public final static String LRR = "LRR";
    public final static String SEG_LRR = "Segment LRR";
    public final static String SEG_BAF = "Segment BAF";
    public final static String CHROMOSOME = "Chromosome";
    public final static String START = "Start";
    public final static String END = "End";

    public static DTable createSnpProbesTable() {
        return new DTable(
                new IntCol(CHROMOSOME), new DoubleCol(START), new DoubleCol(END),
                new DoubleCol(LRR), new DoubleCol(ORIGINAL_BAF));            
    }
    
    /**
     * Returns run offsets that begin at 0 and end at the row count, so n chromosomes give n+1
     * entries; e.g. a chromosome column [1,1,2,2,2] gives [0,2,5]. An empty table returns before
     * row 0 is read.
     */
    public static IntList chromosomeBoundaries(DTable of) {
        if (of.rows() == 0)
            return new IntList(0);
        HashSet<Integer> visitedChroms = new HashSet<Integer>();
        IntList boundaries = new IntList();
        
        int size = of.rows();
        DCol chrom = of.col(CHROMOSOME);
        int current = chrom.intValue(0);
        visitedChroms.add(current);
        boundaries.add(0);
        for (int i = 1; i < size; i++) {
            int at = chrom.intValue(i);
            if (at != current) {
                // A chromosome that reappears after another one, as in [1,2,1], throws instead of
                // producing a second range for it.
                if (visitedChroms.contains(at))
                    throw new IllegalArgumentException("Non-contiguous chromosome rows");
                boundaries.add(i);
                current = at;
                visitedChroms.add(current);
            }
        }
        boundaries.add(size);
        return boundaries;
    }
    
    public static DCol foldedBAF(DTable original) {
        DoubleCol result = new DoubleCol(FOLDED_BAF);
        DCol bafer = original.col(ORIGINAL_BAF);
        for (int i = 0; i < bafer.rows(); i++) {
            double v = bafer.doubleValue(i);
            // b and 1-b map to the same value, e.g. 0.8 and 0.2 both give 0.2, while 0.3 stays
            // 0.3.
            result.add(0.5 - Math.abs(v - 0.5));
        }
        return result;
    }
    
    public static DTable stripHomozygous(DTable original, double homozygousThreshold) {
        double low, high;
        // Either side of 0.5 gives the same band: 0.9 and 0.1 both keep values in (0.1, 0.9). The
        // bounds are exclusive, and a threshold of 0.5 keeps nothing.
        if (homozygousThreshold > 0.5) {
            low = 1.0 - homozygousThreshold;
            high = homozygousThreshold;
        } else {
            low = homozygousThreshold;
            high = 1.0 - homozygousThreshold;
        }
        DCol baf = original.col(ORIGINAL_BAF);
        IntList inds = new IntList();
        for (int i = 0; i < baf.rows(); i++) {
            double v = baf.doubleValue(i);
            if (low < v && v < high) {
                inds.add(i);
            }
        }
        return original.subTable(inds.toIntArray());
    }
    
    /**
     * Non-contiguous chromosome rows throw here through chromosomeBoundaries.
     */
    public static List<DTable> byChromosome(DTable table) {
        return table.subTables(chromosomeBoundaries(table));
    }
}
