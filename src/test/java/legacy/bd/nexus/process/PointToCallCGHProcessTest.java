/*
 * Runs the process an FEProcessingType builds on a sample made from a synthetic Agilent feature
 * extraction file, then checks the saved calls and probes. writeFE writes the header sections and
 * one DATA row per probe under FEATURES, sample() points the descriptor's experiment channel at
 * that file, and calls() renders the first genome of the saved results as text. Besides one full
 * run, the tests cover marking diploid regions, reusing stored probes when only the thresholds
 * change, and a corrupted settings file left by an earlier run.
 */
package legacy.bd.nexus.process;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.settings.CnLrCallThresholds;
import legacy.bd.nexus.settings.StepAdapters;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.util.CompletionException;

/**
 * An Agilent FE sample with a gain on chr2 and a loss on chr3 is loaded, its flagged spots
 * removed, segmented and called by the process its processing type builds, as the program runs
 * it for each sample (NexusDataCore.processSingleSample).
 */
public class PointToCallCGHProcessTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocProcess");

	/** 200 probes 40 kb apart on chr1-3, as log10 ratios; may add a saturated spot on chr1. */
	private static void writeFE(File f, boolean flat, boolean saturated) throws IOException {
		PrintWriter w = new PrintWriter(f);
		w.println("TYPE\ttext\tinteger");
		w.println("FEPARAMS\tProtocol_Name");
		w.println("DATA\tx");
		w.println("*");
		w.println("FEATURES\tFeatureNum\tProbeName\tSystematicName\tLogRatio\tControlType\tIsSaturated\tIsFeatNonUnifOL");
		Random r = new Random(1);
		int n = 0;
		for (int c = 1; c <= 3; c++) {
			for (int i = 0; i < 200; i++) {
				int pos = 10000 + i * 40000;
				double log2 = 0.05 * r.nextGaussian();
				// Probes 60-139 of chr2 gain 0.5 and probes 100-199 of chr3 lose 0.7, on top of
				// noise with standard deviation 0.05.
				if (!flat && c == 2 && i >= 60 && i < 140) log2 += 0.5;
				if (!flat && c == 3 && i >= 100) log2 -= 0.7;
				// LogRatio is written as log10: the log2 value divided by log2(10), about
				// 3.321928.
				w.println("DATA\t" + (++n) + "\tA_" + n + "\tchr" + c + ":" + pos + "-" + (pos + 60) + "\t"
					+ log2 / 3.321928 + "\t0\t0\t0");
			}
		}
		// IsSaturated is 1 on this row; its LogRatio of 3.0 is about 9.97 in log2.
		if (saturated) w.println("DATA\t" + (++n) + "\tA_" + n + "\tchr1:5000000-5000060\t3.0\t0\t1\t0");
		w.close();
	}

	private Sample sample(Organism org, File fe) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put(DNAProcess.EXP_CHANNEL, fe.getPath());
		DataDescriptor desc = new DataDescriptor("s1", new HashMap<String, String>(),
			FEProcessingType.NAME, new HashMap<String, String>(), params, new HashMap<String, String>());
		// TemporaryFolder refuses a folder name that already exists, so each test can call this
		// only once.
		return new Sample(tmp.newFolder("samples"), desc, org);
	}

	private static String calls(Sample s) {
		return CGHResults.loadResults(s).first.allRegions().toString();
	}

	@Test
	public void feSampleIsNormalisedSegmentedAndCalled() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		File fe = tmp.newFile("s1.txt");
		writeFE(fe, false, true);
		Sample sample = sample(org, fe);

		DNAProcess process = new FEProcessingType().getDefinedProcess(org);
		// Breakpoints fall midway between probe midpoints (start + 30): the chr2 gain starts at
		// (2370030 + 2410030)/2 = 2390030, between probes 59 and 60, and ends one below the
		// midpoint of probes 139 and 140; the chr3 loss runs to the end of the last probe, 10000 +
		// 199*40000 + 60 = 7970060.
		process.run(sample, new AbsorbingProgressDone());

		// Gain +0.5 (between 0.2 and 1.14) and loss -0.7 (between -0.23 and -1.1) in log2 ratio.
		assertEquals("ValuedRegion(2){chr2:2390030-5590029=1, chr3:3990030-7970060=-1}", calls(sample));
		// The saturated spot (log2 ratio near 10) is the one removed; every other probe is kept.
		ValuedRegionList<ChannelVal> probes = sample.loadChannelValGenomeValues(Sample.PROBES).allRegions();
		// Three chromosomes of 200 probes each; the 601st row, the saturated one, is gone.
		assertEquals(600, probes.size());
		// Every kept value is a log2 ratio near 0, 0.5 or -0.7, so a value near 10 would show that
		// the saturated spot was kept.
		for (ValuedRegion<ChannelVal> p : probes) assertTrue(p.toString(), p.getValue().val < 1.0);
	}

	@Test
	public void firstDiploidRegionsMarkTheSampleForReprocessing() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		Sample sample = sample(org, tmp.newFile("s1.txt"));
		sample.factors().put(Sample.DIPLOID_REGIONS, "chr1");
		// Setting a diploid region on a new sample counts as a change.
		sample.testDiploidRegionChanged();
		assertTrue(sample.hasDiploidRegionInfoChanged());
	}

	/**
	 * After the settings change only in the call thresholds, the stored probes are reused (the
	 * source file now holds flat data) and only the calls are recomputed.
	 */
	@Test
	public void reprocessingWithNewThresholdsReusesStoredProbes() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		File fe = tmp.newFile("s1.txt");
		writeFE(fe, false, false);
		Sample sample = sample(org, fe);
		FEProcessingType first = new FEProcessingType();
		first.getDefinedProcess(org).run(sample, new AbsorbingProgressDone());
		ProcessingTypeStorage.save(first.save(null), sample.getSettingsFile());
		sample.resetAnalysis();

		writeFE(fe, true, false);
		FEProcessingType second = new FEProcessingType();
		// A gain threshold of 0.6 lies above the +0.5 chr2 gain, so that call goes; the chr3 loss
		// is still called only because the probes come from the store, as the rewritten file is
		// flat.
		second.getStepAdapter(StepAdapters.ANALYSIS).getSelectedOperationType().setValue(CnLrCallThresholds.GAIN.name, 0.6);
		second.getDefinedProcess(org).run(sample, new AbsorbingProgressDone());

		assertEquals("ValuedRegion(1){chr3:3990030-7970060=-1}", calls(sample));
	}

	@Test
	public void corruptedSettingsOfTheLastRunAreReported() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		File fe = tmp.newFile("s1.txt");
		writeFE(fe, false, false);
		Sample sample = sample(org, fe);
		// Writes an unterminated XML fragment into the old settings file, which the run then
		// reads.
		PrintWriter w = new PrintWriter(sample.getOldSettingsFile());
		w.println("<NexusSettings><ProcessingType");
		w.close();
		try {
			new FEProcessingType().getDefinedProcess(org).run(sample, new AbsorbingProgressDone());
			// Reached only if the run finishes without a CompletionException.
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Corrupted XML file"));
		}
		// The corrupted file is left in place after the failure.
		assertTrue(sample.getOldSettingsFile().exists());
	}
}
