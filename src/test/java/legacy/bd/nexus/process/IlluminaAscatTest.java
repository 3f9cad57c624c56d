package legacy.bd.nexus.process;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.settings.illumina.IlluminaAscatProcessingType;
import legacy.bd.util.Triple;

/**
 * The Illumina ASCAT type as NexusDataModel loads it: a final report batch loaded with the matched
 * normal required, then the registered type's process fits the tumour.
 */
public class IlluminaAscatTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The organism for these tests comes from this folder rule.
	 */
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocAscat");

	@Test
	public void matchedTumourGetsAscatCallsPloidyAndContamination() throws IOException {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		String report = IlluminaBatchLoaderTest.writeReport(tmp).getPath();
		Map<String, String> p = new HashMap<String, String>();
		p.put("File", report);
		p.put("File Sample ID", "T1");
		p.put(Sample.MATCHED_FILE, report);
		p.put(Sample.MATCHED_SAMPLE, "N1");
		Sample tumour = new Sample(tmp.getRoot(), new DataDescriptor("Tumour", new HashMap<String, String>(),
			IlluminaAscatProcessingType.NAME, new HashMap<String, String>(), p, new HashMap<String, String>()), org);
		// true requires the matched normal. The fit below needs the split tumour and normal files.
		assertTrue(new IlluminaBatchLoader().batchLoad(Arrays.asList(tumour), true, new AbsorbingProgressDone()));

		// The type is looked up by name from the registry, not constructed directly.
		new CGHProcessingTypes().get(IlluminaAscatProcessingType.NAME).getDefinedProcess(org).run(tumour, new AbsorbingProgressDone());

		// Only the probes heterozygous in the normal are kept (the default homozygous cut).
		assertEquals(66, tumour.loadDoubleGenomeValues(Sample.PROBES).allRegions().size());
		// The segmenter splits on BAF alone here, a constant 0.4, so each chromosome is one
		// segment; the fit gives chr1 three copies (a gain, one allele lost) and chr2, with the
		// gained half, five or more (high copy, unbalanced alleles).
		Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> results = CGHResults.loadResults(tumour);
		assertEquals("ValuedRegion(2){chr1:0-4870000=1, chr2:0-4870000=2}", results.first.allRegions().toString());
		assertEquals("ValuedRegion(2){chr1:0-4870000=1, chr2:0-4870000=3}", results.second.allRegions().toString());
		assertEquals(2.75, tumour.extraInfo().getAscatPolidy(), 1e-4);
		// Contamination is the normal fraction in percent: purity 0.15 gives 85.
		assertEquals(85.0, tumour.extraInfo().getPctAscatContaamination(), 1e-3);
		assertNotNull(tumour.extraInfo().getQuality());

		// Purity 0.15 and ploidy 2.75 as fitted, gamma 0.55: the normal cells keep two copies.
		List<String> table = Files.readAllLines(tumour.getResultsFile("callthresholds").toPath());
		// The column is found by its header label, so the check holds whatever the column order.
		List<String> header = Arrays.asList(table.get(0).split("\t"));
		double loss = Double.parseDouble(table.get(1).split("\t")[header.indexOf(SimpleSegmentCaller.LOSS_LBL)]);
		// Worked: 0.55 × log2((1.7 + 0.225) / (1.7 + 0.4125)) = 0.55 × log2(0.9112) ≈ -0.0738.
		assertEquals(0.55 * Math.log((2 * 0.85 + 0.15 * 1.5) / (2 * 0.85 + 0.15 * 2.75)) / Math.log(2), loss, 1e-9);
	}
}
