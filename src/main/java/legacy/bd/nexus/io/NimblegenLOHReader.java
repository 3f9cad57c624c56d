/*
 * Reads a tab-separated table of chromosome regions into a region list in which every kept region
 * carries the value 1, marking it as present. The end position comes from the STOP column when the
 * header has one and from END otherwise. Rows whose positions fail to parse, or whose region is
 * rejected, are dropped. A row missing a needed column aborts the whole load with an IOException
 * that names the line.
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

public class NimblegenLOHReader {

    private static final String CHROMOSOME = "CHROMOSOME";
    private static final String START = "START";
    private static final String END = "END";
    private static final String STOP = "STOP";

    public static ValuedRegionList<Integer> load(File file) throws IOException {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
        TabbedKeyValueStream stream = null;
        try {
            stream = new TabbedKeyValueStream(file, true);

            Set<String> header = stream.keys();
            // The end column is chosen once from the header, so every row reads its end from the
            // same column.
            String chrEndStr = header.contains(STOP) ? STOP : END;

            for (Map<String, String> values : stream) {
                try {
                    String chrom = values.get(CHROMOSOME);
                    double start = Double.parseDouble(values.get(START));
                    double end = Double.parseDouble(values.get(chrEndStr));
                    ChromosomeRegion region = ChromosomeRegion.create(chrom, start, end);
                    result.add(ValuedRegions.create(region, 1));
                }
                catch (NumberFormatException e) {
                    // rows with unparsable positions are skipped
                }
                catch (NullPointerException npe) {
                    // Double.parseDouble throws NullPointerException for a null string, so a row
                    // lacking START or the end column lands here rather than being skipped.
                    throw new IOException("Bad input on line " + stream.getLineNumber() + " of file\n" + file.getPath());
                }
                catch (DataCheckException e) {
                    // the region was not valid
                }
            }
        }
        finally {
            // The stream stays null if its constructor threw, which is why close is guarded.
            if (stream != null) stream.close();
        }
        return result.extract();
    }
}
