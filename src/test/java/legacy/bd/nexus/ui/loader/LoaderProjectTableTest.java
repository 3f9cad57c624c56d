/*
 * Tests the load screen and the project sample table. Before each test, user.home is moved into
 * the temp folder and the options and UI settings are set up. A project "proj" is then opened for
 * the throwaway organism with one sample, "Old", whose factor Grade is I. After each test the
 * project is closed, the static current project is cleared and the home is restored. The tests
 * share NexusCore.current() and that static project, so the setup steps must run in this order.
 */
package legacy.bd.nexus.ui.loader;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.LicenseManager;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/**
 * Files chosen on the load screen become descriptors (DescriptorGenerator for multi-sample
 * Illumina reports, LoadDataSampleTableModel for one-file-a-sample types such as Agilent FE), and
 * the project's sample table shows the samples with their factors and writes an edited factor back.
 */
public class LoaderProjectTableTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TloaderOrg");
	/**
	 * Read when the instance is built, before openProject moves it.
	 */
	private final String home = System.getProperty("user.home");
	private Project project;

	@Before
	public void openProject() throws Exception {
		orgFolder.organism();
		// Closing a project saves the options under the user's folder, kept in the temp folder.
		System.setProperty("user.home", tmp.getRoot().getPath());
		// The folder must exist because closing the project saves the options there.
		new File(AppInfo.appUserDir()).mkdirs();
		CNBehaviors behaviors = new CNBehaviors();
		// The behaviour is registered before the options are made and before the project is
		// opened.
		ProgramSpecificBehaviors.setBehavior(behaviors);
		behaviors.initializeOptionsData();
		BdPropertyManager.initialize(UIConstants.UI_SETTINGS_FILE);
		// The project lives under the temp root and uses the rule's organism name and build.
		NexusCore.current().newProject(new File(tmp.getRoot(), "proj"), "TloaderOrg", OrganismFolder.BUILD);
		project = NexusCore.current().project();
		Map<String, String> none = Collections.emptyMap();
		// "Old" is row 0 in the table checks below.
		project.addSample(new DataDescriptor("Old", Collections.singletonMap("Grade", "I"), "Custom", none, none, none));
	}

	@After
	public void closeProject() {
		NexusCore.current().close(new AbsorbingProgressDone());
		// The static current project is cleared so the next test starts without it.
		Project.setCurrentProject(null, new AbsorbingProgressDone());
		System.setProperty("user.home", home);
	}

	/**
	 * Writes a minimal report: a [Header] line, a [Data] line, then a tab-separated heading of SNP
	 * Name, the given sample column, Chr and Position. It adds one row per id; ids A,B give
	 * "rs0\tA\t1\t0" and "rs1\tB\t1\t100". The head argument sets the sample column's name, so a
	 * name other than Sample ID or Sample Name makes a report without one.
	 */
	private File report(String name, String head, String... ids) throws Exception {
		File f = tmp.newFile(name);
		PrintWriter w = new PrintWriter(f);
		w.println("[Header]\n[Data]\nSNP Name\t" + head + "\tChr\tPosition");
		for (int i = 0; i < ids.length; i++) w.println("rs" + i + "\t" + ids[i] + "\t1\t" + (100 * i));
		w.close();
		return f;
	}

	@Test
	public void illuminaReportsGiveOneDescriptorPerNewSampleAndGroupedErrors() throws Exception {
		// The ids are grouped runs that include the existing "Old" and a blank id. The expected
		// result is one descriptor each for A and B.
		File good = report("good.txt", "Sample ID", "A", "A", "Old", "B", " ", "B");
		File noId = report("noid.txt", "Sample X", "C");
		// A comes back after B, so the file is not grouped by sample and must be reported as
		// unordered.
		File unordered = report("unordered.txt", "Sample Name", "A", "B", "A");
		// An empty file, which is not a report at all.
		File notReport = tmp.newFile("plain.txt");
		final List<String> shown = new ArrayList<String>();
		final List<DataDescriptor> descs = new ArrayList<DataDescriptor>();
		// Overriding the package-private addTableEntry captures each descriptor instead of adding
		// it to a table.
		DescriptorGenerator gen = new DescriptorGenerator(project) {
			void addTableEntry(String sampleName, DataDescriptor descriptor) {
				assertEquals(sampleName, descriptor.name);
				shown.add(sampleName);
				descs.add(descriptor);
			}
		};
		String errors = gen.addIlluminaDescriptors(new File[]{good, noId, unordered, notReport}, "Illumina");
		assertEquals("[A, B]", shown.toString());
		DataDescriptor b = descs.get(1);
		assertEquals("Illumina", b.processingType);
		assertEquals(good.getPath(), b.parameters.get("File"));
		assertEquals("B", b.parameters.get("Sample Name"));
		assertEquals("B", b.parameters.get("File Sample ID"));
		// The errors are grouped by kind: a heading, the file names, then a blank line. The
		// non-report group comes first and the unordered group last.
		assertTrue(errors, errors.startsWith("Following files are not illumina final report files.\nplain.txt\n\n"));
		assertTrue(errors, errors.contains("should be there.\nnoid.txt\n\n"));
		assertTrue(errors, errors.endsWith("Not ordered by Sample ID or Sample Name.\nunordered.txt"));
	}

	@Test
	public void singleFileTypesNameTheSampleAfterTheFile() throws Exception {
		LoadDataSampleTableModel model = new LoadDataSampleTableModel(false);
		File fe = tmp.newFile("US_1_tumour.txt");
		model.addEntry(fe);
		model.addEntry(tmp.newFile("US_2.txt"));
		// Removes the US_2 row at index 1, leaving only US_1_tumour.
		model.removeRows(new int[]{1});
		// The sample name is the file name without ".txt".
		assertEquals("US_1_tumour", model.getValueAt(0, 0));
		List<DataDescriptor> descs = model.getDescriptors("Agilent 244K", "Agilent FE");
		assertEquals("US_1_tumour", descs.get(0).name);
		assertEquals("Agilent FE", descs.get(0).processingType);
		assertEquals(fe.getPath(), descs.get(0).parameters.get("File"));
		assertEquals("Agilent 244K", descs.get(0).parameters.get("Probe Type"));
		// With a null probe type the parameters get no "Probe Type" key.
		assertFalse(model.getDescriptors(null, "Agilent FE").get(0).parameters.containsKey("Probe Type"));
	}

	@Test
	public void sampleTableShowsFactorsAndWritesAnEditedFactorToTheSample() throws Exception {
		Map<String, String> none = Collections.emptyMap(), factors = new HashMap<String, String>();
		factors.put("Grade", "II");
		factors.put("Site", "Lung");
		project.addSample(new DataDescriptor("New", factors, "Custom", none, none, none));
		ProjectTableModel model = NexusCore.current().projectTableModel();
		// The model is refreshed after the sample is added and before its columns are read.
		model.updateState(true);
		// There are two factor columns, the union of Grade (both samples) and Site (only New).
		assertEquals(ProjectTableModel.FACTOR_START + 2, model.getColumnCount());
		assertEquals("Grade", model.getColumnName(ProjectTableModel.FACTOR_START));
		assertEquals("Site", model.getColumnName(ProjectTableModel.FACTOR_START + 1));
		assertEquals("New", model.getValueAt(1, ProjectTableModel.SAMPLE_COL));
		assertEquals(ProjectTableModel.UNPROCD, model.getValueAt(1, ProjectTableModel.STATUS_COL));
		// Old has no Site, so its cell is null.
		assertNull(model.getValueAt(0, ProjectTableModel.FACTOR_START + 1));
		assertEquals(Boolean.TRUE, model.getValueAt(1, 0));

		// Editing the cell writes the factor into the sample itself.
		model.setValueAt("Liver", 0, ProjectTableModel.FACTOR_START + 1);
		assertEquals("Liver", project.getSample("Old").factors().get("Site"));
		model.setValueAt("Renamed", 1, ProjectTableModel.SAMPLE_COL);
		assertEquals(Boolean.TRUE, model.getValueAt(1, 0));

		// Both edits are on disk: the reopened project shows them.
		NexusCore.current().loadProject(project.rootDir(), new AbsorbingProgressDone());
		model = NexusCore.current().projectTableModel();
		// The reload may reorder rows, so Old's row is looked up. With two samples, the other row
		// is 1 - old.
		int old = model.allSamples().indexOf(NexusCore.current().project().getSample("Old"));
		assertEquals("Liver", model.getValueAt(old, ProjectTableModel.FACTOR_START + 1));
		assertEquals("Renamed", model.getValueAt(1 - old, ProjectTableModel.SAMPLE_COL));
		assertEquals(Boolean.TRUE, model.getValueAt(1 - old, 0));
	}

	/** Opened by its folder alone (as the open dialog and batch mode do), the project keeps the table model that was in place when PROJECT_CHANGED went out. */
	@Test
	public void projectOpenedByFolderKeepsTheTableModelItAnnounced() throws Exception {
		final List<ProjectTableModel> announced = new ArrayList<ProjectTableModel>();
		// The override records the table model right after the two-argument load, the point the
		// test treats as the announcement.
		NexusCore core = new NexusCore() {
			@Override
			public void loadProject(File f, ProgressDone progress) throws UserInputException {
				super.loadProject(f, progress);
				announced.add(projectTableModel());
			}
		};
		// The folder-only load must pass through the override, or announced stays empty and get(0)
		// throws.
		core.loadProject(project.rootDir());
		assertSame(announced.get(0), core.projectTableModel());
		core.close(new AbsorbingProgressDone());
	}

	/**
	 * Depth-first search returning the first JXTable among the container's descendants, or null if
	 * there is none.
	 */
	private static JXTable table(Container c) {
		for (java.awt.Component k : c.getComponents()) {
			JXTable t = k instanceof JXTable ? (JXTable) k : k instanceof Container ? table((Container) k) : null;
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void dataSetTableTakesLoadedSamplesWithANewFactor() throws Exception {
		try {
			LicenseManager.createInstance(null);	// refused: no features, as behind the licence check
		} catch (IllegalStateException made) {
		}
		// The panel is built without frames; only its table is used.
		JXTable table = table(new SampleDataLoaderPanel(new ArrayList<Frame>()));
		Map<String, String> none = Collections.emptyMap();
		NexusCore.current().data().addSamples(Collections.singletonList(
			new DataDescriptor("New", Collections.singletonMap("Stage", "II"), "Custom", none, none, none)), new AbsorbingProgressDone());
		// New is row 1 after Old. The column is found by name and mapped to its model index,
		// because view and model order can differ.
		assertEquals("II", table.getModel().getValueAt(1, table.getColumnExt("Stage").getModelIndex()));
		// The layout is applied again once the table has settled: the copy-number columns stay hidden.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		// Two empty tasks run in turn on the event thread, so work queued by the first round of
		// events has run before the check.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		assertFalse(table.getColumnExt("One copy gain").isVisible());
	}

	@Test
	public void reportWithoutItsColumnsGivesTheLoadersMessageAndTheTableKeepsItsSamples() throws Exception {
		try {
			LicenseManager.createInstance(null);
		} catch (IllegalStateException made) {
		}
		JXTable table = table(new SampleDataLoaderPanel(new ArrayList<Frame>()));
		Map<String, String> none = Collections.emptyMap();
		// The report has only a Sample ID column, without the Log R Ratio and B Allele Freq
		// columns the loader needs.
		DataDescriptor bad = new DataDescriptor("X1", "Illumina", none,
			Collections.singletonMap("File", report("nobaf.txt", "Sample ID", "X1").getPath()));
		try {
			NexusCore.current().data().addSamples(Collections.singletonList(bad), new AbsorbingProgressDone());
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("doesn't contain the Sample ID, Log R Ratio and B Allele Freq columns."));
		}
		// After the refused load the table still holds only Old.
		assertEquals(1, table.getRowCount());
		assertEquals("Old", table.getValueAt(0, table.getColumnModel().getColumnIndex("Sample")));
	}
}
