/*
 * Loads and serves the genome annotation for one species and build, read from files under
 * Organisms/<species>/<build>: chromosome sizes from cytoband.txt, chromosome aliases, gene
 * transcripts, CNV tracks, miRNAs, external annotations and link property files. Chromosomes are
 * laid end to end in a cumulative boundaries array, so a chromosome position and a genome-wide
 * position convert both ways through offset and a binary search. Name lookups go through the
 * nameToInd map, which getChromosomeIndex extends with each variant spelling it resolves. getFor
 * keeps one cached instance and rebuilds it only when species or build change. Gene and CNV data
 * are reloaded when the selection held in the shared OrganismOptions changes, and the CNV manager,
 * probe mapping and custom track helpers are created on first use.
 */
package legacy.bd.nexus.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.EmptyPARRegionData;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.SwallowException;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexcommon.annotations.ExternalGeneSets;
import legacy.bd.nexcommon.annotations.SelectedExternalGeneSets;
import legacy.bd.nexus.data.organsim.GeneTranscriptData;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;
import legacy.bd.nexus.data.organsim.GenesTxtReader;
import legacy.bd.nexus.data.organsim.OrganismOptions;
import legacy.bd.nexus.data.organsim.ProbeMappingManager;
import legacy.bd.nexus.io.UCSCBedTrack;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.UIClient;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.MappingIterable;
import legacy.bd.util.Maps;
import legacy.bd.util.TabbedReader;
import legacy.bd.util.UserInputException;

/**
 * Several OrganismInfo methods are answered with fixed values (false, null, an empty PAR region)
 * or by throwing UnsupportedOperationException.
 */
public class Organism implements OrganismInfo {
	public static final String BIOL_PROC = "Biological Process";
	public static final String CELL_COMP = "Cellular Component";
	public static final String MOL_FUNC = "Molecular Function";

	public static final String ORGANISMS_DIR = "Organisms";

	public static final String MIRNA_FILE = "mirnas.txt";
	private static final String CHR_ALIASES = "chr_aliases.txt";
	public static final String DEFAULT_CNV = "Database of Genomic Variants(Toronto)";

	public static final String GENES_FILE = "genes.txt";
	public static final String REFSEQ_GENES_FILE = "refseq_genes.txt";

	private static final String SYMBOL = "Symbol";
	private static final String CNV_CHR = "Chr";
	private static final String CNV_START = "Start";
	private static final String CNV_END = "End";
	private static final String CNV_VARIATION_TYPE = "VariationType";
	/**
	 * Instance cached by getFor; it is replaced whenever a different species or build is
	 * requested.
	 */
	private static Organism currentOrganim;
	private final File baseFile;
	private final String species;
	private final String build;
	private final ChromosomeInfo[] chromosomes;
	/**
	 * Holds one more entry than there are chromosomes: boundaries[i] is the genome-wide offset of
	 * chromosome i and the last entry is the genome size.
	 */
	private final double[] boundaries;
	private final String[] chromosomeNames;
	/**
	 * Every chromosome name except chrX and chrY (compared case-insensitively), kept in cytoband
	 * order.
	 */
	private final String[] autosomeChromosomeNames;
	/**
	 * Maps a canonical chromosome name to the canonical name it stands for, both sides normalised
	 * by getCanonicalName.
	 */
	private final Map<String, String> chrAliases;

	private GeneTranscriptData geneTranscriptData;
	private ValuedGenome<String> cnvs;
	private final ValuedGenome<String> miRNAs;
	/**
	 * Starts as name to index for each cytoband chromosome; getChromosomeIndex adds each extra
	 * spelling it resolves, so the map grows at run time. It is also handed to GenesTxtReader.
	 */
	private final Map<String, Integer> nameToInd;
	private ExplicitAnnotationMap<String> extAnnotModel;
	/**
	 * Replaced every time loadCNVs runs, including when loading fails, with the annotations
	 * collected by cnvParser for that load.
	 */
	private ExplicitAnnotationMap<ChromosomeRegion> cnvAnnotTableModel;
	private ExternalGeneSets externalGeneSets;
	private Properties webBases;
	private ProbeMappingManager probeMappingManager;
	private Properties regionBases;
	private Properties cnvLinks;
	private CNVManager cnvManager;
	private String selectedCNV;
	private OrganismOptions options;
	private CustomTrackManager customTrackManager;

	/**
	 * Set at the end of every constructor run that finishes without an exception.
	 */
	private static Organism current;

	public static Organism current() {
		// Thread.dumpStack is static and prints the calling stack to standard error on every call
		// before the last constructed instance is returned.
		Thread.currentThread().dumpStack();
		return current;
	}

	/**
	 * Order matters: options must be assigned before geneTranscriptData(), cnvManager() and cnvs()
	 * read it, and nameToInd must exist before genes and miRNAs are read. Any IOException becomes
	 * a CompletionException, and current is then left unchanged.
	 */
	private Organism(String speciesName, String buildName, OrganismOptions organismOptions) {
		this.species = speciesName;
		this.build = buildName;
		// Resolved against the working directory, e.g. species "Human" and build "hg19" give
		// <cwd>/Organisms/Human/hg19.
		this.baseFile = new File(new File(ORGANISMS_DIR, species).getAbsoluteFile(), build);
		try {
			this.chromosomes = ChromosomeInfo.loadChromosomeInfo(new File(baseFile, "cytoband.txt"));
			this.boundaries = computeBoundaries(chromosomes);
			this.chromosomeNames = extractNames(chromosomes);

			// compute Autosome chromosome names
			ArrayList<String> autosomeChrNameList = new ArrayList<String>();
			for (String chrName : chromosomeNames) {
				if (!("chrX".equalsIgnoreCase(chrName))) {
					if (!("chrY".equalsIgnoreCase(chrName))) {
						autosomeChrNameList.add(chrName);
					}
				}
			}
			this.autosomeChromosomeNames = autosomeChrNameList.toArray(new String[0]);

			this.nameToInd = Maps.indexMap(chromosomeNames);
			this.chrAliases = loadAliases(new File(baseFile, CHR_ALIASES));
			this.options = organismOptions;

			this.geneTranscriptData = geneTranscriptData();

			// A stored CNV selection the manager does not know is reset to DEFAULT_CNV in the
			// shared options, so the cnvs() call below asks for a known track.
			if (!cnvManager().validCnvValue(options.getSelectedCNV())) options.setSelectedCNV(DEFAULT_CNV);
			this.selectedCNV = options.getSelectedCNV();

			// The cnvs field is still null here, so this always reaches the loading path; it stays
			// null when the selected track has no file.
			this.cnvs = cnvs();

			miRNAs = loadMiRNAs(new File(baseFile, MIRNA_FILE));
			extAnnotModel = ExplicitAnnotationMap.loadExternalAnnotations(new File(baseFile,
					"annotations.txt"));

			loadExternalGeneSets();
			webBases = BdPropertyManager.loadProperties(new File(baseFile, "genebases.txt"));
			regionBases = BdPropertyManager.loadProperties(new File(baseFile, "regionbases.txt"));
			cnvLinks = BdPropertyManager.loadProperties(new File(baseFile, "cnvlinks.txt"));
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
			throw new CompletionException("Annotation files for " + speciesName + " " + buildName
			+ " are missing.");
		}
		current = this;
	}

	/**
	 * A missing file gives an empty map. Row 0 is a header and rows with fewer than two columns
	 * are skipped. Both columns are canonicalised, e.g. a row "23" / "X" stores "chr23" -> "chrX".
	 */
	private static Map<String, String> loadAliases(File f) {
		if (!f.exists()) return new HashMap<String, String>(0);
		try {
			String[][] entries = TabbedReader.getAll(f.getPath());
			HashMap<String, String> result = new HashMap<String, String>();
			for (int i = 1; i < entries.length; i++) { // skip header line
				if (entries[i].length >= 2)
					result.put(getCanonicalName(entries[i][0]), getCanonicalName(entries[i][1].toUpperCase()));
			}
			return result;
		} catch (IOException ex) {
			// This unchecked exception is not caught by the constructor's IOException handler and
			// propagates to the caller of getFor.
			throw new RuntimeException("Unable to read " + CHR_ALIASES);
		}

	}

	/**
	 * The options argument is used only when a new instance is built; a call for the cached
	 * species and build returns the existing instance with its original options.
	 */
	public static Organism getFor(String speciesName, String buildName, OrganismOptions cnvSelector) {
		if (currentOrganim == null || !currentOrganim.species().equals(speciesName) ||
				!currentOrganim.build().equals(buildName)) {
			currentOrganim = new Organism(speciesName, buildName, cnvSelector);
		}

		return currentOrganim;
	}

	public static String[] organismNames() {
		File orgDir = new File(ORGANISMS_DIR);
		// Returns every entry name in the directory, files as well as folders, in the order the
		// file system gives them.
		if (orgDir.exists()) return new File(ORGANISMS_DIR).list();
		else
			return new String[0];
	}

	public static String[] organismBuilds(String species) {
		return FileUtil.getSortedDirectoryNames(new File(ORGANISMS_DIR, species));
	}

	/**
	 * Running sum of chromosome sizes: sizes 100, 50, 30 give [0, 100, 150, 180].
	 */
	private static double[] computeBoundaries(ChromosomeInfo[] chroms) {
		double[] result = new double[chroms.length + 1];
		for (int i = 0; i < chroms.length; i++)
			result[i + 1] = result[i] + chroms[i].size;
		return result;
	}

	public String[] availableCustomTracks() {
		return customTrackManager().availableCustomTracks();
	}

	/**
	 * Created on first use from the build folder and reused afterwards.
	 */
	private CustomTrackManager customTrackManager() {
		if (customTrackManager == null)
			customTrackManager = new CustomTrackManager(baseFile);
		return customTrackManager;
	}

	public UCSCBedTrack getCustomTrack(String name) {
		return customTrackManager().getCustomTrack(name);
	}

	/**
	 * @returns name of chromsome stored in this organism that name refers to, i.e. adds "chr" is
	 *          absent and makes sure that the string after "chr" is capitalized.
	 */
	public String canonicalChromosomeName(String chr) {
		// Tries the name exactly, then "chr" plus the upper-cased name: "y" becomes "chrY", while
		// "CHR1" becomes "chrCHR1", which is not found and yields null.
		if (chr == null) return null;
		if (nameToInd.containsKey(chr)) return chr;
		String candidate = "chr" + chr.toUpperCase();
		if (nameToInd.containsKey(candidate)) return candidate; // chrY
		return null;
	}

	@Override
	public String getChromosomeByNumber(int i) {
		// An out-of-range index produces a made-up name instead of an exception, e.g. 99 gives
		// "chr99".
		if (i < 0 || i >= chromosomes.length) return "chr" + i;
		return chromosomes[i].name;
	}

	private static String[] extractNames(ChromosomeInfo[] chroms) {
		String[] result = new String[chroms.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = chroms[i].name;
		}
		return result;
	}

	@Override
	public GeneTranscriptRecord getTranscriptRecordOrNull(String geneName, String transcript) {
		// These delegates use the geneTranscriptData field as last loaded and do not check the
		// genes option the way genes() and exons() do.
		return geneTranscriptData.getTranscriptRecordOrNull(geneName, transcript);
	}

	@Override
	public String[] getGeneTranscriptNames(String geneName, ChromosomeRegion region) {
		return geneTranscriptData.getGeneTranscriptNames(geneName, region);
	}

	@Override
	public Set<String> getGeneNames() {
		return geneTranscriptData.getGeneNames();
	}

	@Override
	public Map<String, Set<ChromosomeRegion>> geneRegionMap() {
		return geneTranscriptData.geneRegionMap();
	}

	@Override
	public ChromosomeInfo[] chromosomes() {
		return this.chromosomes;
	}

	@Override
	public String[] chromosomeNames() {
		return this.chromosomeNames;
	}

	@Override
	public String[] autosomeChromosomeNames() {
		return this.autosomeChromosomeNames;
	}

	public int chromosomeCount() {
		return this.chromosomeNames.length;
	}

	@Override
	public ChromosomeInfo getChromosome(int ind) {
		// An index outside the chromosome array throws; the name variant below instead returns
		// null for names not yet in nameToInd and does not canonicalise.
		return this.chromosomes[ind];
	}

	@Override
	public ChromosomeInfo getChromosome(String chrName) {
		Integer ind = nameToInd.get(chrName);
		if (ind == null) return null;
		return this.chromosomes[ind];
	}

	/**
	 * Returns all array of all chromosomes except for ones defined by names in list chrsToExclude
	 */
	public ChromosomeInfo[] chromosomesExceptFor(List<String> chrsToExclude) {
		List<ChromosomeInfo> chrInfoList = new ArrayList<ChromosomeInfo>();
		for (ChromosomeInfo chrInfo : chromosomes) {
			// Exclusion is by exact name, so "1" does not exclude "chr1".
			if (chrsToExclude.indexOf(chrInfo.name) == -1) chrInfoList.add(chrInfo);
		}
		return chrInfoList.toArray(new ChromosomeInfo[0]);
	}

	/**
	 * Returns all array of chromosomes between startChr and endChr
	 */
	public ChromosomeInfo[] getInBetweenChromosomes(String startChrName, String endChrEnd) {
		// Both names must already be keys of nameToInd; a missing one unboxes null and throws
		// NullPointerException.
		int startInd = nameToInd.get(startChrName);
		int endInd = nameToInd.get(endChrEnd);
		return getInBetweenChromosomes(startInd, endInd);
	}

	/**
	 * Returns all array of chromosomes between the startInd and endInd chromosome
	 */
	public ChromosomeInfo[] getInBetweenChromosomes(int startInd, int endInd) {
		// Both ends are exclusive: startInd 2 and endInd 5 give chromosomes 3 and 4, and
		// neighbouring indexes give an empty array.
		ChromosomeInfo[] chrInfo = new ChromosomeInfo[endInd - startInd - 1];
		int i = 0;
		for (int ind = startInd + 1; ind < endInd; ind++) {
			chrInfo[i++] = chromosomes[ind];
		}
		return chrInfo;
	}

	@Override
	public double offset(String chromosomeName) {
		Integer ind = nameToInd.get(chromosomeName);
		// Unknown names give NaN, which then spreads through genomePosition.
		if (ind == null) return Double.NaN;
		return boundaries[ind];
	}

	public double offset(int chrom) {
		// Index chromosomeCount() yields NaN here even though boundaries holds the genome size at
		// that index.
		if (chrom < chromosomeNames.length)
			return boundaries[chrom];
		return Double.NaN;
	}

	public double genomePosition(String chromosome, double chromosomePosition) {
		// A null chromosome means the position is already genome-wide, so it is returned
		// unchanged.
		if (chromosome == null) return chromosomePosition;
		return offset(chromosome) + chromosomePosition;
	}

	@Override
	public double genomePosition(int chromosome, double chromosomePosition) {
		if (chromosome < 0) return chromosomePosition;
		return offset(chromosome) + chromosomePosition;
	}

	@Override
	public int getChromosomeIndex(String chromosomeName) throws IllegalArgumentException {
		Integer ind = nameToInd.get(chromosomeName);
		if (ind != null) return ind;
		// Maybe the chromosome name is "chr1" and we need "1" or vice versa.
		// Alternatively they could have something xth different case,
		// or have specified "instead of"-chromosome.
		String canName = getCanonicalName(chromosomeName);
		ind = nameToInd.get(canName);
		if (ind == null) {
			// to handle "instead" chromosomes at the end of human GRChhXX
			String translated = chrAliases.get(canName);
			if (translated != null) {
				ind = nameToInd.get(translated);
			}
		}
		if (ind != null) {
			// Caches the caller's spelling so the next lookup succeeds on the first map access;
			// the map gains one entry per distinct resolved spelling.
			nameToInd.put(new String(chromosomeName), ind);
			return ind;
		}
		throw new IllegalArgumentException("Chromosome " + chromosomeName + " not found in build "
				+ build);
	}

	@Override
	public boolean isValidChromosomeName(String chromosomeName) {
		// The exception is used as the answer, so any name getChromosomeIndex accepts, aliases
		// included, counts as valid.
		try {
			getChromosomeIndex(chromosomeName);
			return true;
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}

	/**
	 * Canonical name = "chr" + core
	 * where core = upper case chromosome name with "chr" prefix, if any removed.
	 */
	private static String getCanonicalName(String chromName) {
		return "chr" + getChromCore(chromName);
	}

	/**
	 * The prefix is stripped only when something follows it: "Chr7" gives "7" and "x" gives "X",
	 * but "chr" alone gives "CHR".
	 */
	private static String getChromCore(String chromName) {
		if (chromName.length() > 3
				&& "chr".equals(chromName.substring(0, 3).toLowerCase())) {
			return chromName.substring(3).toUpperCase();
		}
		return chromName.toUpperCase();
	}

	@Override
	public ChromosomeRegion pointToRegion(String chromName, double loc) {
		if (chromName == null) {
			ChromosomeInfo chrom = getChromosomeFromGenomePosition(loc);
			double pos = loc - offset(chrom.name);
			return new ChromosomeRegion(getChromosomeIndex(chrom.name), pos, pos);
		}
		return new ChromosomeRegion(getChromosomeIndex(chromName), loc, loc);
	}

	public ChromosomeRegion rangeToRegion(String chromName, double stLoc, double endLoc) {
		if (chromName == null) {
			// The chromosome is chosen by the midpoint and both ends are clipped to it: 90..130
			// has midpoint 110 in chromosome 1 (offset 100), so start -10 becomes 0 and end 30 is
			// kept because it is below size 50.
			ChromosomeInfo chrom = getChromosomeFromGenomePosition((stLoc + endLoc) / 2);
			double start = stLoc - offset(chrom.name);
			double end = endLoc - offset(chrom.name);
			return new ChromosomeRegion(getChromosomeIndex(chrom.name), (start >= 0 ? start : 0),
					(end < chrom.size ? end : chrom.size - 1));
		}
		return new ChromosomeRegion(getChromosomeIndex(chromName), stLoc, endLoc);
	}

	/**
	 * Takes a chromosome region span given by chromosome name, start and end position. Splits this span into region created between
	 * chromosomes contained within this start and end and returns them
	 */
	public ChromosomeRegion[] getRegionsInSpan(String chromosome, double start, double end) {
		ChromosomeRegion[] chrRegs;
		ChromosomeRegion startChrReg = pointToRegion(chromosome, start);
		ChromosomeRegion endChrReg = pointToRegion(chromosome, end);
		if (startChrReg.chromosome() != endChrReg.chromosome()) {
			ChromosomeInfo startChrInfo = chromosomes[startChrReg.chromosome()];
			List<ChromosomeRegion> chrRegList = new ArrayList<ChromosomeRegion>();
			chrRegList.add(new ChromosomeRegion(startChrReg.chromosome(), startChrReg.start(),
					startChrInfo.size));
			chrRegList.add(new ChromosomeRegion(endChrReg.chromosome(), 0, endChrReg.end()));
			ChromosomeInfo[] chrInfo = getInBetweenChromosomes(startChrReg.chromosome(), endChrReg
					.chromosome());
			if (chrInfo != null) {
				for (int i = 0; i < chrInfo.length; i++) { // make regions for chromosomes in between
					chrRegList.add(new ChromosomeRegion(getChromosomeIndex(chrInfo[i].name), 0,
							chrInfo[i].size));
				}
			}
			chrRegs = chrRegList.toArray(new ChromosomeRegion[0]);
		} else { // start and end chromosomes are same
			chrRegs = new ChromosomeRegion[] { new ChromosomeRegion(startChrReg.chromosome(),
					startChrReg.start(), endChrReg.end()) };
		}
		return chrRegs;
	}

	/**
	 * genes.txt is always offered; refseq_genes.txt only when it exists in the build folder.
	 */
	public List<String> availableGeneOptions() {
		List<String> geneOptions = new ArrayList<String>();
		geneOptions.add(GENES_FILE);
		if (new File(baseFile, REFSEQ_GENES_FILE).exists()) {
			geneOptions.add(REFSEQ_GENES_FILE);
		}
		return geneOptions;
	}

	public GeneTranscriptData geneTranscriptData() {
		String value = options.getSelectedGenesOption();
		// Returns the cached data only when the options still name the file recorded at the last
		// load; otherwise the file is read again.
		if (selectedGenesOption != null
				&& selectedGenesOption.equals(value)) {
			return geneTranscriptData;
		}
		File file = new File(baseFile, value);
		// A selected file that does not exist falls back to genes.txt, and that choice is written
		// back into the shared options.
		if (!file.exists()) {
			file = new File(baseFile, GENES_FILE);
			selectedGenesOption = GENES_FILE;
			options.setSelectedGenesOption(selectedGenesOption);
		}
		// The reader gets nameToInd so it can turn chromosome names in the file into indexes.
		GenesTxtReader rdr = new GenesTxtReader(this, nameToInd);
		rdr.readFile(file);
		this.geneTranscriptData = rdr.getResult();
		selectedGenesOption = value;
		return this.geneTranscriptData;

	}

	@Override
	public ValuedGenome<String> genes() {
		// genes() and exons() go through geneTranscriptData(), so they reflect a changed genes
		// option.
		return geneTranscriptData().genes();
	}

	public ValuedGenome<String> exons() {
		return geneTranscriptData().exons();
	}

	private String selectedGenesOption;

	/**
	 * A null result, for a track with no file name or file, leaves the previously cached track and
	 * selection in place.
	 */
	public ValuedGenome<String> cnvs() {
		String fromOptions = options.getSelectedCNV();
		ValuedGenome<String> result = cnvs(fromOptions);
		if (result != null) {
			this.cnvs = result;
			this.selectedCNV = fromOptions;
		}
		return result;
	}

	public ValuedGenome<String> cnvs(String cnvName) {
		// A cache hit needs both a loaded track and the same name. UserInputException is shown to
		// the user and turned into a SwallowException.
		if (this.cnvs != null
				&& this.selectedCNV.equals(cnvName))
			return this.cnvs;

		try {
			String fname = cnvManager().getFileName(cnvName);
			if (fname == null) {
				return null;
			}

			File replFile = new File(this.baseFile, cnvManager().getFileName(cnvName));

			if (!replFile.exists()) return null;
			return loadCNVs(new File(this.baseFile, cnvManager().getFileName(cnvName)));

		} catch (UserInputException uie) {
			UIClient.getInstance().displayMessage(uie.getMessage(), "CNV Track Error");
			throw new SwallowException();
		}
	}

	public ValuedGenome<String> miRNAs() {
		return miRNAs;
	}

	@Override
	public double[] boundaries() {
		return boundaries;
	}

	@Override
	public String name() {
		return species + " " + build;
	}

	@Override
	public String species() {
		return species;
	}

	@Override
	public String build() {
		return build;
	}

	public ProbeMappingManager probeMappingManager() {
		// Built on first call from the options held at that moment and reused afterwards.
		if (probeMappingManager == null) probeMappingManager = ProbeMappingManager.load(baseFile,
				options);
		return probeMappingManager;
	}

	public CNVManager cnvManager() {
		if (cnvManager == null) cnvManager = CNVManager.load(baseFile);
		return cnvManager;
	}

	/**
	 * Rows are turned into regions by rowConverter and null results are dropped. With
	 * checkKeyUniqueness, an entry is also dropped when its value was seen before or its
	 * chromosome is not among the cytoband names; without it every non-null entry is kept.
	 */
	private <T> ValuedGenome<T> create(Iterable<Map<String, String>> iter,
			Fun<Map<String, String>, ValuedRegion<T>> rowConverter,
			boolean checkKeyUniqueness) {
		MappingIterable<Map<String, String>, ValuedRegion<T>> source =
				MappingIterable.create(iter, rowConverter);
		Set<T> alreadyUsed = new HashSet<T>(1000);
		Set<String> chroms = new HashSet<String>(Arrays.asList(chromosomeNames));
		ValuedRegionListBuilder<T> regions = ValuedRegionLists.create(1000);
		for (ValuedRegion<T> entry : source) {
			if (entry != null &&
					(!checkKeyUniqueness ||
							(!alreadyUsed.contains(entry.getValue()) && chroms
									.contains(entry.chromosome())))) {
				regions.add(entry);
				if (checkKeyUniqueness) alreadyUsed.add(entry.getValue());
			}
		}
		return new ValuedGenome<T>(regions.extract());
	}

	/**
	 * Builds the row converter for CNV files. A chromosome not found by exact lookup in nameToInd
	 * yields null so create drops the row; non-numeric start or end throws NumberFormatException
	 * out of the load. Each annotation column present in the row is recorded against the region in
	 * annotCreator as a side effect.
	 */
	private Fun<Map<String, String>, ValuedRegion<String>> cnvParser(final String chrom,
			final String start, final String end, final String value, final String[] annotCols,
			final ExplicitAnnotationMap.Creator<ChromosomeRegion> annotCreator) {
		return new Fun<Map<String, String>, ValuedRegion<String>>() {
			@Override
			public ValuedRegion<String> eval(Map<String, String> val) {
				Integer intChr = nameToInd.get(val.get(chrom));
				if (intChr == null) return null;
				ValuedRegion<String> vr = ValuedRegions.create(intChr, Double.parseDouble(val
						.get(start)), Double.parseDouble(val.get(end)), val.get(value));
				Map<String, String> annots = new HashMap<String, String>();
				for (String col : annotCols)
					if (val.get(col) != null) {
						annots.put(col, val.get(col));
					}
				annotCreator.setAnnotations(vr.getRegion(), annots);
				return vr;
			}
		};
	}

	/**
	 * The header must contain Chr, Start, End and VariationType or a CompletionException lists the
	 * missing ones; the TreeSet keeps that list sorted. A missing file yields null.
	 */
	private ValuedGenome<String> loadCNVs(File f) throws UserInputException {
		ExplicitAnnotationMap.Creator<ChromosomeRegion> annotCreator =
				new ExplicitAnnotationMap.Creator<ChromosomeRegion>(false);
		try {
			ValuedGenome<String> result;
			if (f.exists()) {
				TabbedKeyValueStream stream = new TabbedKeyValueStream(f, true);

				String[] columns = new String[] {
						"Reference",
						"Method/platform",
						CnvAnnotTableModel.GAIN,
						CnvAnnotTableModel.LOSS,
						"TotalGainLossInv",
						"PubMedID",
						"VariationID",
						"SampleSize" };

				Set<String> headerKeys = stream.keys();

				Set<String> missingColumns = new TreeSet<String>(Arrays.asList(new String[] {
						CNV_CHR, CNV_START, CNV_END, CNV_VARIATION_TYPE }));

				missingColumns.removeAll(headerKeys);

				if (missingColumns.size() > 0) {
					throw new CompletionException("Incorrect format for CNV file \"" + f.getPath()
							+ "\"." + "\nMissing required column(s) " + missingColumns
							+ ".\nDelete the file from the customcnv folder"
							+ " or correct it and restart Nexus");
				}
				result = create(stream,
						cnvParser(CNV_CHR, CNV_START, CNV_END, CNV_VARIATION_TYPE, columns, annotCreator),
						false);
			} else
				result = null;
			return result;
		} finally {
			// Runs even when loading throws, so the CNV annotation map always matches the latest
			// load attempt.
			cnvAnnotTableModel = annotCreator.create();
		}
	}

	/**
	 * An exact hit on boundary i gives chromosome i. A miss returns -(insertion point) - 1, so
	 * -ind - 2 is the chromosome before the insertion point: with [0, 100, 150, 180], 120 gives -3
	 * and then 1. Positions before 0 clamp to 0, and 180 or beyond clamps to the last chromosome.
	 */
	public int getChromosomeIndexAtPosition(double pos) {
		int ind = Arrays.binarySearch(boundaries, pos);
		if (ind < 0) ind = -ind - 2;
		if (ind < 0) ind = 0;
		else if (ind >= chromosomes.length) ind = chromosomes.length - 1;
		return ind;
	}

	@Override
	public ChromosomeInfo getChromosomeFromGenomePosition(double pos) {
		return chromosomes[getChromosomeIndexAtPosition(pos)];
	}

	@Override
	public double genomeSize() {
		return boundaries[chromosomes.length];
	}

	@Override
	public long autosomeSize() {
		// Adds each autosome's length as the difference of its two boundaries, each truncated to
		// long before subtracting.
		long autosomeSize = 0;
		for (String autosomeName : autosomeChromosomeNames) {
			autosomeSize += (long) boundaries[getChromosomeIndex(autosomeName) + 1]
					- (long) boundaries[getChromosomeIndex(autosomeName)];
		}
		return autosomeSize;
	}

	/**
	 * Replaces the gene sets with a fresh load whose progress updates are absorbed.
	 */
	private void loadExternalGeneSets() {
		externalGeneSets = new ExternalGeneSets();
		externalGeneSets.load(new AbsorbingProgressDone());
	}

	public ExternalGeneSets getExternalGeneSets() {
		// A new selection is read on each call, and the gene sets are reloaded whenever the loaded
		// collection names differ from the selected names.
		SelectedExternalGeneSets selExtGeneSets = new SelectedExternalGeneSets();
		if (!externalGeneSets.getSetCollections().keySet().equals(
				selExtGeneSets.getSelectedGeneSetNames())) {
			loadExternalGeneSets();
		}
		return externalGeneSets;
	}

	@Override
	public ExplicitAnnotationMap<String> getExternalAnnotationMap() {
		return extAnnotModel;
	}

	public ExplicitAnnotationMap<ChromosomeRegion> getCnvAnnotMap() {
		return cnvAnnotTableModel;
	}

	public Properties getWebBases() {
		return webBases;
	}

	@Override
	public Map<String, String> getGeneBasesAsMap() {
		// The gene-base and onco-gene-base lookups are not provided here and always throw.
		throw new UnsupportedOperationException("Method getGeneBasesAsMap is unsupported for legacy organism.");
	}

	@Override
	public Map<String, String> getOncoGeneBasesAsMap() {
		throw new UnsupportedOperationException("Method getOncoGeneBasesAsMap is unsupported for legacy organism.");
	}

	@Override
	public String getDefaultGeneBase() {
		throw new UnsupportedOperationException("Unsupported method for legacy organism.");
	}

	@Override
	public String getDefaultOncoGeneBase() {
		throw new UnsupportedOperationException("Unsupported method for legacy organism.");
	}

	public Properties getRegionBases() {
		return regionBases;
	}

	@Override
	public Map<String, String> getRegionBasesAsMap() {
		// Always null; the region bases are available only as Properties through getRegionBases.
		return null;
	}

	public Properties getCNVLinks() {
		return cnvLinks;
	}

	private ValuedGenome<String> loadMiRNAs(File f) {
		// Column 0 gets "chr" prepended and must match a cytoband name exactly, columns 3 and 4
		// are start and end, and the value is cut from column 8 between ID=" and the last double
		// quote, e.g. ID="m1" gives m1. Rows with nine or fewer columns are skipped, and a read
		// failure gives an empty genome.
		ValuedRegionListBuilder<String> regions = ValuedRegionLists.create(this);
		if (!f.exists()) return new ValuedGenome<String>(regions.extract());
		final int CHROM, START, END, DATA;
		CHROM = 0;
		START = 3;
		END = 4;
		DATA = 8;
		String[][] entries = null;
		try {
			entries = TabbedReader.getAll(f.getPath());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return new ValuedGenome<String>(regions.extract());
		}
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].length > DATA) {
				try {
					String chrom = "chr" + entries[i][CHROM];
					Integer intChr = nameToInd.get(chrom);
					if (intChr != null) {
						double start = Double.parseDouble(entries[i][START]);
						double end = Double.parseDouble(entries[i][END]);
						String mixedUpValue = entries[i][DATA];
						int ind = mixedUpValue.indexOf("ID=\"");
						if (ind >= 0) {
							String val = new String(mixedUpValue.substring(ind + 4, mixedUpValue
									.lastIndexOf('"')));
							regions.add(ValuedRegions.create(intChr, start, end, val));
						}
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		return new ValuedGenome<String>(regions.extract());
	}

	public String[] getGeneTranscripts(String geneName, ChromosomeRegion region) {
		// Same result as getGeneTranscriptNames.
		return geneTranscriptData.getGeneTranscriptNames(geneName, region);
	}

	@Override
	public List<GeneTranscriptRecord> getGeneTranscriptRecords(String geneName, ChromosomeRegion region) {
		return geneTranscriptData.getGeneTranscriptRecords(geneName, region);
	}

	@Override
	public ValuedRegionList<String> getTranscriptExons(String geneName, String transcript,
			ChromosomeRegion region) {
		return geneTranscriptData.getTranscriptExons(geneName, transcript, region);
	}

	@Override
	public CanonicalGeneTranscriptData getGeneCanonicalTranscript() {
		throw new UnsupportedOperationException("Method getGeneBasesAsMap is unsupported for legacy organism.");
	}

	@Override
	public Collection<String> ensemblRefseqTranscriptMapping(String ensTranscriptId) {
		throw new UnsupportedOperationException("Method ensemblRefseqTranscriptMapping is unsupported for legacy organism.");
	}

	public File getAffyCelInfoDir() {
		// Paths inside the build folder; whether they exist is not checked.
		return new File(baseFile, "AffyCel");
	}

	public File getSystematicCorrectionDir() {
		return new File(baseFile, "SystematicCorrection");
	}

	public int getDirection(String geneName, String transcript) {
		return geneTranscriptData.getDirection(geneName, transcript);
	}

	public ValuedRegionList<String> getMethylAffectedGenes(ChromosomeRegion[] regions, double upDown) {
		return geneTranscriptData.getMethylAffectedGenes(regions, upDown);
	}

	@Override
	public PARRegionData getPARRegionData() {
		// A new empty PAR description is built on each call.
		return new EmptyPARRegionData(this);
	}

	@Override
	public ArrayList<String> mitoGenes() {
		throw new UnsupportedOperationException("Method getMitoGenes is unsupported for legacy organism.");
	}

	@Override
	public OrganismInfo getBaseOrganism() {
		// There is no separate base organism, so the instance answers for itself.
		return this;
	}

	@Override
	public boolean hasChrM() {
		// These chromosome structure queries always answer false, whatever region is passed.
		return false;
	}

	@Override
	public boolean hasExtraChromStructureData() {
		return false;
	}

	@Override
	public boolean overlapsAvailableCentromeres(ChromosomeRegion region) {
		return false;
	}

	@Override
	public boolean overlapsAvailableLeftTelomeres(ChromosomeRegion region) {
		return false;
	}

	@Override
	public boolean overlapsAvailableRightTelomeres(ChromosomeRegion region) {
		return false;
	}

}
