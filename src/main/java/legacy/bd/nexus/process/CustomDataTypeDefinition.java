package legacy.bd.nexus.process;

import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;

/**
 * 
 * This class holds the definition of one custom data type, as given by a section of the
 * customdatatypes.txt file.  Each section contains key=value pairs, and all keys are
 * optional.  The keys are 
 * <ul>
 *   <li>Data Type: The name of the data type</li>
 *   <li>Probe: The name of the column containing the probe ID for the probe</li>
 *   <li>Full Location: The name of a column containing the full chromosome specification e.g. "chr16:1,000,098".</li>
 *   <li>Chromosome: The column with chromosome name</li>
 *   <li>BP Start: The column with the start position of the probe.</li>
 *   <li>BP End: The column with the end position of the probe</li>
 *   <li>LogRatio: The column with the log2 ratio of the probe intensity to the reference intensity.</li>
 *   <li>Flag: The column indicating if the data value is flagged as bad.</li>
 *   <li>B Allele Freq: The column with the value of the B allelle frequency, which is a fraction
 *     that can be 1 for a BB homozygous genotype, 0 for an AA homozygous genotype, 0.5 for an AB hetero genotype, 
 *     or somethimes NaN for a missing genotype.</li>
 * </ul>
 * If "Multiple" is specified for Structure, the data holds multiple samples and the log ratio
 * column defaults to "LogRatio".
 */
public class CustomDataTypeDefinition {

    private final Map<String, String> settings;

    /**
     * Creates a CustomDataTypeDefintion.
     * @param settings a Map of settings, as parsed from the INI file.
     */
    public CustomDataTypeDefinition(Map<String, String> settings) {
        this.settings = settings;
        checkValidity();
    }

    /**
     * @return the name of the data type.
     */
    public String dataType() {
        return get("Data Type");
    }

    /**
     * @return the column name containing the probe ID.
     */
    public String probeCol() {
        return get("Probe");
    }

    /**
     * @return The name of a column containing a full location, e.g. "chr16:1,000,098"
     */
    public String fullLocation() {
        return get("Full Location");
    }

    /**
     * @return The column with the chromosome name.
     */
    public String chromosomeCol() {
        return get("Chromosome");
    }

    /**
     * @return The column with the start index of the probe.
     */
    public String bpStartCol() {
        return get("BP Start");
    }

    /**
     * @return The column with the end index of the probe.
     */
    public String bpEndCol() {
        return get("BP End");
    }

    /**
     * @return The column with the log ratio value.
     */
    public String cnValueCol() {
        String lrCol = get("LogRatio");
        // With "Structure=Multiple" and no LogRatio key, the column defaults to "LogRatio".
        if (lrCol == null && "Multiple".equals(settings.get("Structure")))
            lrCol = "LogRatio";
        return lrCol;
    }

    /**
     * @return a boolean indicating if the above functinos for Chromosome, BPStart, and BPEnd,
     * or the specification of a Full Location enable reading the probe locations.
     */
    public boolean canUseLocaton() {
        // Full Location alone, or all three of Chromosome, BP Start and BP End, is enough.
        // Probe-only definitions return false here even though they pass checkValidity.
        return fullLocation() != null || (chromosomeCol() != null && bpStartCol() != null && bpEndCol() != null);
    }

    /**
     * @return The column name with the flag value.
     */
    public String flagCol() {
        return get("Flag");
    }

    /**
     * @return the column name with the BAlle freq.
     */
    public String bafCol() {
        return get("B Allele Freq");
    }
    
    /**
     * @return the name of the header line from which the header count starts,
     *   or null if it is not set.
     */
    public String headStart() {
        return get("Header Starts");
    }

    /**
     * Empty values are treated as missing, so callers see either null or a non-empty string.
     */
    private String get(String key) {
        String result = settings.get(key);
        if (result == null || result.length() == 0)
            return null;
        else
            return result;
    }

    private boolean undefined(String key) {
        return settings.get(key) == null || settings.get(key).length() == 0;
    }

    private boolean defined(String key) {
        return !undefined(key);
    }
    
    private void checkValidity() {
        // Needs Probe, Full Location, or both BP Start and BP End. Chromosome is not checked here
        // despite the message.
        if (undefined("Full Location") && (undefined("BP Start") || undefined("BP End")) && undefined("Probe")) {
            throw new CompletionException("Custom data type has no valid probe location description\n" +
                                          "in customdatatypes.txt.  It needs Probe or Full Location\n" +
                                          "or all three of Chromosome, BP Start, and BP End");
        }
    }
    
    public boolean isMultiSample() {
        // A sample column also makes the data multi-sample, even without "Structure=Multiple".
        return "Multiple".equals(settings.get("Structure")) || defined("Sample Column");
    }

    /**
     * The column must be configured and also present in this file's headers.
     */
    public boolean useFullLocation(Set<String> headers) {
        return defined("Full Location") && headers.contains(fullLocation());
    }

    public boolean useChrStartEnd(Set<String> headers) {
        return defined("Chromosome") && headers.contains(chromosomeCol()) &&
               defined("BP Start")   && headers.contains(bpStartCol())    && 
               defined("BP End")     && headers.contains(bpEndCol());
   }

    public boolean useProbeId(Set<String> headers) {
        return defined("Probe") && headers.contains(probeCol());
    }
}
