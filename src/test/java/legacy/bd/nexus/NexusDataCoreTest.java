package legacy.bd.nexus;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.io.CNDataDescriptorLoader;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.util.BdPropertyManager;

/**
 * A sample descriptor file is read by CNDataDescriptorLoader and its samples are added to a newly
 * created project, as Batch and NexusLongRunningOperations.loadData do: factors take the spelling
 * the project already uses, files are found beside the descriptor, and the Illumina samples are
 * batch loaded, those missing from their report being dropped again.
 */
public class NexusDataCoreTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocCore");

	@After
	public void closeProject() {
		// Clears the current project so the next test does not start with this one open.
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	@Test
	public void descriptorFileAddsItsSamplesToANewProject() throws Exception {
		orgFolder.organism();
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		// The UI settings the program loads at start; creating a project lists it there (in memory).
		BdPropertyManager.initialize(UIConstants.UI_SETTINGS_FILE);
		final List<String> events = new ArrayList<String>();
		NexusSampleDataModelListener listener = new NexusSampleDataModelListener() {
			public void factorAdded(String factor) { events.add("factor " + factor); }
			public void dataChanged() {}
			public void structureChanged() { events.add("structure"); }
			public void updateStructure(boolean fireEvent) {}
		};
		// The listener records only factor additions and structure changes; those are what the
		// last assertion compares.
		NexusDataCore core = new NexusDataCore(new File(tmp.getRoot(), "proj"), "TprocCore", listener, OrganismFolder.BUILD);
		Project project = core.project();
		Map<String, String> none = Collections.emptyMap();
		// S0 already uses the factor "Grade", so the descriptor's "grade" takes that spelling and
		// only Site shows up as a new factor.
		project.addSample(new DataDescriptor("S0", Collections.singletonMap("Grade", "I"), "Illumina", none, none, none));

		File report = tmp.newFile("report.txt");
		PrintWriter w = new PrintWriter(report);
		w.println("[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq");
		// The report holds rows for S1 only, at positions 1000 to 1400 on chr1.
		for (int i = 0; i < 5; i++) w.println("rs" + i + "\tS1\t1\t" + (1000 + 100 * i) + "\t0.1\t0.5");
		w.close();
		File descriptor = tmp.newFile("samples.txt");
		w = new PrintWriter(descriptor);
		w.println("Data Type:\tIllumina");
		w.println("Sample Name\tFile\tFactor:grade\tFactor:Site");
		w.println("S1\treport.txt\tII\tLung");
		w.println("S2\treport.txt\tIII\tLiver");
		w.println("S1\treport.txt\tIV\tBone");
		w.close();

		CNDataDescriptorLoader loader = new CNDataDescriptorLoader(project);
		List<DataDescriptor> descs = loader.loadDataDescriptors(descriptor, "Sample Name", false);
		assertEquals("[Line: 5 duplicate sample name: S1]", loader.getWarnings().toString());
		core.addSamples(descs, new AbsorbingProgressDone());
		// Posting an empty task and waiting for it means anything addSamples queued earlier on the
		// Swing event thread has run before the checks below.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });

		// S2 is not in the report, so the batch load drops it again.
		assertEquals("[S0, S1]", project.getSamples().toString());
		Sample s1 = project.getSample("S1");
		assertEquals("II", s1.factors().get("Grade"));
		assertEquals("Lung", s1.factors().get("Site"));
		assertEquals("Illumina", s1.descriptor().processingType);
		assertEquals(report.getPath(), s1.processingParameters().get("File"));
		assertTrue(s1.getResultsFile("raw").exists());
		assertEquals("[factor Site, structure]", events.toString());
	}
}
