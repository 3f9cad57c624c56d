package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * Reads an Affymetrix cytogenetics CHP file: the probe set log ratios and allele frequencies of
 * its "CopyNumber" data set, and the copy number and LOH segments of its "CN" and "LOH" data sets.
 */
public class AffyCYCHPFileReader {
    static final String CN_SEGMENTS = "CN";
    static final String LOH_SEGMENTS = "LOH";
    /**
     * In each of these lists the names are tried in order, and the first one the data set has is
     * used.
     */
    static final String[] START_COLUMNS = {"StartPosition", "Start"};
    static final String[] END_COLUMNS = {"StopPosition", "EndPosition", "Stop", "End"};
    static final String[] STATE_COLUMNS = {"State", "CNState", "CopyNumber", "LOH"};

    private final Map<String, ChromosomeRegion> mapping;

    public AffyCYCHPFileReader(Map<String, ChromosomeRegion> probeMapping) {
        mapping = probeMapping;
    }

    /**
     * The values of the log ratio column, and the allele frequencies, null when the file has none.
     */
    public Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> readData(File f, String logRatioColumn, Progress progress) {
        Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> result =
            new AffyCNCHPFileReader(mapping).readFile(f, logRatioColumn, progress);
        // Unlike the CHP reader's empty list, a file without allele frequencies gives null here.
        return Pair.create(result.first, result.second.isEmpty() ? null : result.second);
    }

    /**
     * The copy number segments with their absolute copy numbers, and the LOH segments with their
     * states; a missing data set gives an empty list.
     */
    public Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> readSegmentData(File f, Progress progress) {
        try {
            GenericData data = new GenericData(f.getPath());
            // CN is read before LOH, and each is given a MapProgress over half of the overall
            // progress.
            ValuedRegionList<Integer> cn = readSegments(data.findDataSet(CN_SEGMENTS), new MapProgress(progress, 0, 0.5));
            ValuedRegionList<Integer> loh = readSegments(data.findDataSet(LOH_SEGMENTS), new MapProgress(progress, 0.5, 0.5));
            return Pair.create(cn, loh);
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        } catch (UnsignedOutOfLimitsException uole) {
            throw new CompletionException(uole, "Corrupted CHP file\n" + f.getPath());
        }
    }

    private ValuedRegionList<Integer> readSegments(GenericData.DataSet set, Progress progress)
            throws IOException, UnsignedOutOfLimitsException {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
        // A missing data set gives an empty list, and its progress still ends at 1.0.
        if (set != null) {
            int chrCol = set.findColumn(AffyCNCHPFileReader.CHROMOSOME);
            int startCol = AffyCNCHPFileReader.findColumn(set, START_COLUMNS);
            int endCol = AffyCNCHPFileReader.findColumn(set, END_COLUMNS);
            int stateCol = AffyCNCHPFileReader.findColumn(set, STATE_COLUMNS);
            // All four columns are needed. The IOException becomes a CompletionException in
            // readSegmentData.
            if (chrCol < 0 || startCol < 0 || endCol < 0 || stateCol < 0) {
                throw new IOException("Segment data set " + set.getName() + " lacks position or state columns");
            }
            int rows = set.getRowCount();
            for (int row = 0; row < rows; row++) {
                // The same chromosome rules apply as for probe sets. Segments that cannot be
                // placed are skipped but still count toward progress.
                ChromosomeRegion region = AffyCNCHPFileReader.region(set.getValue(row, chrCol),
                    ((Number) set.getValue(row, startCol)).doubleValue(), ((Number) set.getValue(row, endCol)).doubleValue());
                if (region != null) {
                    // Copy numbers may be stored as floats; they are whole numbers of copies.
                    int state = (int) Math.round(((Number) set.getValue(row, stateCol)).doubleValue());
                    result.add(ValuedRegions.create(region, state));
                }
                progress.setProgress((double) row / rows);
            }
        }
        progress.setProgress(1.0);
        return result.extract();
    }
}
