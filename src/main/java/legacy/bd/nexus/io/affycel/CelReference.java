/*
 * Builds a zipped reference file (".cnf") from a set of microarray samples, and applies it to one
 * new sample to produce copy-number log2 ratios and normalized B allele frequencies. `create`
 * pairs CEL and CHP files by sample name and writes several entries into one zip: the probe set
 * definitions, the chromosome locations, a quantile profile over non-sex-chromosome probes, the
 * per-probe effects and reference probe set intensities from median polish, and the per-SNP
 * genotype cluster centers. `process` reads those entries back from the reference named after the
 * sample's chip type and repeats the steps in the same order on one sample. Both sides rely on one
 * flat probe order taken from the definitions: for each probe set, its A probes and then its B
 * probes.
 */
package legacy.bd.nexus.io.affycel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.math.regression.RobustRegression;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

/**
 * Holds only static methods; the tag constants name zip entries shared by the writing side
 * (create) and the reading side (process), so renaming one stops existing reference files from
 * being read.
 */
public class CelReference {
	
	// where things are in the zip file
	private static final String PROFILE_TAG = "profile.dat";
	
	private static final String CDF_TAG = "probeset_definitions.dat";
	
	private static final String PROBE_EFFECTS_TAG = "probe_effects.dat";
	
	private static final String REGIONS_TAG = "chromosome_regions.dat";
	
	private static final String PROBESET_INTENSITIES_TAG = "probeset_intensities.dat";
	
	private static final String B_ALLELE_CLUSTERS_TAG = "b_allele_freq_clusters.dat";
	
	/**
	 * When true, computeProbeEffects takes the reference intensity of an X probe set only from
	 * female samples and of a Y probe set only from male samples, instead of from all samples.
	 */
	private static final boolean EXCLUDE_SEX_CHROMOSOMES = true;
	
	/**
	 * Row indices into the two-row probe set value arrays: row FIRST holds each probe set's
	 * A-probe median and row SECOND its B-probe median.
	 */
	private static final int FIRST = 0;
	
	private static final int SECOND = 1;
	
	/**
	 * Returns copy-number log2 ratios as first and B allele frequencies as second, or null as soon
	 * as progress reports cancellation between steps; the steps must run in this order because
	 * each one rewrites the same probe array that the next step reads.
	 */
	public static Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> process(File celFile, File referenceDir,
	        Progress progr) throws IOException {
		final String sref = "Cel Reference: ";
		CelData cel = new CelData(celFile);
		float[] data = cel.probes;

		progr.setText(sref + "norm file");
		// Throws CompletionException rather than returning when the reference for this chip type
		// is absent, so nothing below runs without a reference.
		final File normFile = getNormFile(cel.chipType, referenceDir);
		if (progr.isCancelled()) {
			return null;
		}

		progr.setText(sref + "CDF data");
		final CDFData cdf = getCDFData(normFile);
		progr.setText(sref + "load regions");
		final ChromosomeRegion[] regions = loadRegions(normFile);
		if (progr.isCancelled()) {
			return null;
		}

		progr.setText(sref + "quantile normalize");
		// Probe sets with no known region are kept as non-sex probes, so unplaced probes still
		// take part in normalization.
		final int[] nonSexProbes = nonSexProbes(cdf, regions);
		quantileNormalize(data, nonSexProbes, normFile);
		if (progr.isCancelled()) {
			return null;
		}

		progr.setText(sref + "adjust probe values");
		// Only the CelData reference is dropped; data still points at its probe array, which the
		// next steps change in place.
		cel = null;
		adjustProbeValues(data, cdf, normFile);
		if (progr.isCancelled()) {
			return null;
		}

		progr.setText(sref + "probeset values");
		// Collapses probe intensities to one A median and one B median per probe set; from here on
		// only these medians are used.
		final float[][] probeSetValues = getProbeSetValues(data, cdf);
		if (progr.isCancelled()) {
			return null;
		}
		data = null;

		progr.setText(sref + "CN values");
		final ValuedRegionList<Double> cnvals = createCNVals(probeSetValues, regions, cdf, normFile);
		if (progr.isCancelled()) {
			return null;
		}

		progr.setText(sref + "SNP values");
		final ValuedRegionList<Double> snpvals = createSNPVals(probeSetValues, regions, cdf, normFile);

		return Pair.create(cnvals, snpvals);
	}

	/**
	 * The reference is looked up purely by chip type, for example chip type "abc" maps to
	 * "abc.cnf" inside referenceDir.
	 */
	private static File getNormFile(String chipType, File referenceDir) {
		final File f = new File(referenceDir, chipType + ".cnf");
		if (!f.exists()) {
			throw new CompletionException("No reference file for chip type " + chipType + ", expected file\n"
			        + f.getPath()
			        + "\ndoes not exist. Or if this is a Affymetrix 2.7M CEL file please process it using\n" +
			        "Affymetrix's ChAS software and load the CYCHP files into Nexus.");
		}
		return f;
	}

	/**
	 * Maps a B allele frequency linearly onto [0, 1] using the AA, AB and BB reference cluster centers.
	 */
	private static double normalizedBAlleleFreq(double nominalBAlleleFreq, double aa, double ab, double bb) {
		// A missing heterozygous center falls back to the midpoint of the two homozygous centers.
		if (Double.isNaN(ab)) {
			ab = (aa + bb) / 2.0;
		}

		boolean aaNaN = Double.isNaN(aa);
		boolean bbNaN = Double.isNaN(bb);

		if (aaNaN && bbNaN) {
			return Double.NaN;
		} else if (aaNaN) {
			// When aa is missing it is mirrored from bb about ab and floored at 0; for example,
			// bb=0.9 and ab=0.5 give aa=0.1. The bb case below is mirrored the same way and capped
			// at 1.
			aa = Math.max(0, 2 * ab - bb);
		} else if (bbNaN) {
			bb = Math.min(1.0, 2 * ab - aa);
		}
		// The frequency is clipped to [aa, bb], but the branch below uses the unclipped value; for
		// example aa=0.1, ab=0.5, bb=0.9 and a nominal 0.7 give the line through (0.5, 0.5) and
		// (0.9, 1.0), slope 1.25 and intercept -0.125, so 0.75, while a nominal 0.3 uses (0.1,
		// 0.0) and gives 0.25.
		double clippedBAlleleFreq = Math.max(aa, Math.min(bb, nominalBAlleleFreq));

		double y1 = 0.5;
		double x1 = ab;
		double y2;
		double x2;
		if (nominalBAlleleFreq > ab) {
			y2 = 1.0;
			x2 = bb;
		} else {
			y2 = 0.0;
			x2 = aa;
		}

		// x2 equals x1 only when a homozygous center coincides with ab, which the ordering check
		// in createSNPVals excludes for finite values.
		double m = (y2 - y1) / (x2 - x1);
		double c = (y1 * x2 - y2 * x1) / (x2 - x1);
		return m * (clippedBAlleleFreq) + c;
	}

	/**
	 * The clusters entry holds three doubles for each probe set with a non-empty B probe list, in
	 * definition order, so this loop must skip probe sets without B probes exactly as
	 * createBAlleleFile skipped them when writing.
	 */
	private static ValuedRegionList<Double> createSNPVals(float[][] probeSetValues, ChromosomeRegion[] regions,
	        CDFData cdf, File normFile) throws IOException {
		DataInputStream in = getDataInputStream(normFile, B_ALLELE_CLUSTERS_TAG);
		int count = 0;
		for (int i = 0; i < cdf.perfectMatchProbesB.size(); i++) {
			if (cdf.perfectMatchProbesB.get(i).length > 0) {
				count++;
			}
		}
		ValuedRegionListBuilder<Double> result = ValuedRegionLists.<Double> create(count);
		System.err.println("snp probeSet count = " + count);
		int badReferenceCount = 0;
		for (int i = 0; i < cdf.perfectMatchProbesB.size(); i++) {
			if (cdf.perfectMatchProbesB.get(i).length > 0) {
				double aa = in.readDouble();
				double ab = in.readDouble();
				double bb = in.readDouble();
				int nanRefs = 0;
				nanRefs += Double.isNaN(aa) ? 1 : 0;
				nanRefs += Double.isNaN(ab) ? 1 : 0;
				nanRefs += Double.isNaN(bb) ? 1 : 0;

				double newEstimate;
				// make sure the values are ordered properly, if not than don't normalize.
				if (!(aa >= ab) && !(ab >= bb) && !(aa >= bb) && nanRefs < 2) {
					// B share of the summed signal, computed in double; for example A=300 and
					// B=100 give 0.25.
					double nominalBAlleleFreq = probeSetValues[SECOND][i]
					        / ((double) probeSetValues[FIRST][i] + probeSetValues[SECOND][i]);
					newEstimate = normalizedBAlleleFreq(nominalBAlleleFreq, aa, ab, bb);
					if (newEstimate > 1.01) {
						normalizedBAlleleFreq(nominalBAlleleFreq, aa, ab, bb);
					}
				} else {
					newEstimate = Double.NaN;
					badReferenceCount++;
				}

				// Probe sets with an unrecognized chromosome, or whose estimate came out NaN or
				// infinite, are left out of the result.
				if (regions[i] != null && Misc.isFinite(newEstimate)) {
					result.add(ValuedRegions.<Double> create(regions[i], newEstimate));
				}
			}
		}
		ValuedRegionList<Double> finalResult = result.extract();
		System.err.append("snp count output = " + finalResult.size());
		System.err.append("bad reference count = " + badReferenceCount);
		in.close();
		return finalResult;
	}

	/**
	 * For each placed probe set, SNP sets sum their A and B medians and other sets use the A
	 * median; the log2 ratio against the reference intensity is kept only when finite, so zero,
	 * negative or NaN inputs drop the probe set; for example 200 against 100 gives 1.0.
	 */
	private static ValuedRegionList<Double> createCNVals(float[][] probeSetValues, ChromosomeRegion[] regions,
	        CDFData cdf, File normFile) throws IOException {
		float[] normValues = readArrayFromZip(normFile, PROBESET_INTENSITIES_TAG);
		ValuedRegionListBuilder<Double> result = ValuedRegionLists.<Double> create(normValues.length);
		double log2 = Math.log(2.0);
		for (int i = 0; i < normValues.length; i++) {
			if (regions[i] != null) {
				float val = probeSetValues[FIRST][i] + (cdf.isSnp(i) ? probeSetValues[SECOND][i] : 0);
				double lograt = Math.log((double) val / normValues[i]) / log2;
				if (Misc.isFinite(lograt)) {
					result.add(ValuedRegions.<Double> create(regions[i], lograt));
				}
			}
		}
		return result.extract();
	}

	/**
	 * Reads the count and then one chromosome name, start and end per probe set, in definition
	 * order, so index i matches probe set i everywhere else.
	 */
	private static ChromosomeRegion[] loadRegions(File normFile) throws IOException {
		OrganismInfo org = ChromosomeRegion.getStaticOrganism();
		DataInputStream in = getDataInputStream(normFile, REGIONS_TAG);
		int size = in.readInt();
		ChromosomeRegion[] result = new ChromosomeRegion[size];
		for (int i = 0; i < size; i++) {
			// Names are stored without the prefix; unannotated probe sets were written with an
			// empty name, which becomes "chr" here.
			String chrom = "chr" + in.readUTF();
			double start = in.readDouble(), end = in.readDouble();
			if (org.isValidChromosomeName(chrom)) {
				int chrInd = org.getChromosomeIndex(chrom);
				result[i] = new ChromosomeRegion(org, chrInd, start, end);
			} else {
				// A null entry marks a probe set with no usable location; every later stage checks
				// for it.
				result[i] = null;
			}
		}
		in.close();
		return result;
	}

	private static CDFData getCDFData(File normFile) throws IOException {
		DataInputStream in = getDataInputStream(normFile, CDF_TAG);
		CDFData cdf = CDFData.fromSerialized(in);
		in.close();
		return cdf;
	}

	/**
	 * Both rows are indexed by probe set, with the same length as the definitions list.
	 */
	private static float[][] getProbeSetValues(float[] probeValues, CDFData cdf) {
		float[][] result = new float[2][cdf.perfectMatchProbesA.size()];
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			result[FIRST][i] = median(probeValues, cdf.perfectMatchProbesA.get(i));
			result[SECOND][i] = median(probeValues, cdf.perfectMatchProbesB.get(i));
		}
		return result;
	}

	private static float median(float[] allvalues, int[] inds) {
		float[] tmp = new float[inds.length];
		for (int i = 0; i < inds.length; i++) {
			tmp[i] = allvalues[inds[i]];
		}
		return Array.finiteMedian(tmp);
	}

	/**
	 * probeAdjustments is a flat array in the order A probes then B probes per probe set, the same
	 * order in which writeProbes and computeProbeEffects laid it out, and ind walks it in step, so
	 * changing the loop order here misaligns every effect.
	 */
	private static void adjustProbeValues(float[] probeValues, CDFData cdf, File normFile) throws IOException {
		float[] probeAdjustments = readArrayFromZip(normFile, PROBE_EFFECTS_TAG);
		int ind = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			for (int pi : cdf.perfectMatchProbesA.get(i)) {
				probeValues[pi] -= probeAdjustments[ind++];
			}
			for (int pi : cdf.perfectMatchProbesB.get(i)) {
				probeValues[pi] -= probeAdjustments[ind++];
			}
		}
	}

	/**
	 * The sample goes through the same QuantileAggregator.reshapeBasedOnSubset call with a non-sex
	 * subset as each reference sample did in normalize, and callers read probeValues afterwards as
	 * the normalized values.
	 */
	private static void quantileNormalize(float[] probeValues, int[] nonSexProbes, File normFile) throws IOException {
		final float[] profile = readArrayFromZip(normFile, PROFILE_TAG);
		// exclude sex chroms from normalization
		QuantileAggregator.reshapeBasedOnSubset(profile, probeValues, nonSexProbes);
	}

	/**
	 * Reads the format produced by write: an int count followed by that many floats.
	 */
	private static float[] readArray(DataInputStream in) throws IOException {
		int size = in.readInt();
		float[] result = new float[size];
		for (int i = 0; i < size; i++) {
			result[i] = in.readFloat();
		}
		return result;
	}

	/**
	 * Opens the zip file and positions the stream at the named entry.
	 */
	private static ZipInputStream getStream(File f, String entryName) throws IOException {
		// Each call opens the zip afresh and skips forward entry by entry, so entries can be read
		// in any order, at the cost of rescanning the file each time.
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
		for (ZipEntry ze = zin.getNextEntry(); !ze.getName().equals(entryName); ze = zin.getNextEntry()) {
		}
		return zin;
	}

	/**
	 * The caller owns the returned stream and must close it, which also closes the underlying zip
	 * stream and file.
	 */
	private static DataInputStream getDataInputStream(File f, String entryName) throws IOException {
		ZipInputStream zin = getStream(f, entryName);
		return new DataInputStream(new BufferedInputStream(zin));
	}

	/**
	 * Opens, reads and closes one float array entry in a single call.
	 */
	private static float[] readArrayFromZip(File f, String entry) throws IOException {
		DataInputStream in = getDataInputStream(f, entry);
		float[] result = readArray(in);
		in.close();
		return result;
	}

	/**
	 * Writes the zip entries in this order: definitions, locations, profile, probe effects, probe
	 * set intensities, B allele clusters; each stage after the profile reads the per-sample
	 * temporary files produced by the stage before it.
	 */
	public static File create(File cdfFile, List<File> annotFiles, List<File> sourceDirs, String outDirectory,
	        String outFilename, Progress progress) throws IOException {
		if (!cdfFile.exists() || cdfFile.isDirectory()) {
			throw new IllegalArgumentException("cdf file does not exist or is directory");
		}
		// CEL and CHP lists are sorted the same way so that position i refers to the same sample
		// in both, which createBAlleleFile depends on when it pairs call stream i with probe
		// stream i.
		Comparator<File> fileComparator = new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
		List<File> chpFiles = getFiles(sourceDirs, ".chp");
		Collections.sort(chpFiles, fileComparator);
		List<File> celFiles = getFiles(sourceDirs, ".cel");
		Collections.sort(celFiles, fileComparator);
		ensureMatch(celFiles, chpFiles);

		progress.setText("Loading cdf file");
		CDFData cdf = new CDFData(cdfFile);

		progress.setText("writing cdf info");
		File outputFile;

		// A name counts as given only when it is non-blank; for example directory "out" with a
		// blank filename yields "out/<chipType>.cnf".
		boolean validOutDir = (outDirectory != null && !"".equals(outDirectory.trim()));
		boolean validOutFilename = (outFilename != null && !"".equals(outFilename.trim()));

		if (validOutDir && validOutFilename) {
			outputFile = new File(outDirectory, outFilename + ".cnf");
		} else if (!validOutDir && validOutFilename) {
			outputFile = new File(outFilename + ".cnf");
		} else if (validOutDir && !validOutFilename) {
			outputFile = new File(outDirectory, cdf.chipType + ".cnf");
		} else {
			outputFile = new File(cdf.chipType + ".cnf");

		}
		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile
		        .getAbsoluteFile())));
		writeCDFInfo(zout, cdf);
		System.err.println("CDF info written");
		progress.setText("writing probe locations");
		Pair<BitSet, BitSet> sexChromSets = writeLocations(zout, annotFiles, cdf);
		System.err.println("locations written");
		BitSet xSet = sexChromSets.first;
		BitSet ySet = sexChromSets.second;

		progress.setText("creating call files");
		// Produces one temporary file per CHP, holding one genotype byte per probe set that has B
		// probes.
		List<File> callFiles = createCallFiles(chpFiles, cdf);

		progress.setText("creating profile");
		int[] nonSexProbes = nonSexProbes(cdf, xSet, ySet);
		float[] profile = createProfile(celFiles, nonSexProbes, 10000);
		progress.setText("writing profile");
		writeArray(zout, profile, PROFILE_TAG);
		progress.setText("normalizing");
		// Each CEL is normalized against the profile just written, and its perfect match values go
		// to a temporary file, plus two gender scores per sample.
		Pair<List<File>, List<double[]>> normResult = normalize(cdf, celFiles, profile, nonSexProbes, xSet, ySet);
		nonSexProbes = null;
		profile = null;
		List<File> normedProbeFiles = normResult.first;
		// The first array holds the male sample indices and the second the female ones, both as
		// positions in the sorted CEL list.
		Pair<int[], int[]> genders = inferGenders(normResult.second);
		System.err.println("cels normalized");
		progress.setText("computing probe effects");
		Pair<float[], float[]> probeEffects = computeProbeEffects(cdf, normedProbeFiles, xSet, ySet, genders.first,
		        genders.second);
		genders = null;
		System.err.println("probe effects computed");
		writeArray(zout, probeEffects.first, PROBE_EFFECTS_TAG);
		System.err.println("probe effects written");
		writeArray(zout, probeEffects.second, PROBESET_INTENSITIES_TAG);
		System.err.println("probeset intensities written");
		progress.setText("creating b-allele info");
		createBAlleleFile(callFiles, normedProbeFiles, probeEffects.first, cdf, zout);
		System.err.println("B allele stuff written");
		zout.close();
		System.err.println("File " + outputFile.getAbsolutePath() + " created");
		return outputFile;
	}

	/**
	 * val[0] is the X score ratio from computeGenderStats; a sample is called female only when it
	 * exceeds 0.82, so a NaN score falls into males.
	 */
	private static Pair<int[], int[]> inferGenders(List<double[]> genders) {
		List<Integer> males = new ArrayList<Integer>();
		List<Integer> females = new ArrayList<Integer>();
		for (int i = 0; i < genders.size(); i++) {
			double[] val = genders.get(i);
			System.err.println("gender score " + i + " " + val[0] + "\t" + val[1]);
			if (val[0] > 0.82) {
				females.add(i);
			} else {
				males.add(i);
			}
		}
		return Pair.create(Lists.toInt(males), Lists.toInt(females));
	}

	/**
	 * The DataOutputStream is flushed rather than closed, because closing it would close the zip
	 * stream and end the whole file.
	 */
	private static void writeArray(ZipOutputStream zout, float[] values, String entryName) throws IOException {
		zout.putNextEntry(new ZipEntry(entryName));
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(zout));
		write(dout, values);
		dout.flush();
		zout.closeEntry();
	}

	/**
	 * Same flush-then-closeEntry rule as writeArray, with the definitions serialized by CDFData.
	 */
	private static void writeCDFInfo(ZipOutputStream zout, CDFData cdf) throws IOException {
		zout.putNextEntry(new ZipEntry(CDF_TAG));
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(zout));
		cdf.serialize(dout);
		dout.flush();
		zout.closeEntry();
	}

	/**
	 * Layout is an int length then each float, which readArray reverses.
	 */
	private static void write(DataOutputStream dout, float[] values) throws IOException {
		dout.writeInt(values.length);
		for (float v : values) {
			dout.writeFloat(v);
		}
	}

	private static List<DataInputStream> createInputStreams(List<File> files) throws IOException {
		List<DataInputStream> result = new ArrayList<DataInputStream>(files.size());
		for (File f : files) {
			result.add(new DataInputStream(new BufferedInputStream(new FileInputStream(f))));
		}
		return result;
	}

	/**
	 * Reads every call file and probe file in lockstep; probeBase tracks where the current probe
	 * set's effects start in the flat effect array, advancing by aSize + bSize per probe set.
	 */
	private static void createBAlleleFile(List<File> callFiles, List<File> normedProbeFiles, float[] probeEffects,
	        CDFData cdf, ZipOutputStream zout) throws IOException {
		List<DataInputStream> calls = createInputStreams(callFiles);
		List<DataInputStream> probes = createInputStreams(normedProbeFiles);
		zout.putNextEntry(new ZipEntry(B_ALLELE_CLUSTERS_TAG));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(zout));
		int probeBase = 0;
		int badBAllelesCount = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			int aSize = cdf.perfectMatchProbesA.get(i).length, bSize = cdf.perfectMatchProbesB.get(i).length;
			double[] scores = computeBAlleleClusters(calls, probes, probeEffects, probeBase, aSize, bSize);
			if (bSize > 0) {
				// only write scores for those where bSize > 0
				for (int j = 0; j < scores.length; j++) {
					out.writeDouble(scores[j]);
				}
				// Counts cluster triples whose centers are out of order; this only feeds the log
				// line below, and createSNPVals later ignores such triples.
				if (scores[0] > scores[SECOND] || scores[SECOND] > scores[2]) {
					badBAllelesCount++;
				}
			}
			probeBase += aSize + bSize;
		}
		System.err.println("Bad B alleles count : " + badBAllelesCount);
		out.flush();
		zout.closeEntry();
	}

	/**
	 * Probe values are read from every sample even when bSize is 0, which keeps each probe stream
	 * positioned at the next probe set; call bytes are read only for probe sets with B probes,
	 * matching what createCallFiles wrote.
	 */
	private static double[] computeBAlleleClusters(List<DataInputStream> callStreams,
	        List<DataInputStream> probeStreams, float[] probeEffects, int probeBase, int aSize, int bSize)
	        throws IOException {
		double[] bAlleleFreq = new double[callStreams.size()];
		for (int i = 0; i < probeStreams.size(); i++) {
			DataInputStream in = probeStreams.get(i);

			double avalue = computeProbeSetValue(in, probeEffects, probeBase, aSize);
			double bvalue = computeProbeSetValue(in, probeEffects, probeBase + aSize, bSize);
			// Per-sample B allele frequency B/(A+B), indexed by sample in the same order as the
			// call streams.
			bAlleleFreq[i] = bvalue / (avalue + bvalue);
		}
		if (bSize > 0) {
			byte[] calls = new byte[callStreams.size()];

			for (int i = 0; i < calls.length; i++) {
				calls[i] = callStreams.get(i).readByte();
			}
			double[][] values = partition(calls, bAlleleFreq);

			double[] result = new double[3];
			for (int i = 0; i < 3; i++) {
				if (values[i] == null) {
					result[i] = Double.NaN;
				} else {
					// Each center is the finite median of the frequencies of the samples with that
					// genotype, and NaN when no sample had it.
					result[i] = Array.finiteMedian(values[i]);
				}
			}
			return result;
		}
		return new double[] { Double.NaN, Double.NaN, Double.NaN };
	}

	/**
	 * Consumes exactly size floats from the stream and subtracts the matching effects starting at
	 * base, then returns their finite median.
	 */
	private static float computeProbeSetValue(DataInputStream probeStream, float[] probeEffects, int base, int size)
	        throws IOException {
		float[] values = new float[size];
		for (int i = 0; i < size; i++) {
			values[i] = probeStream.readFloat() - probeEffects[base + i];
		}
		return Array.finiteMedian(values);
	}

	/**
	 * Groups the B allele frequencies by genotype call; the result holds the groups for calls 6, 8 and 7, or null
	 * where no sample has that call.
	 */
	private static double[][] partition(byte[] calls, double[] bAlleleFreq) {
		Map<Byte, Integer> counts = new HashMap<Byte, Integer>();
		for (byte c : calls) {
			Integer i = counts.get(c);
			if (i == null) {
				i = 0;
			}
			counts.put(c, i + 1);
		}
		Map<Byte, double[]> entries = new HashMap<Byte, double[]>();
		for (byte c : new HashSet<Byte>(counts.keySet())) {
			entries.put(c, new double[counts.get(c)]);
			counts.put(c, 0);
		}
		for (int i = 0; i < calls.length; i++) {
			byte c = calls[i];
			int count = counts.get(c);
			entries.get(c)[count] = bAlleleFreq[i];
			counts.put(c, count + 1);
		}
		return new double[][] { entries.get(Byte.valueOf(GTData.AA)), entries.get(Byte.valueOf(GTData.AB)),
		        entries.get(Byte.valueOf(GTData.BB)) };
	}

	/**
	 * Each file has one byte per probe set with B probes, in definition order; a probe set absent
	 * from the CHP gets NO_CALL, so every file has the same length and stays aligned with the
	 * clusters entry.
	 */
	private static List<File> createCallFiles(List<File> chpFiles, CDFData cdf) throws IOException {
		List<File> result = new ArrayList<File>();
		for (File f : chpFiles) {
			GTData gtd = new GTData(f, cdf);
			Map<String, Integer> locs = Maps.indexMap(gtd.names);
			// Temporary files are removed when the JVM exits, not after use.
			File tmpFile = File.createTempFile("bskc", "dils");
			tmpFile.deleteOnExit();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
			for (int i = 0; i < cdf.perfectMatchProbesB.size(); i++) {
				if (cdf.perfectMatchProbesB.get(i).length > 0) {
					String pname = cdf.probeSetNames.get(i);
					Integer loc = locs.get(pname);
					if (loc != null) {
						out.writeByte(gtd.calls[loc]);
					} else {
						out.writeByte(GTData.NO_CALL);
					}
				}
			}
			out.close();
			result.add(tmpFile);
			System.err.println("created call file " + result.size() + " of " + chpFiles.size());
		}
		return result;
	}

	/**
	 * Throws unless the CEL and CHP sample name sets are equal; when the sets differ at least one
	 * difference is non-empty, so both are logged before the exception.
	 */
	private static void ensureMatch(List<File> celFiles, List<File> chpFiles) {
		Set<String> celnames = getSampleNames(celFiles);
		Set<String> chpnames = getSampleNames(chpFiles);
		if (!celnames.equals(chpnames)) {
			Set<String> celNotChp = new TreeSet<String>(celnames);
			celNotChp.removeAll(chpnames);
			Set<String> chpNotCel = new TreeSet<String>(chpnames);
			chpNotCel.removeAll(celnames);
			if (celNotChp.size() > 0 || chpNotCel.size() > 0) {
				System.err.println("Samples with cel but no chp: " + celNotChp);
				System.err.println("Samples with chp but no cel: " + chpNotCel);
				throw new IllegalArgumentException("cel and chp mismatch.");
			}
		}
	}

	/**
	 * Throws on two files with the same sample name, for example "s1.cel" and "S1.x.cel" do not
	 * clash, but "s1.a.cel" and "s1.b.cel" do.
	 */
	private static Set<String> getSampleNames(List<File> files) {
		TreeSet<String> result = new TreeSet<String>();
		for (File f : files) {
			if (!result.add(getSampleName(f))) {
				throw new IllegalArgumentException("Duplicate entry " + getSampleName(f));
			}
		}
		return result;
	}

	/**
	 * The sample name is the text before the first dot, for example "s1.run2.cel" gives "s1";
	 * files come from getFiles with a dotted suffix, so a dot is always present.
	 */
	private static String getSampleName(File f) {
		String s = f.getName();
		int ind = s.indexOf('.');
		return s.substring(0, ind);
	}

	/**
	 * For each probe set, reads the A group and then the B group from every sample, appends the
	 * per-probe effects from median polish to one flat array, and sums each sample's A and B
	 * summaries into one value per sample; the reference intensity is the finite median of those
	 * values across the chosen samples.
	 */
	private static Pair<float[], float[]> computeProbeEffects(CDFData cdf, List<File> probeValueFiles, BitSet xSet,
	        BitSet ySet, int[] males, int[] females) throws IOException {
		List<DataInputStream> entries = createInputStreams(probeValueFiles);

		// Total probe count across all A and B groups, which is the length of the flat effect
		// array that adjustProbeValues and computeProbeSetValue index.
		int size = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			size += cdf.perfectMatchProbesA.get(i).length;
			size += cdf.perfectMatchProbesB.get(i).length;
		}
		float[] probeEffect = new float[size];
		float[] probeSetValues = new float[cdf.perfectMatchProbesA.size()];
		Arrays.fill(probeSetValues, Float.NaN);

		int iprobe = 0;
		float[] probeSetSampleValues = new float[entries.size()];
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			// first, do the first series of probes.
			int count = cdf.perfectMatchProbesA.get(i).length;
			// Sample sums restart at zero for each probe set; a probe set with empty A and B
			// groups keeps all zeros and adds no effects.
			Arrays.fill(probeSetSampleValues, 0);
			if (count > 0) {
				Triple<Double, double[], double[]> summary = summarizeValues(entries, count);
				for (int j = 0; j < probeSetSampleValues.length; j++) {
					probeSetSampleValues[j] += summary.second[j];
				}
				for (double v : summary.third) {
					probeEffect[iprobe++] = (float) v;
				}
			}
			// now do the the second series of probes.
			count = cdf.perfectMatchProbesB.get(i).length;
			if (count > 0) {
				Triple<Double, double[], double[]> summary = summarizeValues(entries, count);
				for (int j = 0; j < probeSetSampleValues.length; j++) {
					probeSetSampleValues[j] += summary.second[j];
				}
				for (double v : summary.third) {
					probeEffect[iprobe++] = (float) v;
				}
			}
			// probe intensity should be just the final summary values
			if (EXCLUDE_SEX_CHROMOSOMES && xSet.get(i)) {
				// female only on x
				probeSetValues[i] = Array.finiteMedian(Array.apply(probeSetSampleValues, females));
			} else if (EXCLUDE_SEX_CHROMOSOMES && ySet.get(i)) {
				// male only on y
				probeSetValues[i] = Array.finiteMedian(Array.apply(probeSetSampleValues, males));
			} else {
				probeSetValues[i] = Array.finiteMedian(probeSetSampleValues);
			}
			// Logs progress every 1000 probe sets.
			if ((i + 1) % 1000 == 0) {
				System.err.println("effects " + (i + 1) + " of " + cdf.perfectMatchProbesA.size());
			}
		}
		for (DataInputStream e : entries) {
			e.close();
		}
		return Pair.<float[], float[]> create(probeEffect, probeSetValues);
	}

	private static double[][] extractValues(List<DataInputStream> entries, int groupSize) throws IOException {
		double[][] values = new double[entries.size()][groupSize];
		for (int i = 0; i < entries.size(); i++) {
			for (int j = 0; j < groupSize; j++) {
				values[i][j] = entries.get(i).readFloat();
			}
		}
		return values;
	}

	/**
	 * Builds a sample-by-probe matrix from the next groupSize floats of each stream,
	 * median-polishes it, and returns the overall term, one summary per sample and the per-probe
	 * effects.
	 */
	private static Triple<Double, double[], double[]> summarizeValues(List<DataInputStream> entries, int groupSize)
	        throws IOException {
		// for each group (first on A, then on B, etc).
		// dimension is (cel file, probe)
		double[][] values = new double[entries.size()][groupSize];
		for (int i = 0; i < entries.size(); i++) {
			for (int j = 0; j < groupSize; j++) {
				values[i][j] = entries.get(i).readFloat();
			}
		}
		// polish the results.
		Triple<Double, double[], double[]> polish = RobustRegression.medianPolish(values);
		double[] probeSetSummaries = new double[entries.size()];
		double[] scratch = new double[groupSize];

		for (int i = 0; i < entries.size(); i++) {
			for (int j = 0; j < groupSize; j++) {
				// polish.third is indexed by probe, so each sample's summary is the median of its
				// values after the probe effects are removed; for example row [5, 7] with effects
				// [-1, 1] gives [6, 6] and a summary of 6.
				scratch[j] = values[i][j] - polish.third[j];
			}
			probeSetSummaries[i] = Array.finiteMedian(scratch);
		}
		return Triple.<Double, double[], double[]> create(polish.first, probeSetSummaries, polish.third);
	}

	/**
	 * Reads each CEL file a second time, because createProfile kept none of them in memory, and
	 * returns the temporary probe files and gender scores in CEL list order.
	 */
	private static Pair<List<File>, List<double[]>> normalize(CDFData cdf, List<File> celFiles, float[] profile,
	        int[] nonSexProbes, BitSet xSet, BitSet ySet) throws IOException {
		List<File> result = new ArrayList<File>();
		List<double[]> genderStats = new ArrayList<double[]>();
		int count = 0;
		for (File celFile : celFiles) {
			CelData cel = new CelData(celFile);
			float[] probes = cel.probes;
			QuantileAggregator.reshapeBasedOnSubset(profile, probes, nonSexProbes);
			result.add(writeProbes(probes, cdf));
			count++;
			System.err.println("normalized " + count + " of " + celFiles.size());
			// the profile's 95th percentile caps the probe values
			double[] genderScores = computeGenderStats(probes, cdf, xSet, ySet, profile[(int) (0.95 * profile.length)]);
			System.err.println("Gender Scores " + celFile.getName() + "\t" + genderScores[0] + "\t" + genderScores[1]);
			genderStats.add(genderScores);
		}
		return Pair.create(result, genderStats);
	}

	/**
	 * Counts the non-sex probes first so the result array is sized exactly, then copies A and B
	 * indices per probe set in definition order; probe sets with a null region are kept.
	 */
	private static int[] nonSexProbes(CDFData cdf, ChromosomeRegion[] regions) {
		int nonSexProbesCount = 0;
		int xval = ChromosomeRegion.chrToIndex("chrX");
		int yval = ChromosomeRegion.chrToIndex("chrY");

		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			if (regions[i] == null || (regions[i].chromosome() != xval && regions[i].chromosome() != yval)) {
				nonSexProbesCount += cdf.perfectMatchProbesA.get(i).length;
				nonSexProbesCount += cdf.perfectMatchProbesB.get(i).length;
			}
		}
		int[] result = new int[nonSexProbesCount];
		int current = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			if (regions[i] == null || (regions[i].chromosome() != xval && regions[i].chromosome() != yval)) {
				int[] inds = cdf.perfectMatchProbesA.get(i);
				System.arraycopy(inds, 0, result, current, inds.length);
				current += inds.length;
				inds = cdf.perfectMatchProbesB.get(i);
				System.arraycopy(inds, 0, result, current, inds.length);
				current += inds.length;
			}
		}
		return result;
	}

	/**
	 * Same two-pass build as the region-based version, but X and Y membership comes from the bit
	 * sets built by writeLocations.
	 */
	private static int[] nonSexProbes(CDFData cdf, BitSet xSet, BitSet ySet) {
		int nonSexProbesCount = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			if (!xSet.get(i) && !ySet.get(i)) {
				nonSexProbesCount += cdf.perfectMatchProbesA.get(i).length;
				nonSexProbesCount += cdf.perfectMatchProbesB.get(i).length;
			}
		}
		int[] result = new int[nonSexProbesCount];
		int current = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			if (!xSet.get(i) && !ySet.get(i)) {
				int[] inds = cdf.perfectMatchProbesA.get(i);
				System.arraycopy(inds, 0, result, current, inds.length);
				current += inds.length;
				inds = cdf.perfectMatchProbesB.get(i);
				System.arraycopy(inds, 0, result, current, inds.length);
				current += inds.length;
			}
		}
		return result;
	}

	/**
	 * Returns the mean X and Y chromosome probe set scores relative to the autosomal mean.
	 */
	private static double[] computeGenderStats(float[] values, CDFData cdf, BitSet xSet, BitSet ySet, float max) {
		int autosomalCount = 0;
		double autosomalTotal = 0.0;

		int xCount = 0;
		double xTotal = 0.0;

		int yCount = 0;
		double yTotal = 0.0;

		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			double aTotal = 0.0;
			int aCount = cdf.perfectMatchProbesA.get(i).length;
			for (int j : cdf.perfectMatchProbesA.get(i)) {
				aTotal += Math.min(max, values[j]);
			}

			double aScore = aTotal / Math.max(1, aCount);

			double bTotal = 0.0;
			int bCount = cdf.perfectMatchProbesB.get(i).length;
			for (int j : cdf.perfectMatchProbesB.get(i)) {
				bTotal += Math.min(max, values[j]);
			}

			double bScore = bTotal / Math.max(1, bCount);

			double score = aScore + bScore;

			if (xSet.get(i)) {
				xCount++;
				xTotal += score;
			} else if (ySet.get(i)) {
				yCount++;
				yTotal += score;
			} else {
				autosomalCount++;
				autosomalTotal += score;
			}
		}

		final double autosomalScore = autosomalTotal / (double) autosomalCount;
		final double xScore = xTotal / (double) xCount;
		final double yScore = yTotal / (double) yCount;

		return pair(xScore / autosomalScore, yScore / autosomalScore);
	}

	/**
	 * Writes the perfect match probe values to a temporary file.
	 */
	private static File writeProbes(float[] values, CDFData cdf) throws IOException {
		File output = File.createTempFile("axx", ".pros");
		output.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
			for (int ind : cdf.perfectMatchProbesA.get(i)) {
				out.writeFloat(values[ind]);
			}
			for (int ind : cdf.perfectMatchProbesB.get(i)) {
				out.writeFloat(values[ind]);
			}
		}
		out.close();
		return output;
	}

	/**
	 * Each CEL contributes only its non-sex probe values, gathered into one scratch array reused
	 * for every file; profileCount is passed to QuantileAggregator as given.
	 */
	private static float[] createProfile(List<File> celFiles, int[] nonSexProbes, int profileCount) {
		QuantileAggregator agg = new QuantileAggregator(profileCount);
		
		int count = 0;
		float[] scratch = new float[nonSexProbes.length];
		for (File celFile : celFiles) {
			CelData cel = new CelData(celFile);
			Array.apply(cel.probes, nonSexProbes, scratch);
			agg.add(scratch);
			count++;
			System.err.println("aggregating " + count + " of " + celFiles.size());
		}
		return agg.extractProfile();
	}

	/**
	 * Results are grouped by directory; create sorts them afterwards.
	 */
	private static List<File> getFiles(List<File> sourceDirs, String suffix) {
		List<File> result = new ArrayList<File>();
		for (File dir : sourceDirs) {
			result.addAll(getFiles(dir, suffix));
		}
		return result;
	}

	/**
	 * Later annotation files overwrite earlier entries for the same probe set; every probe set is
	 * written, with an empty name and NaN positions when it has no annotation, so loadRegions can
	 * read by index.
	 */
	private static Pair<BitSet, BitSet> writeLocations(ZipOutputStream zout, List<File> annotationFiles, CDFData cdf)
	        throws IOException {
		int probeSetCount = cdf.probeSetNames.size();
		Map<String, ChromLoc> regions = new HashMap<String, ChromLoc>(3 * probeSetCount / 2);
		for (File annotationFile : annotationFiles) {
			augmentMap(annotationFile, regions);
		}
		zout.putNextEntry(new ZipEntry(REGIONS_TAG));

		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(zout));

		int good = 0, bad = 0;
		int xcount = 0, ycount = 0;
		System.err.println("probeSet Count:" + probeSetCount);
		BitSet xSet = new BitSet(probeSetCount), ySet = new BitSet(probeSetCount);
		dout.writeInt(probeSetCount);
		for (int i = 0; i < probeSetCount; i++) {
			String s = cdf.probeSetNames.get(i);
			ChromLoc r = regions.get(s);
			if (r == null) {
				dout.writeUTF("");
				dout.writeDouble(Double.NaN);
				dout.writeDouble(Double.NaN);
				bad++;
			} else {
				dout.writeUTF(r.chrom);
				dout.writeDouble(r.start);
				dout.writeDouble(r.end);
				good++;
				if (r.isX()) {
					xSet.set(i);
					xcount++;
				}
				if (r.isY()) {
					ySet.set(i);
					ycount++;
				}
			}
		}
		dout.flush();
		zout.closeEntry();
		System.err.println("good ones :  " + good);
		System.err.println("bad ones : " + bad);
		System.err.println("x chrom ones : " + xcount);
		System.err.println("y chrom ones : " + ycount);
		return Pair.create(xSet, ySet);
	}

	/**
	 * Location of one probe set as read from an annotation file, with the chromosome name kept
	 * exactly as written there.
	 */
	private static class ChromLoc {
		
		final String chrom;
		
		final double start;
		
		final double end;

		public ChromLoc(String ch, double s, double e) {
			this.chrom = ch;
			this.start = s;
			this.end = e;
		}

		/**
		 * Matches case-insensitively with or without the prefix, for example "X", "chrX" or
		 * "ChrX".
		 */
		public boolean isX() {
			String c = chrom.toLowerCase();
			return c.equals("x") || c.equals("chrx");
		}

		public boolean isY() {
			String c = chrom.toLowerCase();
			return c.equals("y") || c.equals("chry");
		}
	}

	/**
	 * Adds the probe set locations from a comma separated annotation file to the map.
	 */
	private static void augmentMap(File annotationFile, Map<String, ChromLoc> regions) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(annotationFile));
		String line = in.readLine();
		while (line != null && line.startsWith("#")) {
			line = in.readLine();
		}
		if (line == null) {
			return;
		}
		String[] headers = StringUtil.stripQuotes(line.split(","));
		Map<String, Integer> headerLocs = Maps.indexMap(headers);
		int probeSetInd = headerLocs.get("Probe Set ID");
		int chromosomeInd = headerLocs.get("Chromosome");
		int startInd, endInd;
		if (headerLocs.containsKey("Chromosome Start")) {
			startInd = headerLocs.get("Chromosome Start");
			endInd = headerLocs.get("Chromosome Stop");
		} else {
			startInd = headerLocs.get("Physical Position");
			endInd = startInd;
		}

		line = in.readLine();
		int goodCount = 0, badCount = 0;
		while (line != null) {
			String[] vals = line.split(",");
			String probeSet = new String(StringUtil.stripQuotes(vals[probeSetInd]));
			String chrom = new String(StringUtil.stripQuotes(vals[chromosomeInd]));
			String start = StringUtil.stripQuotes(vals[startInd]);
			String end = StringUtil.stripQuotes(vals[endInd]);
			// Rows whose start or end is not a number are counted and skipped, leaving any earlier
			// entry for that probe set in place.
			try {
				regions.put(probeSet, new ChromLoc(chrom, Double.parseDouble(start), Double.parseDouble(end)));
				goodCount++;
			} catch (NumberFormatException nfe) {
				badCount++;
			}
			line = in.readLine();
		}
		System.err.println("good : " + goodCount);
		System.err.println("bad : " + badCount);
	}

	private static double[] pair(double d1, double d2) {
		double[] result = new double[2];
		result[0] = d1;
		result[1] = d2;
		return result;
	}

	/**
	 * Matches the suffix case-insensitively, so ".CEL" and ".cel" files are both picked up.
	 */
	private static List<File> getFiles(File dir, final String suffix) {
		final String lowerSuffix = suffix.toLowerCase();
		return Arrays.asList(dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(lowerSuffix);
			}
		}));
	}
}
