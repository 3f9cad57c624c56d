package legacy.bd.nexus.process;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.io.probeloader.IlluminaProbeLoader;
import legacy.bd.nexus.settings.illumina.IlluminaProcessingType;

/**
 * A final report holding a tumour and its normal one after the other is split into the per-sample
 * files (as NexusDataModel and SoloPanel batch load Illumina samples), which the Illumina
 * processing type then reads, normalising the tumour against its matched normal.
 */
public class IlluminaBatchLoaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocIllumina");

	/**
	 * Normal N1: a probe wave in log R, BAF cycling 0, 0.5, 1. Tumour T1: the same wave, +0.5 on
	 * the second half of chr2, BAF 0.4. Rows that cannot be placed (chr 0) are left out.
	 */
	static File writeReport(TemporaryFolder tmp) throws IOException {
		File f = tmp.newFile("FinalReport.txt");
		PrintWriter w = new PrintWriter(f);
		// A header block, then [Data] and the column row the loader reads.
		w.println("[Header]\nNum SNPs\t200\n[Data]");
		w.println("SNP Name\tSample ID\tChr\tPosition\tB Allele Freq\tLog R Ratio");
		for (String id : new String[]{"N1", "T1"}) {
			// Each sample gets one chr 0 row, which the loader drops. That leaves 200 rows per
			// sample.
			w.println("rs0\t" + id + "\t0\t0\t0.5\t0.1");
			for (int c = 1; c <= 2; c++) {
				for (int i = 0; i < 100; i++) {
					// The wave is 0.25·sin(i/5). The tumour's +0.5 starts at chr2 probe 50, the
					// 150th row of the sample.
					double wave = 0.25 * Math.sin(i / 5.0), gain = id.equals("T1") && c == 2 && i >= 50 ? 0.5 : 0;
					// In the normal, only i % 3 == 1 gives 0.5, the heterozygous call. That is 33
					// probes a chromosome, 66 in all.
					String baf = id.equals("T1") ? "0.4" : i % 3 == 0 ? "0.0" : i % 3 == 1 ? "0.5" : "1.0";
					// Positions are 20000 + 50000·i. Probe 49 is at 2470000, probe 50 at 2520000,
					// and the last at 4970000.
					w.println("rs" + c + "_" + i + "\t" + id + "\t" + c + "\t" + (20000 + 50000 * i) + "\t" + baf + "\t" + (wave + gain));
				}
			}
		}
		w.close();
		return f;
	}

	private Sample sample(Organism org, String name, String... params) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		// Parameters come as key/value pairs. An odd count runs past the end of the array.
		for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
		DataDescriptor desc = new DataDescriptor(name, new HashMap<String, String>(),
			IlluminaProcessingType.NAME, new HashMap<String, String>(), p, new HashMap<String, String>());
		return new Sample(tmp.getRoot(), desc, org);
	}

	@Test
	public void reportIsSplitAndTheTumourIsNormalisedAgainstItsMatchedNormal() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		String report = writeReport(tmp).getPath();
		Sample tumour = sample(org, "Tumour", "File", report, "File Sample ID", "T1",
			Sample.MATCHED_FILE, report, Sample.MATCHED_SAMPLE, "N1");

		assertTrue(new IlluminaBatchLoader().batchLoad(Arrays.asList(tumour), true, new AbsorbingProgressDone()));

		SingleChannel raw = IlluminaProbeLoader.loadStandard(tumour, "raw", "raw_snps");
		SingleChannel normal = IlluminaProbeLoader.loadStandard(tumour, IlluminaProbeLoader.MATCHED_RAW, IlluminaProbeLoader.MATCHED_RAW_SNPS);
		assertEquals(200, raw.lrr.size());
		// Row 150 is chr2 probe 50, the first gained one.
		assertEquals("chr2:2520000-2520000", raw.lrr.get(150).getRegion().toString());
		assertEquals(0.25 * Math.sin(10) + 0.5, raw.lrr.get(150).getValue(), 1e-9);
		assertEquals(0.4, raw.baf.get(150).getValue(), 1e-9);
		assertEquals(0.25 * Math.sin(10), normal.lrr.get(150).getValue(), 1e-9);
		// Row 153 is chr2 probe 53. 53 % 3 == 2 gives the homozygous 1.0.
		assertEquals(1.0, normal.baf.get(153).getValue(), 1e-9);

		new IlluminaProcessingType().getDefinedProcess(org).run(tumour, new AbsorbingProgressDone());

		// The wave cancels: probes are tumour minus normal, and only the SNPs heterozygous in the
		// normal keep their tumour frequency.
		ValuedRegionList<ChannelVal> probes = tumour.loadChannelValGenomeValues(Sample.PROBES).allRegions();
		assertEquals(200, probes.size());
		// The gain's segment starts at 2495000, midway between 2470000 and 2520000.
		for (ValuedRegion<ChannelVal> p : probes)
			assertEquals(p.toString(), p.getRegion().chromName().equals("chr2") && p.start() >= 2520000 ? 0.5 : 0.0, p.getValue().val, 1e-9);
		assertEquals(66, tumour.loadChannelValGenomeValues(Sample.SNPS).allRegions().size());
		// A high gain (log R above 0.41), the segment reaching to the midpoint between probes.
		assertEquals("ValuedRegion(1){chr2:2495000-4970000=2}", CGHResults.loadResults(tumour).first.allRegions().toString());
	}

	@Test
	public void samplesMissingFromTheReportOrWithoutARequiredNormalMakeTheLoadIncomplete() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		String report = writeReport(tmp).getPath();
		Sample n1 = sample(org, "N1", "File", report);
		Sample absent = sample(org, "T9", "File", report);

		// false: no normal is required. The load still fails because T9 is not in the report, yet
		// N1's files are written.
		assertFalse(new IlluminaBatchLoader().batchLoad(Arrays.asList(n1, absent), false, new AbsorbingProgressDone()));
		assertTrue(n1.getResultsFile("raw").exists());
		assertFalse(absent.getResultsFile("raw").exists());
		// A found sample without its normal fails a load that requires one.
		assertFalse(new IlluminaBatchLoader().batchLoad(Arrays.asList(n1), true, new AbsorbingProgressDone()));
	}
}
