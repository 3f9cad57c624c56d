/*
 * Checks the loading and calling of Affymetrix MIP data. Before each test, a wide MIP file is
 * written with a tumour T and a normal N that share a copy-number wave. batchLoad splits that file
 * into per-sample raw files, plus a matched_raw file when the normal is matched. calls() then runs
 * the MIP processing type and renders the called regions as a string. The static organism and
 * behaviour set in write() must be in place before the loader or the processing runs. The last
 * test covers the paired CopyNumber/Assays input instead of the wide file.
 */
package legacy.bd.nexus.io.affymip;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.settings.affy.AffyMIPProcessType;
import legacy.bd.util.CompletionException;

/**
 * A wide MIP file holding a tumour T and its normal N is split into per-sample files (as
 * NexusDataModel batch loads "Affymetrix MIP" samples) and processed by the MIP type, with and
 * without the matched normal.
 */
public class AffyMIPBatchLoaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocMIP");
	private Organism org;
	private File data;

	/** A copy number wave in both; T has 4 copies on the second half of chr2; a row of low call rate. */
	@Before
	public void write() throws IOException {
		org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		data = tmp.newFile("mip.txt");
		PrintWriter w = new PrintWriter(data);
		w.println("Chrom\tChrom.Pos\tCall Rate (%)\tCopy_Rel_StDev\tT_CopyNumber\tT_AlleleRatio\tN_CopyNumber\tN_AlleleRatio");
		// This row's 80% call rate is the low call-rate row, and its copy number of 9 appears in
		// no region called below.
		w.println("chr1\t10\t80\t0.1\t9\t1\t2\t1");
		for (int c = 1; c <= 2; c++)
			for (int i = 0; i < 100; i++) {
				// The wave is 2·2^(0.3 sin(i/5)) in both samples. T doubles it on chr2 for i >=
				// 50. Positions run from 20000 to 4970000 in steps of 50000.
				double wave = 2 * Math.pow(2, 0.3 * Math.sin(i / 5.0)), t = c == 2 && i >= 50 ? 2 * wave : wave;
				w.println("chr" + c + "\t" + (20000 + 50000 * i) + "\t99\t0.1\t" + t + "\t1\t" + wave + "\t1");
			}
		w.close();
	}

	private Sample sample(String name, String... params) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		p.put("File", data.getPath());
		for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
		return new Sample(tmp.getRoot(), new DataDescriptor(name, new HashMap<String, String>(),
			AffyMIPProcessType.NAME, new HashMap<String, String>(), p, new HashMap<String, String>()), org);
	}

	private static String calls(Sample s) throws IOException {
		new AffyMIPProcessType().getDefinedProcess(s.organism()).run(s, new AbsorbingProgressDone());
		return CGHResults.loadResults(s).first.allRegions().toString();
	}

	@Test
	public void matchedTumourIsNormalisedAgainstItsNormal() throws IOException {
		// The matched-sample parameters name N with an empty matched file, so the normal is taken
		// from the same wide file.
		Sample t = sample("T", "Matched Sample", "N", "Matched File", "");
		new AffyMIPBatchLoader().batchLoad(Arrays.asList(t), true, new AbsorbingProgressDone());
		assertTrue(t.getResultsFile("matched_raw").exists());
		// The wave cancels, leaving a high gain reaching to the midpoint between probes.
		assertEquals("ValuedRegion(1){chr2:2495000-4970000=2}", calls(t));
	}

	@Test
	public void unmatchedSampleIsProcessedAlone() throws IOException {
		Sample t = sample("T");
		new AffyMIPBatchLoader().batchLoad(Arrays.asList(t), false, new AbsorbingProgressDone());
		assertFalse(t.getResultsFile("matched_raw").exists());
		// Without the normal the wave itself is called; the low call rate row is discarded.
		assertEquals("ValuedRegion(8){chr1:845000-1544999=-1, chr1:2395000-3144999=-1, chr1:3995000-4694999=-1, chr2:845000-1544999=-1, "
			+ "chr2:2495000-2944999=1, chr2:2945000-4144999=2, chr2:4145000-4544999=1, chr2:4545000-4970000=2}", calls(t));
		// The wide file holds 201 data rows (1 + 2 × 100) and one is dropped, so the discarded
		// percentage is 100/201, about 0.4975.
		assertEquals(100 / 201.0, t.extraInfo().getCombinedDiscardedPercent(), 1e-4);
	}

	@Test
	public void cancelStopsTheSplitAfterTheCurrentLine() throws IOException {
		Sample t = sample("T");
		new AffyMIPBatchLoader().batchLoad(Arrays.asList(t), false, new AbsorbingProgressDone() {
			@Override
			public boolean isCancelled() {
				return true;
			}
		});
		// The raw file keeps only the header and one data line.
		assertEquals(2, Files.readAllLines(t.getResultsFile("raw").toPath()).size());
	}

	/** The paired format: a *_CopyNumber file merged line by line with its *_Assays file. */
	@Test
	public void copyNumberFileIsJoinedToItsAssayFileOfTheSameLength() throws IOException {
		// The *_CopyNumber name leads the loader to the *_Assays file with the same prefix.
		data = new File(tmp.getRoot(), "run_CopyNumber.txt");
		PrintWriter w = new PrintWriter(data);
		w.println("T_CopyNumber\tT_Copy_A\tT_Copy_B\n3.1\t1\t2.1\n1.5\t0.5\t1");
		w.close();
		w = new PrintWriter(new File(tmp.getRoot(), "run_Assays.txt"));
		w.println("Chromosome\tPos\tCall_Rate\tCopy_Rel_StDev\nchr1\t100\t95\t0.1\nchr2\t200\t91\t0.2");
		w.close();
		Sample t = sample("T");
		new AffyMIPBatchLoader().batchLoad(Arrays.asList(t), false, new AbsorbingProgressDone());
		// The assay columns are renamed to the wide-file headers and the T_ prefix is dropped from
		// the copy-number columns. The rows are joined line by line.
		assertEquals("Chrom\tChrom.Pos\tCall Rate (%)\tCopy_Rel_StDev\tCopyNumber\tCopy_A\tCopy_B\n"
			+ "chr1\t100\t95\t0.1\t3.1\t1\t2.1\nchr2\t200\t91\t0.2\t1.5\t0.5\t1\n",
			new String(Files.readAllBytes(t.getResultsFile("raw").toPath())));

		w = new PrintWriter(new File(tmp.getRoot(), "run_Assays.txt"));
		// The assays file is now one data line short of the copy-number file.
		w.println("Chromosome\tPos\tCall_Rate\tCopy_Rel_StDev\nchr1\t100\t95\t0.1");
		w.close();
		try {
			new AffyMIPBatchLoader().batchLoad(Arrays.asList(t), false, new AbsorbingProgressDone());
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("have different number of lines"));
		}
		// After the failure, no raw file is left behind.
		assertFalse(t.getResultsFile("raw").exists());
	}
}
