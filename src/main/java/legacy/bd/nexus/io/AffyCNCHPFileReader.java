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
import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;

/**
 * Reads the probe set values of an Affymetrix copy number CHP file, from its "CopyNumber" data
 * set: the chosen value column, and the B allele frequencies when the file has them. Probe sets
 * are placed by the given probe mapping, or by the file's own chromosome and position.
 */
public class AffyCNCHPFileReader {
    static final String COPY_NUMBER_SET = "CopyNumber";
    static final String PROBE_SET_NAME = "ProbeSetName";
    static final String CHROMOSOME = "Chromosome";
    static final String POSITION = "Position";
    /**
     * Tried in this order; the first name the data set has is used.
     */
    static final String[] BAF_COLUMNS = {"BAF", "BAlleleFrequency", "B Allele Freq"};

    /**
     * Null means probe sets are placed by the file's own chromosome and position columns.
     */
    private final Map<String, ChromosomeRegion> mapping;

    public AffyCNCHPFileReader(Map<String, ChromosomeRegion> probeMapping) {
        mapping = probeMapping;
    }

    /**
     * Returns the values of the column and the allele frequencies, which are empty when the file
     * has none.
     */
    public Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> readFile(File f, String column, Progress progress) {
        try {
            GenericData data = new GenericData(f.getPath());
            // Files without a "CopyNumber" data set fall back to their first data set.
            GenericData.DataSet set = data.findDataSet(COPY_NUMBER_SET);
            if (set == null) {
                set = data.getDataSet(0);
            }
            // The value column is required, but the allele frequency column is optional.
            if (set == null || set.findColumn(column) < 0) {
                throw new CompletionException("File " + f.getPath() + "\nhas no " + column + " column.");
            }
            int valCol = set.findColumn(column);
            int bafCol = findColumn(set, BAF_COLUMNS);
            ValuedRegionListBuilder<Double> values = ValuedRegionLists.create();
            ValuedRegionListBuilder<Double> bafs = ValuedRegionLists.create();
            int rows = set.getRowCount();
            for (int row = 0; row < rows; row++) {
                ChromosomeRegion region = region(set, row, mapping);
                if (region != null) {
                    double val = set.getFloat(row, valCol);
                    // NaN values and NaN frequencies are skipped separately, so the two lists may
                    // hold different probe sets.
                    if (!Double.isNaN(val)) {
                        values.add(ValuedRegions.create(region, val));
                    }
                    if (bafCol >= 0) {
                        double baf = set.getFloat(row, bafCol);
                        if (!Double.isNaN(baf)) {
                            bafs.add(ValuedRegions.create(region, baf));
                        }
                    }
                }
                // Progress is reported every 10000 rows; at row 20000 of 80000 it is 0.25. With no
                // rows the loop never runs, so nothing is divided by zero.
                if (row % 10000 == 0) {
                    progress.setProgress((double) row / rows);
                }
            }
            progress.setProgress(1.0);
            return Pair.create(values.extract(), bafs.extract());
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        } catch (UnsignedOutOfLimitsException uole) {
            throw new CompletionException(uole, "Corrupted CHP file\n" + f.getPath());
        }
    }

    /**
     * The first of the columns the data set has, or -1.
     */
    static int findColumn(GenericData.DataSet set, String[] names) {
        for (String name : names) {
            int col = set.findColumn(name);
            if (col >= 0) {
                return col;
            }
        }
        return -1;
    }

    /**
     * The single-base region of the probe set of the row, or null when it cannot be placed.
     */
    static ChromosomeRegion region(GenericData.DataSet set, int row, Map<String, ChromosomeRegion> mapping)
            throws IOException, UnsignedOutOfLimitsException {
        if (mapping != null) {
            // With a mapping, the file's positions are ignored. A probe set missing from the
            // mapping gives null and its row is skipped.
            return mapping.get(String.valueOf(set.getValue(row, set.findColumn(PROBE_SET_NAME))));
        }
        // Start and end are the same position, giving a single-base region.
        double pos = ((Number) set.getValue(row, set.findColumn(POSITION))).doubleValue();
        return region(set.getValue(row, set.findColumn(CHROMOSOME)), pos, pos);
    }

    /**
     * Numeric chromosomes count 23 as X and 24 as Y; others, such as the mitochondrion, are not
     * placed.
     */
    static ChromosomeRegion region(Object chromosome, double start, double end) {
        String chrom;
        if (chromosome instanceof Number) {
            int c = ((Number) chromosome).intValue();
            // For example, 7 becomes "chr7" and 23 becomes "chrX", while 0 or 25 give null.
            if (c >= 1 && c <= 22) {
                chrom = "chr" + c;
            } else if (c == 23) {
                chrom = "chrX";
            } else if (c == 24) {
                chrom = "chrY";
            } else {
                return null;
            }
        } else {
            // Names get the "chr" prefix only when they lack it: "X" becomes "chrX", and "chr7" is
            // kept.
            chrom = String.valueOf(chromosome).trim();
            if (!chrom.startsWith("chr")) {
                chrom = "chr" + chrom;
            }
        }
        try {
            return ChromosomeRegion.create(chrom, start, end);
        } catch (DataCheckException dce) {
            return null;
        }
    }
}
