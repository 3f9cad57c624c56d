package legacy.bd.nexus.process;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.io.Columnizers;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.IlluminaKeyValueStream;
import legacy.bd.nexus.io.probeloader.IlluminaProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderHelpter;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

/**
 * Splits Illumina final report files, which hold many samples one after another, into the "raw"
 * log R ratio and "raw_snps" B allele frequency results of each sample; a matched normal goes to
 * "matched_raw" and "matched_raw_snps". Each file is read once for all its samples. Probes are
 * placed by the report's Chr and Position columns, or by the sample's probe mapping when the
 * report has none.
 */
public class IlluminaBatchLoader {
	public static final String SAMPLE_ID = "Sample ID";
	public static final String SAMPLE_NAME = "Sample Name";
	public static final String SNP_NAME = "SNP Name";
	public static final String CHR = "Chr";
	public static final String POSITION = "Position";
	public static final String LOG_R_RATIO = "Log R Ratio";

	private static final String FILE = "File";
	private static final String FILE_SAMPLE = "File Sample";

	/**
	 * True when the descriptor names a matched normal file.
	 */
	public static boolean hasMatch(Map<String, String> params) {
		// Any key starting with the matched-file key counts; an empty value does not.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey().startsWith(Sample.MATCHED_FILE) && e.getValue() != null && e.getValue().length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns false when some sample, or a required matched normal, was not found in its file;
	 * the samples found are saved all the same.
	 */
	public boolean batchLoad(List<Sample> samples, boolean matchRequired, Progress progress) {
		// Linked maps keep files in first-mention order, so they are split in the order the
		// samples were given.
		Map<String, Map<String, Sample>> byFile = new LinkedHashMap<String, Map<String, Sample>>();
		Map<String, Map<String, Sample>> matchedByFile = new LinkedHashMap<String, Map<String, Sample>>();
		boolean complete = true;
		// A sample without a file stops the whole batch before any file is read.
		for (Sample s : samples) {
			Map<String, String> params = s.descriptor().parameters;
			String file = params.get(FILE);
			if (file == null || file.length() == 0)
				throw new CompletionException(AbstractCGHProcess.fieldNotSpecifiedMessage("Illumina", s.name(), FILE));
			add(byFile, file, fileSampleId(s), s);
			if (hasMatch(params)) {
				String matchedId = params.get(Sample.MATCHED_SAMPLE);
				// Without a matched sample id, the normal is looked up under the sample's own
				// name.
				add(matchedByFile, params.get(Sample.MATCHED_FILE), matchedId == null ? s.name() : matchedId, s);
			} else if (matchRequired) {
				// A missing matched normal marks the batch incomplete but does not stop it.
				complete = false;
			}
		}
		// Each file gets an equal share of the progress: with two sample files and one matched
		// file, each takes a third.
		double total = byFile.size() + matchedByFile.size();
		int done = 0;
		for (Map.Entry<String, Map<String, Sample>> e : byFile.entrySet()) {
			complete &= split(new File(e.getKey()), e.getValue(), "raw", "raw_snps",
				new MapProgress(progress, done++ / total, 1 / total));
		}
		for (Map.Entry<String, Map<String, Sample>> e : matchedByFile.entrySet()) {
			complete &= split(new File(e.getKey()), e.getValue(),
				IlluminaProbeLoader.MATCHED_RAW, IlluminaProbeLoader.MATCHED_RAW_SNPS,
				new MapProgress(progress, done++ / total, 1 / total));
		}
		progress.setText("Splitting finished");
		return complete;
	}

	/**
	 * Two samples under the same id in one file keep only the last one.
	 */
	private static void add(Map<String, Map<String, Sample>> byFile, String file, String id, Sample s) {
		Map<String, Sample> ofFile = byFile.get(file);
		if (ofFile == null) {
			ofFile = new HashMap<String, Sample>();
			byFile.put(file, ofFile);
		}
		ofFile.put(id, s);
	}

	/**
	 * The id under which the report lists the sample, kept by the loader dialog as "File Sample
	 * ID" or "File Sample Name"; the sample name otherwise.
	 */
	private static String fileSampleId(Sample s) {
		// The first non-empty "File Sample" parameter wins, whatever follows the prefix.
		for (Map.Entry<String, String> e : s.descriptor().parameters.entrySet()) {
			if (e.getKey().startsWith(FILE_SAMPLE) && e.getValue() != null && e.getValue().length() > 0)
				return e.getValue();
		}
		return s.name();
	}

	/**
	 * Reads the report once; rows of one sample follow each other, and a sample is saved when its
	 * rows end. Returns false when a wanted sample had no rows.
	 */
	private boolean split(File file, Map<String, Sample> wanted, String cnKey, String snpKey, Progress progress) {
		progress.setText("Splitting file: " + file.getName());
		IlluminaKeyValueStream in = new IlluminaKeyValueStream(file);
		try {
			Set<String> keys = in.keys();
			// Sample ID is preferred when the report has both id columns.
			String idCol = keys.contains(SAMPLE_ID) ? SAMPLE_ID : SAMPLE_NAME;
			// The columns are checked before any row is read, so a report lacking one saves
			// nothing.
			if (!keys.contains(idCol) || !keys.contains(LOG_R_RATIO) || !keys.contains(IlluminaProbeLoader.B_ALLELE_FREQ))
				throw new CompletionException(file.getPath() + "\ndoesn't contain the " + SAMPLE_ID + ", " + LOG_R_RATIO +
					" and " + IlluminaProbeLoader.B_ALLELE_FREQ + " columns.");
			boolean positioned = keys.contains(CHR) && keys.contains(POSITION);
			// A copy, so found samples can be removed and those never found are what is left.
			Map<String, Sample> remaining = new HashMap<String, Sample>(wanted);
			String currentId = null;
			Sample current = null;
			Map<String, ChromosomeRegion> mapping = null;
			ValuedRegionListBuilder<Double> lrrs = null, bafs = null;
			for (Map<String, String> row : in) {
				String id = row.get(idCol).trim();
				// Rows of a sample must be contiguous: a second run of the same id finds nothing
				// left in remaining and is skipped.
				if (!id.equals(currentId)) {
					if (current != null)
						save(current, lrrs, bafs, cnKey, snpKey);
					currentId = id;
					current = remaining.remove(id);
					if (current != null) {
						lrrs = ValuedRegionLists.create();
						bafs = ValuedRegionLists.create();
						// The probe mapping depends on the sample's organism and parameters, so it
						// is fetched again for each sample.
						if (!positioned)
							mapping = ProbeLoaderHelpter.getProbeMapper(current.organism(), current.processingParameters()).getMapping();
					}
					progress.setProgress(in.getProgress());
				}
				if (current == null)
					continue;
				// Rows of ids not wanted are skipped above, so region, lrrs and bafs are always
				// set here.
				ChromosomeRegion region = positioned ? region(row) : mapping.get(row.get(SNP_NAME));
				// Probes with no place are dropped for both values.
				if (region == null)
					continue;
				// The two values are kept apart: a row with only one readable value still gives
				// that one.
				Double lrr = parse(row.get(LOG_R_RATIO));
				if (lrr != null)
					lrrs.add(ValuedRegions.create(region, lrr.doubleValue()));
				Double baf = parse(row.get(IlluminaProbeLoader.B_ALLELE_FREQ));
				if (baf != null)
					bafs.add(ValuedRegions.create(region, baf.doubleValue()));
			}
			// The last sample has no following id to trigger its save.
			if (current != null)
				save(current, lrrs, bafs, cnKey, snpKey);
			progress.setProgress(1.0);
			// Missing samples do not stop the file; the ones found are already saved.
			return remaining.isEmpty();
		} finally {
			in.close();
		}
	}

	private static ChromosomeRegion region(Map<String, String> row) {
		String chr = row.get(CHR).trim();
		// Bare chromosome names such as "7" become "chr7"; names already prefixed are kept.
		if (!chr.startsWith("chr"))
			chr = "chr" + chr;
		try {
			double pos = Double.parseDouble(row.get(POSITION).trim());
			// A probe is a region of zero length at its position.
			return ChromosomeRegion.create(chr, pos, pos);
		} catch (NumberFormatException nfe) {
			return null;
		} catch (DataCheckException dce) {
			// chromosomes such as XY, MT or 0 are not placed
			return null;
		}
	}

	private static Double parse(String val) {
		if (val == null)
			return null;
		try {
			double d = Double.parseDouble(val.trim());
			// NaN is dropped like unparsable text, so it never reaches the saved results.
			return Double.isNaN(d) ? null : d;
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	private static void save(Sample sample, ValuedRegionListBuilder<Double> lrrs, ValuedRegionListBuilder<Double> bafs,
			String cnKey, String snpKey) {
		sample.save(cnKey, lrrs.extract(), ValuedRegionIO.doubleColumnizer);
		sample.save(snpKey, bafs.extract(),
			new ValuedRegionIO.VRColumnizer<Double>(Columnizers.doubleColumnizer(IlluminaProbeLoader.B_ALLELE_FREQ)));
	}
}
