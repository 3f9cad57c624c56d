/*
 * Reads the report named by the sample's processing parameters row by row as column-keyed maps and
 * checks its five columns first. Each row becomes a segment over its region carrying the log
 * ratio, plus a call over the same region when its event maps to a call other than unchanged. Rows
 * with unreadable numbers or a region that is refused are skipped with a warning naming the line.
 * Once the file is closed, segments are saved under "segments" and calls under "calls".
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

/**
 * Imports the regions of an ImaGene summary report, the copy number events ImaGene has already
 * found: each row gives a region, its mean log ratio and its event. The regions become the
 * sample's segments and the events its calls, so nothing is segmented or called here.
 */
public class ImaGeneSummaryReportProcess extends AbstractCGHProcess {
    public static final String CHROMOSOME = "Chromosome";
    public static final String START = "Start";
    public static final String END = "End";
    public static final String LOG_RATIO = "Log Ratio";
    public static final String EVENT = "Event";

    @Override
    public void run(Sample sample, Progress progress) {
        File file = getFile(sample.processingParameters());
        // Event names are matched ignoring case; older names are accepted too.
        Map<String, Integer> events = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        CallConstants.fillEventMap(events);
        events.put(CallConstants.OLD_HIGH_COPY_GAIN, CallConstants.HIGH_GAIN);
        events.put(CallConstants.OLD_CN_GAIN, CallConstants.GAIN);
        events.put(CallConstants.OLD_CN_LOSS, CallConstants.LOSS);
        events.put(CallConstants.OLD_HOMOZYGOUS_COPY_LOSS, CallConstants.BIG_LOSS);
        // Any value the fill step gave this name is replaced here, so a hemizygous loss is always
        // read as BIG_LOSS.
        events.put(CallConstants.HEMIZYGOUS_COPY_LOSS, CallConstants.BIG_LOSS);

        ValuedRegionListBuilder<Double> segments = ValuedRegionLists.create();
        ValuedRegionListBuilder<Integer> calls = ValuedRegionLists.create();
        TabbedKeyValueStream in = new TabbedKeyValueStream(file);
        try {
            // All five columns are checked before any row is read, so a report lacking one fails
            // the whole import at once, naming that column.
            for (String col : new String[] {CHROMOSOME, START, END, LOG_RATIO, EVENT}) {
                if (!in.keys().contains(col)) {
                    throw new CompletionException("File " + file.getPath() + "\nhas no " + col + " column.");
                }
            }
            for (Map<String, String> row : in) {
                String chrom = row.get(CHROMOSOME).trim();
                // "7" becomes "chr7", while "chr7" is kept as it is.
                if (!chrom.startsWith("chr")) {
                    chrom = "chr" + chrom;
                }
                try {
                    ChromosomeRegion region = ChromosomeRegion.create(chrom,
                        Double.parseDouble(row.get(START).trim()), Double.parseDouble(row.get(END).trim()));
                    // The log ratio is parsed before the add, so a bad value leaves out both the
                    // segment and the call for this row.
                    segments.add(ValuedRegions.create(region, Double.parseDouble(row.get(LOG_RATIO).trim())));
                    Integer call = events.get(row.get(EVENT).trim());
                    // An unknown event gives null and adds no call, and unchanged rows add none
                    // either, so calls hold only changes while every readable row still adds a
                    // segment.
                    if (call != null && call != CallConstants.UNCHANGED) {
                        calls.add(ValuedRegions.create(region, call.intValue()));
                    }
                } catch (NumberFormatException nfe) {
                    addWarning(sample.name() + ": skipped line " + in.getLineNumber() + " of " + file.getName());
                } catch (DataCheckException dce) {
                    addWarning(sample.name() + ": skipped line " + in.getLineNumber() + " of " + file.getName());
                }
                // Reading is counted as 90% of the work, and the rest is reached after saving.
                progress.setProgress(0.9 * in.getProgress());
            }
        } finally {
            in.close();
        }
        try {
            sample.saveDoubleGenomeValues(new ValuedGenome<Double>(segments.extract()), "segments");
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
        // Calls are saved after segments, so a failed segment save leaves no calls written.
        sample.save("calls", calls.extract(), ValuedRegionIO.intColumnizer);
        progress.setProgress(1.0);
    }
}
