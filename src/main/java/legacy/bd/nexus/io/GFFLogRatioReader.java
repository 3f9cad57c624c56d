/*
 * Reads a tab-separated GFF-style file into single-point regions with double values. Column 0
 * gives the chromosome, column 3 the position and column 5 the value; column 4 is not read.
 * Comment lines starting with "#" are skipped. A data line with fewer than six columns stops the
 * read with a CompletionException that names the line. Any DataCheckException raised while a line
 * is handled drops only that line.
 */
package legacy.bd.nexus.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

public class GFFLogRatioReader {

    private static final int CHR_COL = 0;
    /**
     * Zero-based field indexes.
     */
    private static final int POS_COL = 3;
    private static final int VAL_COL = 5;

    public static ValuedRegionList<Double> read (File file, Progress progress) throws IOException {
        DefaultValuedRegionListBuilder<Double> points = new DefaultValuedRegionListBuilder<Double>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        long totalSize = file.length();
        String line = null;
        double currentSize = 0;

        int lineNum = 0;
        while((line = reader.readLine()) != null){
            lineNum++;
            try {
                // Progress counts the bytes of the line text without line terminators, so the
                // fraction ends slightly below 1.
                currentSize += line.getBytes().length;
                String vals[] = line.split("\t");
                if(vals.length != 0 && !vals[0].startsWith("#")){
                    if (vals.length<6) {
                        throw new CompletionException("\nPlease make sure that file \"" + file.getName()
                                + "\" is a valid GFF file.\nFound " + vals.length + " columns when expecting at least "
                                + 6 + " columns at line number " + lineNum + ".");
                    }

                    String chromosome = vals[CHR_COL];
                    double position = Double.parseDouble(vals[POS_COL]);
                    double value    = Double.parseDouble(vals[VAL_COL]);

                    int chromInd = ChromosomeRegion.chrToIndexWithCheck(chromosome);
                    // Start and end are both the position, making a zero-length region, e.g.
                    // position 1500 gives the range 1500 to 1500.
                    points.add(ValuedRegions.create(chromInd, position, position, value));
                }

                progress.setProgress(currentSize / totalSize);

            } catch(DataCheckException e){
                //ignore
            }
        }
        reader.close();
        return points.extract();
    }
    
}
