package legacy.bd.nexus;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownTest;

/**
 * The batch start behind its licence check: a new project from a samples file, then (its samples
 * processed) the project opened again with -batch, analysed and its calls table exported: every
 * selected sample's included calls, one row a call.
 */
public class BatchExportTableTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TbatchExport");
	private final String home = System.getProperty("user.home");

	@After
	public void closeProject() {
		// Both are cleared so the current project does not carry over into other tests.
		NexusCore.current().close(new AbsorbingProgressDone());
		Project.setCurrentProject(null, new AbsorbingProgressDone());
		System.setProperty("user.home", home);
	}

	@Test
	public void newProjectFromSamplesFileThenOpenedBatchExportsEachSamplesCalls() throws Exception {
		ChromosomeRegion.setOrganism(orgFolder.organism());
		// user.home points at the temporary folder so the application user directory and saved
		// options land there. The @After method restores it.
		System.setProperty("user.home", tmp.getRoot().getPath());
		new File(AppInfo.appUserDir()).mkdirs();
		// Closing a project (here between the runs) saves the options, with the clusterings the window registers.
		new CNBehaviors().initializeOptionsData();
		String proj = new File(tmp.getRoot(), "proj").getPath(), out = new File(tmp.getRoot(), "calls.txt").getPath();
		PrintWriter w = new PrintWriter(tmp.newFile("samples.txt"));
		// The embedded newline gives two lines: the data type, then the column header.
		w.println("Data Type:\t" + FEProcessingType.NAME + "\nSample Name\tFile");
		for (String name : new String[] { "changed", "flat" }) {
			SampleDrillDownTest.writeFE(tmp.newFile(name + ".txt"), name.equals("changed"));
			w.println(name + "\t" + name + ".txt");
		}
		w.close();
		Batch.runStarted(new CommandLineOptions(new String[] { "-newproject", proj, "-organism", "TbatchExport",
			"-build", OrganismFolder.BUILD, "-samples", new File(tmp.getRoot(), "samples.txt").getPath() }));
		// Processing needs a writer licence: processed here as NexusDataCore.processAll does.
		FEProcessingType type = new FEProcessingType();
		for (Sample s : NexusCore.current().project().getSamples()) {
			type.getDefinedProcess(s.organism()).run(s, new AbsorbingProgressDone());
			ProcessingTypeStorage.save(type.save(null), s.getSettingsFile());
		}
		NexusCore.current().close(new AbsorbingProgressDone());

		// Second run: the processed project is reopened in batch mode and its table written to
		// out.
		Batch.runStarted(new CommandLineOptions(new String[] { "-batch", "-openproject", proj, "-exporttable", out }));
		List<String> lines = Files.readAllLines(new File(out).toPath());
		assertTrue(lines.get(0), lines.get(0).startsWith("Sample\tInclude\tChromosome Region\tEvent\tRegion Length\t"));
		// The flat sample has no calls; the changed one lists its gain and loss (in any chromosome order).
		Set<String> rows = new TreeSet<String>();
		// Only the first five columns are compared. The TreeSet sorts the rows, so their file
		// order does not matter.
		for (String line : lines.subList(1, lines.size())) rows.add(String.join(" ", Arrays.copyOf(line.split("\t"), 5)));
		// Region Length is end minus start: 5590029 - 2390030 = 3199999 and 7970060 - 3990030 =
		// 3980030.
		assertEquals("[changed true chr2:2390030-5590029 Gain 3199999, changed true chr3:3990030-7970060 Loss 3980030]", rows.toString());
	}
}
