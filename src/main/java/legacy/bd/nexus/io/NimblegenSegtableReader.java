/*
 * Loads a segment table into a region list of doubles, with one region per row carrying that row's
 * measured value. The header decides which columns are used: STOP is preferred over END, and
 * LOG2_RATIO_MEAN over SEGMENTATION_MEAN. Chromosome labels pass through fixChrom before the
 * region is built. Unparsable or rejected rows are skipped, while a missing column ends the load
 * with an IOException.
 */
package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.DataCheckException;

public class NimblegenSegtableReader {
    private static final String CHROMOSOME = "CHROMOSOME";
    private static final String START = "START";
    private static final String END = "END";
    private static final String SEGMENTATION_MEAN = "SEGMENTATION_MEAN";
    private static final String STOP = "STOP";
    private static final String LOG2_RATIO_MEAN = "LOG2_RATIO_MEAN";

    private NimblegenSegtableReader() {
    }

    /**
     * Gives the label a lowercase "chr" prefix, then drops a '0' that sits just before the last
     * character. For example, "7" becomes "chr7". "CHR07" becomes "chr07" and then "chr7". "chr10"
     * keeps its '1' at index 3 and is unchanged. A null label throws NullPointerException at
     * startsWith.
     */
    private static String fixChrom(String chrom) {
        if (!chrom.startsWith("chr")) {
            if (chrom.toLowerCase().startsWith("chr")) {
                chrom = "chr" + chrom.substring(3);
            }
            else {
                chrom = "chr" + chrom;
            }
        }
        int secondToLast = chrom.length() - 2;
        // For "chr07", secondToLast is 3 and the character there is '0', so the result is "chr" +
        // "7".
        if ((secondToLast) > 0 && chrom.charAt(secondToLast) == '0') {
            return chrom.substring(0, secondToLast) + chrom.charAt(chrom.length() - 1);
        }
        else {
            return chrom;
        }
    }

    public static ValuedRegionList<Double> load(File file) throws IOException {
        TabbedKeyValueStream stream = null;
        try {
            stream = new TabbedKeyValueStream(file);
            ValuedRegionListBuilder<Double> result = ValuedRegionLists.create();
            Set<String> header = stream.keys();
            String chrEndStr = header.contains(STOP) ? STOP : END;
            // When both measurement columns are present, LOG2_RATIO_MEAN wins. When neither is
            // present, every row fails with a null value and the load aborts.
            String measurementStr = header.contains(LOG2_RATIO_MEAN) ? LOG2_RATIO_MEAN : SEGMENTATION_MEAN;
            for (Map<String, String> values : stream) {
                try {
                    // A missing CHROMOSOME value makes fixChrom throw NullPointerException, which
                    // the handler below turns into an IOException.
                    String chrom = fixChrom(values.get(CHROMOSOME));
                    double start = Double.parseDouble(values.get(START));
                    double end = Double.parseDouble(values.get(chrEndStr));
                    double value = Double.parseDouble(values.get(measurementStr));
                    ChromosomeRegion region = ChromosomeRegion.create(chrom, start, end);
                    result.add(ValuedRegions.create(region, value));
                }
                catch (NumberFormatException e) {
                }
                catch (NullPointerException npe) {
                    throw new IOException("Bad input on line " + stream.getLineNumber() + " of file\n" + file.getPath());
                }
                catch (DataCheckException e) {
                }
            }
            // Returning inside the try still runs the finally block, so the stream is closed on
            // both success and failure.
            return result.extract();
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
