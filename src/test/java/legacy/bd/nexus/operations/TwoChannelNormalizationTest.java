/*
 * Builds a probe mapping in the organism folder, writes a GenePix results file with known biases,
 * runs a GenepixProcessingType's defined process on a new sample and checks the stored probe
 * values against what those biases predict. The @Before method runs before each test and names
 * probes P0-P400 in gp.txt, which run() selects through probe type GP. Each test sets the step
 * adapters of a fresh processing type (normalization, recentering, correction) before asking it
 * for the process.
 */
package legacy.bd.nexus.operations;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.io.probeloader.ProbeLoaderHelpter;
import legacy.bd.nexus.settings.StepAdapters;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;
import legacy.bd.nexus.settings.gp.GenepixProcessingType;

/**
 * A GenePix sample (two dyes in one file, probes named through the organism's probe mapping) is
 * processed as the program runs it: the two-channel normalization, the systematic correction with
 * a correction file, recentering and the quality score.
 */
public class TwoChannelNormalizationTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TopsNorm");
	private static final String[] CHROMS = {"1", "2", "3", "X"};
	private Organism org;

	@Before
	public void mapping() throws IOException {
		org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		File dir = new File(orgFolder.dir(), "ProbeMappings");
		dir.mkdirs();
		PrintWriter w = new PrintWriter(new File(dir, "probemappingdescriptors.txt"));
		w.println("Name\tFile Name\tKind\tProbe\tFull Location\tChromosome\tStart\tEnd\tHeader Starts\tColor");
		// The GP row points at gp.txt, tab separated, with probe names in its Name column and full
		// locations such as chr1:10000-10060 in Location; the chromosome, start and end columns
		// stay empty.
		w.println("GP\tgp.txt\tTAB\tName\tLocation\t\t\t\t\t");
		w.close();
		w = new PrintWriter(new File(dir, "gp.txt"));
		w.println("Name\tLocation");
		for (int n = 0; n < 401; n++) w.println("P" + n + "\t" + loc(n));
		w.close();
	}

	/** 100 probes per chromosome 90 kb apart; probe 400 lies on chr1 between them. */
	private static String loc(int n) {
		// For example n = 150 gives CHROMS[1] and position 10000 + 50*90000 = 4510000, so
		// chr2:4510000-4510060; probe 400 at 5005000 falls between probe 55 (4960000) and probe 56
		// (5050000).
		int pos = n == 400 ? 5005000 : 10000 + (n % 100) * 90000;
		return "chr" + CHROMS[n == 400 ? 0 : n / 100] + ":" + pos + "-" + (pos + 60);
	}

	/**
	 * Red (635) is green (532) times 2^(slope*(log2 green - 11)) (a dye bias growing with the
	 * intensity), plus gain on the first 30 probes of chr2, xShift on chrX and term*gc[n]. Probe 400
	 * is flagged -100 and far off.
	 */
	private File writeGpr(double slope, double offset, double xShift, double term, double[] gc) throws IOException {
		File f = tmp.newFile();
		PrintWriter w = new PrintWriter(f);
		w.println("ATF\t1.0");
		w.println("1\t12");
		w.println("\"Type=GenePix Results 3\"");
		w.println("Block\tName\tID\tF635 Mean\tB635 Mean\tF532 Mean\tB532 Mean\tFlags");
		Random r = new Random(3);
		for (int n = 0; n < 401; n++) {
			double green = 8 + 6 * r.nextDouble();
			// Both are log2 intensities, green in [8, 14); offset shifts every red value, slope
			// tilts red around green 11, and the Gaussian noise has standard deviation 0.03.
			double red = green + slope * (green - 11) + offset + 0.03 * r.nextGaussian() + term * gc[n];
			if (n >= 100 && n < 130) red += 1;
			if (n >= 300 && n < 400) red += xShift;
			if (n == 400) red += 4;
			// Intensities are written as 2^value with background 0; only probe 400 carries flag
			// -100.
			w.println("1\tx\tP" + n + "\t" + Math.pow(2, red) + "\t0\t" + Math.pow(2, green) + "\t0\t" + (n == 400 ? -100 : 0));
		}
		w.close();
		return f;
	}

	private Sample run(GenepixProcessingType type, File gpr) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ProbeLoaderConstants.FILE, gpr.getPath());
		params.put(ProbeLoaderHelpter.PROBE_TYPE, "GP");
		DataDescriptor desc = new DataDescriptor("s1", new HashMap<String, String>(),
			"GenePix", new HashMap<String, String>(), params, new HashMap<String, String>());
		// A new folder per call, so the two runs inside one test write separate samples.
		Sample sample = new Sample(tmp.newFolder(), desc, org);
		type.getDefinedProcess(org).run(sample, new AbsorbingProgressDone());
		return sample;
	}

	private static double[] probes(Sample s) throws IOException {
		ValuedRegionList<ChannelVal> list = s.loadChannelValGenomeValues(Sample.PROBES).allRegions();
		double[] v = new double[list.size()];
		// Keeps only each probe's value; the channel is dropped.
		for (int i = 0; i < v.length; i++) v[i] = list.get(i).getValue().val;
		return v;
	}

	/** Probes come back in genome order: chr1, chr2, chr3, chrX, 100 each. */
	private static void assertProbes(double[] v, double base, double chr2Gain, double x, double tol) {
		for (int i = 0; i < v.length; i++) {
			// Indexes 100-129 are the gained chr2 probes and 300-399 are chrX.
			double want = i >= 100 && i < 130 ? chr2Gain : i >= 300 ? x : base;
			assertEquals("probe " + i, want, v[i], tol);
		}
	}

	@Test
	public void lowessRemovesIntensityDependentDyeBiasAndFlaggedSpots() throws IOException {
		Sample s = run(new GenepixProcessingType(), writeGpr(0.3, 0.4, 0, 0, new double[401]));
		double[] v = probes(s);
		// 401 rows written, 400 kept: the flagged probe 400 is dropped although its location is
		// mapped.
		assertEquals(400, v.length);
		assertProbes(v, 0, 0.8, 0, 0.2);
		assertEquals(0.004, s.extraInfo().getQuality(), 0.002);
	}

	@Test
	public void divideByMeanCentresEachChannelWithOrWithoutSexChromosomes() throws IOException {
		for (boolean exclude : new boolean[]{true, false}) {
			GenepixProcessingType type = new GenepixProcessingType();
			StepAdapter<?> norm = type.getStepAdapter(StepAdapters.NORMALIZATION);
			norm.setOperationType("Divide by Mean");
			norm.getCommonParamValues().setValue(StepAdapters.EXCLUDE_SEX_CHROM, exclude);
			// With no recentering, the shift left by the channel means stays in the values.
			type.getStepAdapter(AffyCelProcessType.RECENTER).setOperationType(NoRecenter.NAME);
			double[] v = probes(run(type, writeGpr(0, 0.5, 1, 0, new double[401])));
			// Mean of the red channel: 30 gained probes and, unless excluded, 100 X probes at +1.
			double shift = exclude ? 30 / 300.0 : 130 / 400.0;
			// Excluding chrX the shift is 0.1, so autosomes read -0.1 and gained and X probes 0.9;
			// including it the shift is 0.325, giving -0.325 and 0.675.
			assertProbes(v, -shift, 1 - shift, 1 - shift, 0.1);
		}
	}

	@Test
	public void linearCorrectionRemovesTheFilesTermsAndDropsProbesWithout() throws IOException {
		double[] gc = new double[401];
		Random r = new Random(5);
		File corr = tmp.newFile("gc.txt");
		PrintWriter w = new PrintWriter(corr);
		w.println("Location\tGC");
		for (int n = 0; n < 401; n++) {
			gc[n] = r.nextDouble();
			// Probes 250-259, on chr3, are left out of the correction file; they are the ones
			// missing from the 390 kept.
			if (n < 250 || n >= 260) w.println(loc(n) + "\t" + gc[n]);
		}
		w.close();
		GenepixProcessingType type = new GenepixProcessingType();
		type.getStepAdapter(StepAdapters.CORRECTION).setOperationType("Linear Correction");
		type.getStepAdapter(StepAdapters.CORRECTION).getSelectedOperationType().setValue("File", corr);
		// No slope, offset or X shift: the only effects left are the +1 gain on chr2 and 0.8*gc.
		double[] v = probes(run(type, writeGpr(0, 0, 0, 0.8, gc)));
		assertEquals(390, v.length);
		// Without the correction the 0.8*gc term leaves a mean deviation of 0.2.
		double dev = 0;
		// Skips the 30 gained chr2 probes, leaving 360 of the 390.
		for (int i = 0; i < v.length; i++) if (i < 100 || i >= 130) dev += Math.abs(v[i]);
		assertEquals(0, dev / 360, 0.07);
		// Index 115 is still P115, a gained probe, because all the dropped probes come after it.
		assertEquals(1, v[115], 0.2);
	}
}
