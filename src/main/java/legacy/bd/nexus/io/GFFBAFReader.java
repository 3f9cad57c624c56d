/*
 * Reads a tab-separated GFF-style file into a list of chromosome regions with double values.
 * Column 0 is the chromosome, columns 3 and 4 are the start and end, and column 5 is the value.
 * Lines starting with "#" are skipped. A data line with fewer than six columns aborts the read
 * with a CompletionException that names the line. Any DataCheckException raised while a line is
 * handled drops only that line.
 */
package legacy.bd.nexus.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

public class GFFBAFReader {

    /**
     * Zero-based indexes into the tab-split fields of a line.
     */
    private static final int CHR_COL = 0;
    private static final int START_COL = 3;
    private static final int END_COL = 4;
    private static final int VAL_COL = 5;

    public static ValuedRegionList<Double> read (File file, Progress progress) throws IOException {
        ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        long totalSize = file.length();
        String line = null;
        double currentSize = 0;

        int lineNum = 0;
        while((line = reader.readLine()) != null){
            lineNum++;
            try {
                // Progress counts the bytes of the line text without line terminators, so the
                // fraction ends a little below 1.
                currentSize += line.getBytes().length;
                String vals[] = line.split("\t");
                if(vals.length != 0 && !vals[0].startsWith("#")){
                    if (vals.length<6) {
                        throw new CompletionException("\nPlease make sure that file \"" + file.getName()
                                + "\" is a valid GFF file.\nFound " + vals.length + " columns when expecting at least "
                                + 6 + " columns at line number " + lineNum + ".");
                    }

                    String chromosome = vals[CHR_COL];
                    // Start and end are read as doubles; a non-numeric field throws
                    // NumberFormatException, which the catch below does not handle.
                    double start      = Double.parseDouble(vals[START_COL]);
                    double end        = Double.parseDouble(vals[END_COL]);
                    double value      = Double.parseDouble(vals[VAL_COL]);

                    // The chromosome name becomes a numeric index before the region is built.
                    int chromInd = ChromosomeRegion.chrToIndexWithCheck(chromosome);
                    snps.add(ValuedRegions.create(chromInd, start, end, value));
                }

                // A line dropped by a DataCheckException skips this update, and the next kept line
                // catches up.
                progress.setProgress(currentSize / totalSize);

            } catch(DataCheckException e){
                //ignore
            }
        }
        reader.close();
        // The list is built only after the whole file has been read.
        return snps.extract();
    }
    
}
