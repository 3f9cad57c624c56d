/*
 * Writes a GFF of three chromosomes with 300 noisy probes each, the second carrying a raised
 * stretch, and wraps it as a sample of the GFF log-ratio type. For each of three analysis callers
 * it sets that caller on a freshly built processing type, runs the organism's defined process on
 * the sample and loads the saved calls back. Each caller must yield exactly one call, with value
 * 1, whose edges lie within 300 bases of the stretch.
 */
package legacy.bd.nexmeth;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.GFFLogRatioProcessType;
import legacy.bd.nexus.settings.StepAdapters;

/**
 * A GFF sample with a methylated stretch on chr2 is processed by the methylation program's GFF
 * type with each caller of its analysis step, as NexusDataCore.processSingleSample runs it.
 */
public class MethProcessingTypesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocMeth");

	@Test
	public void eachCallerMarksTheMethylatedStretch() throws Exception {
		Organism org = orgFolder.organism();
		// ChromosomeRegion takes the organism through a static setter, so it is set before the
		// sample is read or its results loaded.
		ChromosomeRegion.setOrganism(org);
		File gff = tmp.newFile("s1.gff");
		PrintWriter w = new PrintWriter(gff);
		// A fixed seed makes the Gaussian noise, scaled to a standard deviation of 0.3, the same
		// on every run, so the tolerances below hold reproducibly.
		Random r = new Random(1);
		// Probes sit every 100 bases from 10000; on chr2, indices 100 to 119 add 2, giving starts
		// from 10000 + 100 * 100 = 20000 to 10000 + 100 * 119 = 21900.
		for (int c = 1; c <= 3; c++)
			for (int i = 0; i < 300; i++)
				w.println("chr" + c + "\tsrc\tprobe\t" + (10000 + 100 * i) + "\t0\t"
					+ (0.3 * r.nextGaussian() + (c == 2 && i >= 100 && i < 120 ? 2 : 0)));
		w.close();
		Map<String, String> none = Collections.emptyMap();
		Sample sample = new Sample(tmp.newFolder("samples"), new DataDescriptor("s1", none,
			GFFLogRatioProcessType.NAME, none, Collections.singletonMap("File", gff.getPath()), none), org);

		for (String caller : new String[]{"Running KS", "Running Median", "Rank Segmentation"}) {
			// Each iteration starts from a new processing type, so the operation type set on its
			// analysis step applies only to that caller's run.
			DNAProcessingType pt = new MethProcessingTypes().get(GFFLogRatioProcessType.NAME);
			pt.getStepAdapter(StepAdapters.ANALYSIS).setOperationType(caller);
			pt.getDefinedProcess(org).run(sample, new AbsorbingProgressDone());
			ValuedRegionList<Integer> calls = CGHResults.loadResults(sample).first.allRegions();
			ValuedRegion<Integer> call = calls.get(0);
			String where = caller + " " + calls.size() + " chr" + call.chromosome() + ":" + call.start() + "-" + call.end();
			// The stretch covers 20000-21900 on chr2 (index 1); the callers' edges differ by a few probes.
			assertTrue(where, calls.size() == 1 && call.chromosome() == 1 && call.getValue() == 1
				&& Math.abs(call.start() - 20000) <= 300 && Math.abs(call.end() - 21900) <= 300);
		}
	}
}
