package legacy.bd.nexus.query;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownTest;

/**
 * A query over the processed samples of a project reports, for each located gene, the events of
 * each sample overlapping it and the sample's probe median there (the Sample Events and Probe
 * Medians tabs of the results; the dialog itself cannot be built headless).
 */
public class QueryResultsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each row spans one exon. GAINED and LOST fall inside the gain on chr2 and the loss on chr3
	 * that writeFE writes for a changed sample, and FAR lies past the last chr1 probe. GENEA is
	 * located even though it is not among these rows.
	 */
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TdrillQuery",
		"GAINED\tNM_2\tchr2\t+\t3000000\t3100000\t3000000\t3100000\t1\t3000000,\t3100000,",
		"LOST\tNM_3\tchr3\t+\t6000000\t6100000\t6000000\t6100000\t1\t6000000,\t6100000,",
		"FAR\tNM_4\tchr1\t+\t9000000\t9100000\t9000000\t9100000\t1\t9000000,\t9100000,");

	@After
	public void closeProject() {
		// The current project is static state, so it is cleared after each test to keep it from
		// reaching later tests.
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	/** Adds a sample, changed (gain on chr2, loss on chr3) or flat, and processes it as NexusDataCore does. */
	private void addProcessed(Project p, String name, boolean changed) throws Exception {
		File fe = tmp.newFile(name + ".txt");
		SampleDrillDownTest.writeFE(fe, changed);
		Map<String, String> params = new HashMap<String, String>();
		params.put(DNAProcess.EXP_CHANNEL, fe.getPath());
		p.addSample(new DataDescriptor(name, new HashMap<String, String>(), FEProcessingType.NAME,
			new HashMap<String, String>(), params, new HashMap<String, String>()));
		Sample s = p.getSample(name);
		FEProcessingType pt = new FEProcessingType();
		// Process first, then write the settings file, in that order, as after each run; the
		// stored settings are what later decide whether to reprocess.
		pt.getDefinedProcess(p.getOrganism()).run(s, new AbsorbingProgressDone());
		ProcessingTypeStorage.save(pt.save(null), s.getSettingsFile());
	}

	@Test
	public void eachSampleReportsItsEventsAndProbeMedianAtEachGene() throws Exception {
		// The behavior and the organism are global and must be set before the project and the
		// samples are built.
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		ChromosomeRegion.setOrganism(orgFolder.organism());
		Project p = new Project(tmp.newFolder("proj").getPath(), "TdrillQuery", OrganismFolder.BUILD);
		Project.setCurrentProject(p, new AbsorbingProgressDone());
		addProcessed(p, "changed", true);
		addProcessed(p, "flat", false);
		// This sample is never run, so getProcessedSamples must leave it out; the expected cells
		// list only changed and flat.
		p.addSample(new DataDescriptor("unprocessed", new HashMap<String, String>(), FEProcessingType.NAME,
			new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()));

		CGHResults results = new CGHResults(p.getProcessedSamples(), null, new AbsorbingProgressDone());
		QueryInfo<Object> info = new GeneSymbolQueryType().getLocations(Arrays.asList("GAINED", "LOST", "GENEA", "FAR"));
		// sampleEvents and probeMedian are static (they are invoked with a null receiver) and not
		// accessible, hence the reflection. Changing their parameter types makes getDeclaredMethod
		// throw NoSuchMethodException.
		Method events = QueryResults.class.getDeclaredMethod("sampleEvents", CGHResults.class, Sample.class, ChromosomeRegion.class);
		Method median = QueryResults.class.getDeclaredMethod("probeMedian", Sample.class, ChromosomeRegion.class);
		events.setAccessible(true);
		median.setAccessible(true);
		List<String> cells = new ArrayList<String>();
		for (Sample s : results.getSamples()) {
			// The cells follow the query order GAINED, LOST, GENEA, FAR, so locations must keep
			// insertion order.
			for (Map.Entry<Object, ChromosomeRegion> e : info.locations.entrySet()) {
				// A null median means the gene has no probe median. Locale.ROOT keeps '.' as the
				// decimal point whatever the default locale is.
				Double m = (Double) median.invoke(null, s, e.getValue());
				cells.add(s.name() + " " + e.getKey() + " " + events.invoke(null, results, s, e.getValue())
					+ (m == null ? " none" : String.format(Locale.ROOT, " %.1f", m)));
			}
		}
		// GENEA (chr1:100-500) lies before the first probe and FAR (chr1:9-9.1 Mb) after the last
		// one of chr1: neither has a probe median.
		assertEquals("[changed GAINED [Gain] 0.6, changed LOST [Loss] -0.6, changed GENEA [] none, changed FAR [] none, "
			+ "flat GAINED [] 0.1, flat LOST [] 0.0, flat GENEA [] none, flat FAR [] none]", cells.toString());
	}
}
