/*
 * Checks each probe loader on small files in its own format. mapping() writes a probe mapping
 * named "M" into the organism folder; a sample with Probe Type "M" is placed through that mapping,
 * and otherwise by the file's own position columns. probes() renders a loaded channel as
 * "region=value" pairs, so each assertion reads both where each probe landed and its log value.
 */
package legacy.bd.nexus.io.probeloader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.operations.IGRemoveFlaggedSpots;
import legacy.bd.nexcommon.operations.LocalBackgroundCorrection;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.process.NoBackgroundCorrection;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.operations.DivideByMeanNormalization;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.CompletionException;

/**
 * The loaders of the other array formats read a sample's file as the processing types wire them
 * (ProbeLoaderConstants.FILE, probes placed by the "M" probe mapping or by the file's own columns).
 */
public class ProbeLoadersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TopsLoad");
	private Organism org;

	@Before
	public void mapping() throws IOException {
		org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		File dir = new File(orgFolder.dir(), "ProbeMappings");
		dir.mkdirs();
		// The descriptor line declares "M" as a tab file with a Name probe column and a Location
		// column holding full locations.
		write(new File(dir, "probemappingdescriptors.txt"),
			"Name\tFile Name\tKind\tProbe\tFull Location\tChromosome\tStart\tEnd\tHeader Starts\tColor",
			"M\tm.txt\tTAB\tName\tLocation\t\t\t\t\t");
		// P1 and P2 lie on chr1, P3 on chr2, and P4 and P5 on chr3.
		write(new File(dir, "m.txt"), "Name\tLocation", "P1\tchr1:1000-2000", "P2\tchr1:5000-6000",
			"P3\tchr2:1000-2000", "P4\tchr3:1000-2000", "P5\tchr3:8000-9000");
	}

	private static File write(File f, String... lines) throws IOException {
		PrintWriter w = new PrintWriter(f);
		for (String l : lines) w.println(l);
		w.close();
		return f;
	}

	/**
	 * Each call builds a sample of type "T" in a fresh folder, with the given parameters as
	 * key/value pairs.
	 */
	private Sample sample(String... keyValues) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		DataDescriptor desc = new DataDescriptor("s1", new HashMap<String, String>(), "T",
			new HashMap<String, String>(), params, new HashMap<String, String>());
		return new Sample(tmp.newFolder(), desc, org);
	}

	private static RemoveFlaggedSpots flags(RemoveFlaggedSpots r, String... f) {
		r.setFlags(Arrays.asList(f));
		return r;
	}

	/** "region=value" per probe, values rounded to 3 places. */
	private static String probes(SingleChannel ch) {
		StringBuilder b = new StringBuilder();
		// For example, 2.3333 becomes 2.333.
		for (ValuedRegion<Double> r : ch.lrr) b.append(r.getRegion()).append('=').append(Math.round(r.getValue() * 1000) / 1000.0).append(' ');
		return b.toString().trim();
	}

	@Test
	public void blueFuseAmplitudesGiveLogRatiosOfTheNamedIdColumnWithoutFlaggedSpots() throws IOException {
		// Channel 1 over channel 2 is 2, 1/2, 1, 1 (mean 0 in log2); the E spot would shift the mean.
		File f = write(tmp.newFile(), "BlueFuse export", "",
			"ROW\tCOL\tID\tNAME\tAMPCH1\tAMPCH2\tFLAG",
			"1\t1\t1\tP1\t200\t100\tA", "1\t2\t2\tP2\t50\t100\tB", "1\t3\t3\tP3\t100\t100\tA",
			"1\t4\t4\tP4\t800\t100\tE", "1\t5\t5\tP5\t100\t100\tA", "1\t6\t6\tP6\tNaN?\t100\tA");
		SingleChannel ch = new BlueFuseSingleChannelLoader("NAME", new NoBackgroundCorrection(),
			flags(new RemoveFlaggedSpots(), "E"), new DivideByMeanNormalization())
			.loadProbes(sample("File", f.getPath(), "Probe Type", "M"), "File", new AbsorbingProgressDone());
		// The NAME column is the probe id. P4 (flag E) is gone, and P6, whose amplitude is "NaN?",
		// appears nowhere in the result.
		assertEquals("chr1:1000-2000=1.0 chr1:5000-6000=-1.0 chr2:1000-2000=0.0 chr3:8000-9000=0.0", probes(ch));
	}

	@Test
	public void blueFuseReportsTheShareOfFlaggedSpotsAsDiscarded() throws IOException {
		File f = write(tmp.newFile(), "BlueFuse export", "",
			"ROW\tCOL\tID\tNAME\tAMPCH1\tAMPCH2\tFLAG",
			"1\t1\t1\tP1\t200\t100\tA", "1\t2\t2\tP2\t50\t100\tB", "1\t3\t3\tP3\t100\t100\tA",
			"1\t4\t4\tP4\t800\t100\tE", "1\t5\t5\tP5\t100\t100\tA");
		Sample s = sample("File", f.getPath(), "Probe Type", "M");
		new BlueFuseSingleChannelLoader("NAME", new NoBackgroundCorrection(),
			flags(new RemoveFlaggedSpots(), "E"), new DivideByMeanNormalization()).loadProbes(s, "File", new AbsorbingProgressDone());
		// One spot of the five is flagged E, which gives 20 percent.
		assertEquals(20.0, s.extraInfo().getCombinedDiscardedPercent(), 1e-4);
	}

	@Test
	public void imaGeneChannelFilesArePairedAndBackgroundCorrected() throws IOException {
		String head = "Gene ID\tSignal Mean\tBackground Median\tFlag";
		// Rows hold signal, background and flag. P3 has flag 1 and is removed, and the row with an
		// empty gene ID gives no probe.
		File exp = write(tmp.newFile(), "Begin Header", "End Header", "Begin Raw Data", head,
			"P1\t410\t10\t0", "P2\t110\t10\t0", "P3\t9000\t10\t1", "P4\t60\t10\t0", "\t5\t1\t0");
		File cnt = write(tmp.newFile(), "Begin Raw Data", head,
			"P1\t110\t10\t0", "P2\t210\t10\t0", "P3\t110\t10\t0", "P4\t210\t10\t0", "\t5\t1\t0");
		SingleChannel ch = new ImageneCGHSingleChannelLoader("Signal Mean", "Background Median",
			new LocalBackgroundCorrection(), flags(new IGRemoveFlaggedSpots(), "1"), new DivideByMeanNormalization())
			.loadProbes(sample("File2", exp.getPath(), "Cnt Channel2", cnt.getPath(), "Probe Type", "M"),
				"File2", new AbsorbingProgressDone());
		// Ratios 4, 1/2, 1/4: log2 2, -1, -2, centred by the mean of each channel (-1/3 overall).
		assertEquals("chr1:1000-2000=2.333 chr1:5000-6000=-0.667 chr3:1000-2000=-1.667", probes(ch));
	}

	@Test
	public void nimbleGenRatiosArePlacedByTheFileOrByTheProbeMapping() throws IOException {
		File f = write(tmp.newFile(), "PROBE_ID\tCHROMOSOME\tCHR_POSITION\tRATIO_CORRECTED",
			"P1\tchr01\t1500\t0.5", "P3\tchr2\t2500\t-0.25", "Q\tchr9\t100\t1", "P4\tchr3\t7000\tNA");
		AbsorbingProgressDone progress = new AbsorbingProgressDone();
		NimbleGenNormalizedSingleChannelLoader loader = new NimbleGenNormalizedSingleChannelLoader();
		// Positions come from the file, and each probe becomes a point region; "chr01" is read as
		// chr1. Neither Q nor the NA row appears in the result.
		assertEquals("chr1:1500-1500=0.5 chr2:2500-2500=-0.25", probes(loader.loadProbes(sample("File", f.getPath()), "File", progress)));
		File mapped = write(tmp.newFile(), "PROBE_ID\tCHROMOSOME\tCHR_POSITION\tRATIO_CORRECTED",
			"P1\tchr01\t1500\t0.5", "P5\tchr2\t2500\t-0.25");
		// Under mapping M, the mapping's regions replace the file's chromosome and position
		// columns.
		assertEquals("chr1:1000-2000=0.5 chr3:8000-9000=-0.25",
			probes(loader.loadProbes(sample("File", mapped.getPath(), "Probe Type", "M"), "File", progress)));
		try {
			// The first file holds Q, which mapping M lacks, so loading fails naming that probe.
			loader.loadProbes(sample("File", f.getPath(), "Probe Type", "M"), "File", progress);
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to map probe \"Q\""));
		}
	}

	@Test
	public void gffRowsArePointsAndOtherFilesAreRefused() throws IOException {
		File f = write(tmp.newFile("s.GFF"), "##gff-version 2", "chr2\tsrc\tprobe\t3000\t3060\t0.75",
			"chr1\tsrc\tprobe\t1200\t1260\t-0.5", "chrUn\tsrc\tprobe\t10\t70\t2");
		AbsorbingProgressDone progress = new AbsorbingProgressDone();
		// The start column gives a point region, the chrUn row is absent, and the output puts chr1
		// before chr2 although the file lists chr2 first.
		assertEquals("chr1:1200-1200=-0.5 chr2:3000-3000=0.75",
			probes(new GFFSingleChannelLoader().loadProbes(sample("File", f.getPath()), "File", progress)));
		// This file has neither a .GFF name nor the version line.
		File txt = write(tmp.newFile("s.txt"), "chr1\tsrc\tprobe\t1200\t1260\t-0.5");
		try {
			new GFFSingleChannelLoader().loadProbes(sample("File", txt.getPath()), "File", progress);
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not a GFF file"));
		}
	}
}
