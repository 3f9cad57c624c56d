/*
 * Writes a minimal Feature Extraction file of DATA rows with probe name, location and sequence,
 * runs AgilentFECorrectionBuilder over its Sequence column and checks the printed correction
 * table: per-probe GC, and GC and length of fragments formed by probes that touch. The organism is
 * a proxy serving a single 10 kb chr1.
 */
package legacy.bd.nexus.tool;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * GC correction file built from the probe sequences of an Agilent Feature Extraction file.
 */
public class AgilentFECorrectionBuilderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** chr1 of 10 kb; the builder only needs its size. */
	@BeforeClass
	public static void organism() throws Exception {
		final ChromosomeInfo[] chroms = ChromosomeInfo.loadChromosomeInfo(new StringReader("chr1\t0\t10000\tp1\tgneg\n"));
		// Only chromosomes() is answered; any other OrganismInfo call throws
		// UnsupportedOperationException, so a builder needing more of the organism fails here
		// visibly.
		ChromosomeRegion.setOrganism((OrganismInfo)Proxy.newProxyInstance(OrganismInfo.class.getClassLoader(),
			new Class<?>[] { OrganismInfo.class }, (p, m, a) -> {
				if (m.getName().equals("chromosomes")) return chroms;
				throw new UnsupportedOperationException(m.getName());
			}));
	}

	private File feFile(String... rows) throws Exception {
		// The header lines precede FEATURES, which names the columns that each DATA row fills in
		// order.
		StringBuilder sb = new StringBuilder("TYPE\ttext\nFEPARAMS\tProtocol_Name\n*\nFEATURES\tProbeName\tSystematicName\tSequence\n");
		for (String r : rows)
			sb.append("DATA\t").append(r).append('\n');
		File f = folder.newFile("fe.txt");
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f;
	}

	@Test
	public void scoresProbeAndFragmentGC() throws Exception {
		File out = new File(folder.getRoot(), "corr.txt");
		// The ctrl row has no location or sequence and yields no output line: the four lines are
		// the header plus three probes.
		AgilentFECorrectionBuilder b = new AgilentFECorrectionBuilder(feFile(
			"A_1\tchr1:100-104\tGGCC", "A_2\tchr1:104-108\tAATT", "A_3\tchr1:200-204\tGCAT", "ctrl\t\t"
		).getPath());
		b.buildStrngValuedGenome("Sequence");
		b.createAndPrint(out.getPath());

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("Location\tgc2kb\tgcprobe\tgcfragment\tfraglength", lines.get(0));
		assertEquals(4, lines.size());
		// The touching probes A_1 and A_2 form one 8-base fragment, half GC.
		assertEquals("chr1:100-104\t0.5\t1.0\t0.5\t8.0", lines.get(1));
		assertEquals("chr1:104-108\t0.5\t0.0\t0.5\t8.0", lines.get(2));
		// A_3 stands alone, so its fragment is its own 4 bases, GCAT, half GC.
		assertEquals("chr1:200-204\t0.5\t0.5\t0.5\t4.0", lines.get(3));
	}

	@Test(expected = IllegalStateException.class)
	public void sequenceMustSpanTheProbe() throws Exception {
		// The 10-base location 100-110 carries only a 4-base sequence.
		AgilentFECorrectionBuilder b = new AgilentFECorrectionBuilder(feFile("A_1\tchr1:100-110\tGGCC").getPath());
		b.buildStrngValuedGenome("Sequence");
		b.createAndPrint(new File(folder.getRoot(), "corr.txt").getPath());
	}
}
