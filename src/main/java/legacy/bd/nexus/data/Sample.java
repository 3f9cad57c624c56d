/*
 * Manages one sample stored as a directory, named after the sample, under a parent directory; the
 * directory holds a descriptor file, analysis settings and result files. Both constructors set up
 * the directory and the descriptor-derived state, then call bringUpToDate. That method turns
 * legacy .txt or .fvr entries into indexed .ivg files and refreshes segment summaries. A result is
 * addressed by a base name that getBinaryFile, getResultsFile and legacyBinaryFile map to paths;
 * binary entries go through GenomeIO and text entries through ColumnTextIO. Gender and
 * diploid-region factors are cached in fields so later edits can be detected; a detected edit
 * resets the analysis and sets a flag in extraInfo until the matching update method runs.
 */
package legacy.bd.nexus.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AppInfo;
import legacy.bd.io.Columnizer;
import legacy.bd.nexcommon.AbstractSample;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.nexus.io.binary.FloatValuedGenomeIO;
import legacy.bd.nexus.io.indexed.GenomeIO;
import legacy.bd.nexus.io.indexed.GenomeIndex;
import legacy.bd.nexus.io.indexed.ProbeSummarizer;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.Literals;
import legacy.bd.util.Triple;

/**
 * Factors, processing settings and extra info live in memory, while descriptor.set in baseDir is
 * their persisted copy, rewritten by saveSampleDescriptor.
 */
public class Sample extends AbstractSample {

    public static final String SETTINGS = "settings";
    public static final String CALLS = "calls";
    public static final String ZYGOSITY = "zygosity";
    public static final String PROBES = "probes";
    public static final String COMBINED_PROBES = "combinedprobes";
    public static final String SNPS = "snps";
    public static final String SNP_SEGMENTS = "snpsegments";
    public static final String RAW = "raw";
    public static final String RAW_SNPS = "raw_snps";
    public static final String RAW_SNP_DATA = "raw-snp-data";
    public static final String SEGMENTS = "segments";
    public static final String CALL_THRESH = "callthresholds";
    public static final String ZYGOSITY_THRESH = "zygositythresholds";
    public static final String SETTINGS_FILE = "settings.xml";
    private static final String OLD_SETTINGS_FILE = "oldsettings.xml";
    public static final String DESCR_FN = "descriptor.set";
    public static final String GENDER = "Gender";
    public static final String CONTROL_GENDER = "Control Gender";
    public static final String DIPLOID_REGIONS = "Diploid Regions";
    /**
     * Matches a chromosome of one or two digits or X/Y in either case, such as "7", "12" or "x",
     * captured as one group.
     */
    private static final String CHROM_PATTERN = "(\\d{1,2}|X|Y|x|y)";
    /**
     * Captures start and end as groups, with commas allowed, so "1,000-25,000" yields "1,000" and
     * "25,000".
     */
    private static final String BPINTERVAL_PATTERN = "([\\d,]+)-([\\d,]+)";
    public static final String NEXUS_DB_TAG = "Nexus DB Tag";
    public static final String CALL_NOTES = "call notes";
    public static final String ZYGOSITY_NOTES = "zygosity notes";
    public static final String NOTES = "Notes";
    public static final String VARIANT_INTERPRETATION = "Variant Interpretation";
    public static final String CLASSIFICATION = "Classification";
    public static final String AUDIT_LOGS = "audit-logs";
    public static final String CALL_KEYWORDS_FILE = "callkeywords.txt";
    public static final String MATCHED_SAMPLE = "Matched Sample";
    public static final String MATCHED_FILE = "Matched File";
    public static final String CALLS_MUTATION = "calls-mutation";

    private final Organism organism;
    /**
     * Not final, because rename and updateParentDir repoint it; every result path is built from
     * it.
     */
    private File baseDir;
    private final String processingType;
    private final Map<String, String> processingParameters;
    /**
     * Gender values as they stood at construction or at the last updateGenderInfo call;
     * testGenderInfoChanged compares the current factors against them.
     */
    private Gender gender;
    private Gender controlGender;
    private ExtraSampleInfo extraInfo;
    /**
     * Diploid Regions factor text as last accepted; testDiploidRegionChanged compares against it.
     */
    private String diploidRegionStr;

    /**
     * Creates a sample from a descriptor and writes descriptor.set at once, replacing any existing
     * one; extraInfo is assigned before the save because descriptor() reads extraInfo.asMap().
     */
    public Sample(File parentDir, DataDescriptor desc, Organism org) throws IOException {
        super(desc.name);
        initializeBaseDir(parentDir);
        organism = org;
        setFactors(desc.factors);
        processingType = desc.processingType;
        processingParameters = desc.parameters;
        extraInfo = new ExtraSampleInfo(desc.extraColumns);
        DataDescriptorLoader.saveDataDescriptor(descriptorFile(), desc, "Sample Name");
        gender = gender();
        controlGender = controlGender();
        // Read only after setFactors, since descriptor() builds its factors from the current
        // state.
        diploidRegionStr = descriptor().factors.get(Sample.DIPLOID_REGIONS);
        bringUpToDate();
    }

    /**
     * Opens an existing sample from its descriptor file and throws CompletionException when the
     * file is missing; only the first descriptor loaded is used.
     */
    public Sample(File parentDir, String sname, Organism org, DataDescriptorLoader loader)
            throws IOException {
        super(sname);
        initializeBaseDir(parentDir);
        organism = org;
        if (!descriptorFile().exists()) {
            throw new CompletionException("Sample " + sname + " is corrupted");
        }
        List<DataDescriptor> descs =
                loader.loadDataDescriptors(descriptorFile(), "Sample Name", true);
        DataDescriptor desc = descs.get(0);
        setFactors(desc.factors);
        processingType = desc.processingType;
        processingParameters = desc.parameters;
        extraInfo = new ExtraSampleInfo(desc.extraColumns);
        gender = gender();
        controlGender = controlGender();
        diploidRegionStr = descriptor().factors.get(Sample.DIPLOID_REGIONS);
        bringUpToDate();
    }

    /**
     * Called by both constructors, so every opened sample is migrated before use; the
     * segment-summary refresh is skipped when the product code is "NM".
     */
    public void bringUpToDate() throws IOException {
        List<String> channelValEntries =
                Literals.list(new String[] {PROBES, COMBINED_PROBES, SNPS});
        List<String> doubleEntries = Literals.list(new String[] {SEGMENTS, SNP_SEGMENTS});
        for (String s : channelValEntries) {
            convertFromOldChannelValGenomeFormat(s);
        }
        for (String s : doubleEntries) {
            convertFromOldDoubleGenomeFormat(s);
        }
        if (!"NM".equals(AppInfo.productCode())) {
            updateSegmentSummaries();
        }

    }

    /**
     * Uses the project's alias column factor when it is set and non-empty, for example a "Patient
     * ID" factor of "P17"; otherwise it falls back to the sample name.
     */
    public String alias() {
        String aliasFactor = Project.currentProject().getAliasColumn();
        if (aliasFactor != null) {
            String val = factors().get(aliasFactor);
            if (val != null && val.length() > 0) {
                return val;
            }
        }
        return name();
    }

    /**
     * Creates the directory on first use; the result of mkdirs is not checked.
     */
    private void initializeBaseDir(File parentDir) {
        baseDir = new File(parentDir, name);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
    }

    /**
     * Builds a new descriptor from the current state on each call, passing an empty map as the
     * fourth argument; the gender and diploid-region readers depend on it reflecting the latest
     * factors.
     */
    public DataDescriptor descriptor() {
        return new DataDescriptor(name, factors(), processingType, new HashMap<String, String>(0),
                        processingParameters, extraInfo.asMap());
    }

    /**
     * A directory counts as a sample when it holds a descriptor.set file.
     */
    public static boolean isSampleDirectrory(File dir) {
        return new File(dir, Sample.DESCR_FN).exists();
    }

    public void saveSampleDescriptor(String applFunct) {
        try {
            DataDescriptorLoader.saveDataDescriptor(descriptorFile(), descriptor(),
                    "Sample Name");
        } catch (IOException ioe) {
            throw new CompletionException(ioe, applFunct);
        }
    }

    public Organism organism() {
        return organism;
    }

    public String processingType() {
        return processingType;
    }

    public Map<String, String> processingParameters() {
        return processingParameters;
    }

    public String usedProbeType() {
        return processingParameters().get("Probe Type");
    }

    public boolean isProcessed() {
        return new File(baseDir(), Sample.SETTINGS_FILE).exists();
    }

    private File descriptorFile() {
        return new File(baseDir(), DESCR_FN);
    }

    /**
     * Moves settings.xml to oldsettings.xml, so isProcessed then returns false and the previous
     * settings stay available through getOldSettingsFile.
     */
    public void resetAnalysis() {
        File f = new File(baseDir(), Sample.SETTINGS_FILE);
        if (f.exists()) {
            File old = new File(baseDir(), OLD_SETTINGS_FILE);
            // Any earlier backup is deleted first so the rename has a free target.
            if (old.exists()) {
                old.delete();
            }
            f.renameTo(old);
        }
        // Analysis info in extraInfo is cleared and then persisted through the descriptor.
        extraInfo.resetAnalysisInfo();
        saveSampleDescriptor("Reset");
    }

    /**
     * Deletes both the text (.txt) and the binary (.ivg) form of the entry if present.
     */
    public void removeResult(String name) {
        File f = getResultsFile(name);
        if (f.exists()) {
            f.delete();
        }
        f = getBinaryFile(name);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Deletes every direct child of the sample directory except the descriptor, matched
     * case-insensitively, raw.txt and snps.txt, so the sample keeps its identity and imported
     * data.
     */
    public void removeAllResults() {
        File[] children = baseDir.listFiles();
        for (int i = 0; i < children.length; i++) {
            if (children[i].exists() && !DESCR_FN.equalsIgnoreCase(children[i].getName())
                    && !"raw.txt".equals(children[i].getName())
                    && !"snps.txt".equals(children[i].getName())) {
                children[i].delete();
            }
        }
    }

    /**
     * Substitutes an empty genome for null, so the loaders below return an empty result when no
     * data exists.
     */
    private static <T> ValuedGenome<T> createIfNull(ValuedGenome<T> g) {
        if (g == null) {
            Map<Integer, ValuedRegionList<T>> m = Collections.emptyMap();
            return new ValuedGenome<T>(m);
        } else {
            return g;
        }
    }

    private static <T> ValuedRegionList<T> createIfNull(ValuedRegionList<T> g) {
        if (g == null) {
            return ValuedRegionLists.createEmpty();
        } else {
            return g;
        }
    }

    /**
     * Checks the .ivg file against the organism held statically by ChromosomeRegion, not this
     * sample's organism field.
     */
    public boolean hasChannelValAnyData(String fn) throws IOException {
        return GenomeIO.hasChannelValAnyData(getBinaryFile(fn), fn, ChromosomeRegion
                .getStaticOrganism());
    }

    public ValuedGenome<Double> loadDoubleGenomeValues(String fn) throws IOException {
        return createIfNull(GenomeIO.readDouble(getBinaryFile(fn), fn));
    }

    public ValuedGenome<ChannelVal> loadChannelValGenomeValues(String fn) throws IOException {
        return createIfNull(GenomeIO.readChannelVal(getBinaryFile(fn), fn));
    }

    public ValuedRegionList<ChannelVal> getChannelValRegion(String fn, ChromosomeRegion region)
            throws IOException {
        return createIfNull(GenomeIO.readChannelValRegion(getBinaryFile(fn), fn, region));
    }

    public ValuedRegionList<Double> getDoubleRegion(String fn, ChromosomeRegion region)
            throws IOException {
        return createIfNull(GenomeIO.readDoubleRegion(getBinaryFile(fn), fn, region));
    }

    /**
     * Runs only when a legacy .fvr or .txt entry exists; the .fvr file is preferred and the text
     * file is parsed otherwise. For "segments", the result is written to segments.ivg and then
     * segments.txt and segments.fvr are deleted, so a later call finds nothing to convert.
     */
    private void convertFromOldDoubleGenomeFormat(String type) throws IOException {
        ValuedGenome<Double> result = null;
        if (legacyExists(type)) {
            if (legacyBinaryFile(type).exists()) {
                result = FloatValuedGenomeIO.readSingleChannel(legacyBinaryFile(type));
            } else {
                result =
                        new ValuedGenome<Double>(ValuedRegionLists.create(ColumnTextIO
                                .loadFiltered(getResultsFile(type), ValuedRegionIO
                                        .doubleDeColumnizer(true), null)));
            }
            GenomeIO.writeDouble(getBinaryFile(type), type, result);
            getResultsFile(type).delete();
            legacyBinaryFile(type).delete();
        }
    }

    /**
     * Same read as loadChannelValGenomeValues, but synchronized on this sample.
     */
    public synchronized ValuedGenome<ChannelVal> readMultiChannelGenomeValues(String fn)
            throws IOException {
        return createIfNull(GenomeIO.readChannelVal(getBinaryFile(fn), fn));
    }

    /**
     * Channel-value counterpart of convertFromOldDoubleGenomeFormat, with the same order: read
     * legacy data, write .ivg, then delete both legacy files.
     */
    private void convertFromOldChannelValGenomeFormat(String type) throws IOException {
        if (legacyExists(type)) {
            ValuedGenome<ChannelVal> result;
            if (legacyBinaryFile(type).exists()) {
                result = FloatValuedGenomeIO.readMultiChannel(legacyBinaryFile(type));
            } else {
                result =
                        new ValuedGenome<ChannelVal>(ValuedRegionLists.create(ColumnTextIO
                                .loadFiltered(getResultsFile(type), ChannelVal.decolumnizer(),
                                        null)));
            }
            GenomeIO.writeChannelVal(getBinaryFile(type), type, result);
            getResultsFile(type).delete();
            legacyBinaryFile(type).delete();
        }
    }

    /**
     * True when either legacy form, .txt or .fvr, is present.
     */
    private boolean legacyExists(String name) {
        return getResultsFile(name).exists() || legacyBinaryFile(name).exists();
    }

    public GenomeIndex<Double> getDoubleIndex(String fn) throws IOException {
        return GenomeIO.getDoubleIndex(getBinaryFile(fn), fn);
    }

    public void saveDoubleGenomeValues(ValuedGenome<Double> genome, String fn) throws IOException {
        GenomeIO.writeDouble(getBinaryFile(fn), fn, genome);
    }

    public void saveMultiChannelGenomeValues(ValuedGenome<ChannelVal> genome, String fn)
            throws IOException {
        GenomeIO.writeChannelVal(getBinaryFile(fn), fn, genome);
    }

    public ProbeSummarizer getSummarizer(String fn) {
        return new ProbeSummarizer(getBinaryFile(fn), fn);
    }

    /**
     * Loads copy-number calls, zygosity and a count through CGHResults and stores their summaries
     * in extraInfo.
     */
    private void updateSegmentSummaries() {
        Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> cnLoh =
                CGHResults.loadResults(this);
        extraInfo.updateSegmentSummaries(cnLoh.first, cnLoh.second, cnLoh.third);
    }

    /**
     * Stores summaries computed by the caller instead of those that updateSegmentSummaries loads.
     */
    public void setFilteredSegmentSumaries(
            ValuedGenome<Integer> cnCalls,
            ValuedGenome<Integer> zygosity,
            int nfZygCnt) {
        extraInfo.updateSegmentSummaries(cnCalls, zygosity, nfZygCnt);
    }

    /**
     * Renames the sample directory on disk before changing the in-memory name. baseDir is updated
     * before saveSampleDescriptor so the descriptor is written into the renamed directory, and
     * super.rename runs before the save so the descriptor carries the new name.
     */
    @Override
    public void rename(String newName) {
        File parent = baseDir.getParentFile();
        File f = new File(parent, newName);
        boolean done = baseDir.renameTo(f);
        if (!done) {
            // On failure the path is rebuilt from the unchanged name before CompletionException is
            // thrown.
            baseDir = new File(parent, name);
            throw new CompletionException("Failed to rename sample. Failure may be due to the use of\n"
                    + "special characters such as :, >, <, etc. or network issues.");
        } else {
            this.baseDir = f;
            super.rename(newName);
            saveSampleDescriptor("Rename");
        }
    }

    /**
     * Repoints the directory without moving any files; the caller must have placed the directory
     * under parentDir.
     */
    public void updateParentDir(File parentDir) {
        this.baseDir = new File(parentDir, name);
    }

    public File baseDir() {
        return baseDir;
    }

    public String path() {
        return baseDir().getPath();
    }

    /**
     * The five entries checked here are kept in binary .ivg form, so the text save and load
     * methods reject them with IllegalArgumentException.
     */
    private void binTest(String fn) {
        if (PROBES.equals(fn) || COMBINED_PROBES.equals(fn) || SNPS.equals(fn)
                || SEGMENTS.equals(fn) || SNP_SEGMENTS.equals(fn)) {
            throw new IllegalArgumentException("Tried to save " + fn);
        }
    }

    public <T> void save(String name, Iterable<T> values, Columnizer<T> converter) {
        binTest(name);
        ColumnTextIO.save(getResultsFile(name), values, converter);
    }

    public void save(String name, Iterable<Map<String, String>> values, String[] columns) {
        binTest(name);
        ColumnTextIO.save(getResultsFile(name), values, columns);
    }

    public void saveMap(String name, Map<String, String> values) {
        binTest(name);
        ColumnTextIO.saveMap(getResultsFile(name), values);
    }

    public <T> ValuedRegionList<T> load(String name,
            Fun<Map<String, String>, ValuedRegion<T>> converter) {
        binTest(name);
            return ColumnTextIO.loadFiltered(getResultsFile(name), converter, null);
    }

    /**
     * Unlike load, this skips binTest, and filter is passed through to ColumnTextIO.loadFiltered.
     */
    public <T> ValuedRegionList<T> loadFiltered(String name, Fun<Map<String, String>, ValuedRegion<T>> converter, Fun<ValuedRegion<T>, Boolean> filter) {
        return ColumnTextIO.loadFiltered(getResultsFile(name), converter, filter);
    }

    /**
     * Reads callthresholds.txt as rows of column maps, collected into a list.
     */
    public List<Map<String, String>> loadCallThresholds() {
        return Lists.collect(ColumnTextIO.load(getResultsFile(CALL_THRESH)));
    }

    public Map<String, String> loadMap(String name) {
        return ColumnTextIO.loadMap(getResultsFile(name));
    }

    /**
     * For example, "probes" maps to probes.ivg inside the sample directory.
     */
    public File getBinaryFile(String fn) {
        return new File(baseDir(), fn + ".ivg");
    }

    /**
     * Legacy binary form, read only during migration.
     */
    private File legacyBinaryFile(String fn) {
        return new File(baseDir(), fn + ".fvr");
    }

    public File getResultsFile(String fn) {
        return new File(baseDir(), fn + ".txt");
    }

    public File getSettingsFile() {
        return new File(baseDir(), Sample.SETTINGS_FILE);
    }

    public File getOldSettingsFile() {
        return new File(baseDir(), Sample.OLD_SETTINGS_FILE);
    }

    /**
     * True when either the .ivg or the .txt form of the entry exists.
     */
    public boolean resultExists(String name) {
        return getBinaryFile(name).exists() || getResultsFile(name).exists();
    }

    public boolean combineRepProbesExists() {
        return resultExists(COMBINED_PROBES);
    }

    /**
     * Reads the current factor on each call, unlike the cached gender field.
     */
    public Gender gender() {
        return Gender.gender(descriptor().factors.get(GENDER));
    }

    public Gender controlGender() {
        return Gender.gender(descriptor().factors.get(CONTROL_GENDER));
    }

    public boolean hasGenderInfoChanged() {
        return extraInfo.isGenderInfoChanged();
    }

    /**
     * Compares current factors with the cached values using reference comparison; on a difference
     * it resets the analysis and sets the flag. The cached fields are not refreshed here, so the
     * flag stays set until updateGenderInfo runs.
     */
    public void testGenderInfoChanged() {
        Gender newGender = gender();
        Gender newControlGender = controlGender();
        if (newGender != gender || controlGender != newControlGender) {
            resetAnalysis();
            extraInfo.setGenderInfoChanged(true);
        }
    }

    /**
     * Accepts the current gender factors as the new baseline, clears the flag and saves the
     * descriptor.
     */
    public void updateGenderInfo() {
        this.gender = gender();
        this.controlGender = controlGender();
        extraInfo.setGenderInfoChanged(false);
        saveSampleDescriptor("");
    }

    public ExtraSampleInfo extraInfo() {
        return extraInfo;
    }

    /**
     * Removing the Gender, Control Gender or Diploid Regions factor, matched case-insensitively,
     * goes through the same change checks as an edit.
     */
    @Override
    public void removeFactor(String factorName) {
        super.removeFactor(factorName);
        if (GENDER.equalsIgnoreCase(factorName) || CONTROL_GENDER.equalsIgnoreCase(factorName)) {
            testGenderInfoChanged();
        }
        if (DIPLOID_REGIONS.equalsIgnoreCase(factorName)) {
            testDiploidRegionChanged();
        }
    }

    /**
     * Null and blank values count as equal, and text is compared case-insensitively, so "chr1" to
     * "CHR1" is no change, while null to "chr2" or "chr2" to null triggers a reset. Unlike the
     * gender check, the cached string is refreshed here at once, so a second call with the same
     * value does nothing.
     */
    public void testDiploidRegionChanged() {
        String newRegion = descriptor().factors.get(DIPLOID_REGIONS);
        if (((diploidRegionStr == null || "".equals(diploidRegionStr.trim())) && (newRegion == null || ""
                .equals(newRegion.trim())))) {
            // both null or empty
            return;
        }

        if (diploidRegionStr != null && diploidRegionStr.equalsIgnoreCase(newRegion)) {
            return;
        }

        // A change from null to a value is caught here as well as a change between values.
        if (diploidRegionStr == null || !diploidRegionStr.equalsIgnoreCase(newRegion)) {
            resetAnalysis();
            extraInfo.setDiploidRegionInfoChanged(true);
            diploidRegionStr = descriptor().factors.get(DIPLOID_REGIONS);
        }
    }

    public void updateDiploidRegionInfo() {
        this.diploidRegionStr = descriptor().factors.get(DIPLOID_REGIONS);
        extraInfo.setDiploidRegionInfoChanged(false);
        saveSampleDescriptor("");
    }

    public boolean hasDiploidRegionInfoChanged() {
        return extraInfo.isDiploidRegionInfoChanged();
    }

    /**
     * Parses the Diploid Regions factor into regions. For example, "chr1:1,000-2,000 chrX" is
     * lowercased and split into "1:1,000-2,000 " and "x"; the first becomes chr1 from 1000 to
     * 2000, and the second becomes chrX over the organism's full chromosome extent. Returns an
     * empty list when the factor is absent.
     */
    public List<ChromosomeRegion> diploidRegions() {
        String value = descriptor().factors.get(DIPLOID_REGIONS);
        List<ChromosomeRegion> diploidRegions = new ArrayList<ChromosomeRegion>();
        Pattern chromBPpattern = Pattern.compile(CHROM_PATTERN + ":" + BPINTERVAL_PATTERN);
        // Trailing commas are allowed, so a "chr1, chr2" entry trimmed to "1," still matches.
        Pattern chromPattern = Pattern.compile(CHROM_PATTERN + ",*");
        if (value != null) {
            ArrayList<String> values = splitRegions(value.toLowerCase());
            if (!values.isEmpty()) {
                for (String val : values) {
                    try {
                        Matcher cbpMatcher = chromBPpattern.matcher(val.trim());
                        Matcher cMatcher = chromPattern.matcher(val.trim());
                        if (cbpMatcher.matches()) {
                            String chrom = "chr" + cbpMatcher.group(1).toUpperCase();
                            double bp1 = toBp(cbpMatcher.group(2));
                            double bp2 = toBp(cbpMatcher.group(3));
                            diploidRegions.add(ChromosomeRegion.create(chrom, bp1, bp2));
                        } else if (cMatcher.matches()) {
                            String chrom = "chr" + cMatcher.group(1).toUpperCase();
                            ChromosomeInfo chrInfo = organism.getChromosome(chrom);
                            diploidRegions.add(ChromosomeRegion.create(chrom, chrInfo.minStart,
                                    chrInfo.maxEnd));
                        } else {
                            // One malformed entry fails the whole value with CompletionException
                            // quoting the full factor text.
                            throw new CompletionException(value
                                    + " doesn't match expected Diploid Regions specification format.");
                        }
                    } catch (DataCheckException e) {
                        continue;
                    }
                }
            }
        }
        return diploidRegions;
    }

    public boolean sourceFileExists() {
        return true;
    }

    /**
     * Splits on each "chr" and drops the marker. For "chr1:5-9chr2" the first pass finds "chr" at
     * 0 and the next at 8, and adds substring(3, 8) = "1:5-9"; the second pass adds "2"; the third
     * finds no "chr" and ends. Text before the first "chr" is dropped, and input without "chr"
     * gives an empty list.
     */
    private ArrayList<String> splitRegions(String s) {
        String pattern = "chr";
        int index = 0;
        int nextIndex = 0;
        ArrayList<String> result = new ArrayList<String>();
        while (index != -1) {
            index = s.indexOf(pattern, index);
            nextIndex = s.indexOf(pattern, index + pattern.length());
            if (index == -1) {
                // With index at -1, continue reaches the while condition, which ends the loop.
                continue;
            }
            index = index + pattern.length();
            if (nextIndex != -1) {
                result.add(s.substring(index, nextIndex));
            } else {
                result.add(s.substring(index, s.length()));
            }

        }
        return result;
    }

    /**
     * Strips commas before parsing, so "25,000" becomes 25000.0.
     */
    private double toBp(String s) {
        return Double.parseDouble(s.replaceAll(",", ""));
    }

    /**
     * Returns an empty list when no call-notes file exists, instead of letting the load fail.
     */
    public ValuedRegionList<CallInfo> loadCNCallInfo() {
        if (getResultsFile(CALL_NOTES).exists()) {
            return load(CALL_NOTES, CallInfo.DeColumnizer);
        } else {
            return new DefaultValuedRegionListBuilder<CallInfo>().extract();
        }
    }

    public ValuedRegionList<CallInfo> loadZygosityInfo() {
        if (getResultsFile(ZYGOSITY_NOTES).exists()) {
            return load(ZYGOSITY_NOTES, CallInfo.DeColumnizer);
        } else {
            return new DefaultValuedRegionListBuilder<CallInfo>().extract();
        }
    }

    /**
     * True when any processing parameter key starts with "Matched File", such as a numbered
     * variant of that key.
     */
    public boolean isMatchedSample() {
        for (String key : processingParameters.keySet()) {
            if (key.startsWith(MATCHED_FILE)) {
                return true;
            }
        }
        return false;
    }
}
