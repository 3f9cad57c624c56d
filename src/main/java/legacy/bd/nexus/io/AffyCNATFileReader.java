package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.DataCheckException;

/**
 * Reads the copy number states of an Affymetrix CNAT file as calls: the change from two copies
 * of each probe set, in file order.
 */
public class AffyCNATFileReader {
    public static final String CHROMOSOME = "Chromosome";
    public static final String POSITION = "Position";
    public static final String CN_STATE = "CNState";

    public ValuedRegionList<Integer> load(File f) throws IOException {
        AffyCNKeyValueStream stream = new AffyCNKeyValueStream(f);
        try {
            // All three columns are required. A file lacking any of them is rejected before any
            // row is read.
            if (!stream.keys().contains(CHROMOSOME) || !stream.keys().contains(POSITION) || !stream.keys().contains(CN_STATE)) {
                throw new IOException("Not an Affymetrix CNAT file with " + CHROMOSOME + ", " + POSITION + " and " + CN_STATE +
                    " columns:\n" + f.getPath());
            }
            ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
            for (Map<String, String> row : stream) {
                try {
                    double pos = Double.parseDouble(row.get(POSITION));
                    // Each probe set becomes a single-base region. The file gives the bare
                    // chromosome name, so 7 becomes "chr7".
                    ChromosomeRegion region = ChromosomeRegion.create("chr" + row.get(CHROMOSOME), pos, pos);
                    // The state may be written with decimals and is truncated. Two copies is no
                    // change: states 3, 2 and 1 are stored as 1, 0 and -1.
                    int state = (int) Double.parseDouble(row.get(CN_STATE));
                    result.add(ValuedRegions.create(region, state - 2));
                } catch (NumberFormatException nfe) {
                    // rows without a state or position are left out
                } catch (DataCheckException dce) {
                    // probe sets on chromosomes the organism does not have are left out
                }
            }
            return result.extract();
        } finally {
            // Closes the stream on every path, including the rejection above.
            stream.close();
        }
    }
}
