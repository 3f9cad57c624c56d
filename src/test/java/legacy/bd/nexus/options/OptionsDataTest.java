/*
 * Tests that program options survive a save and a load. Each options test points user.home at a
 * fresh temp folder and installs a NexusAppInfo, so options.xml is written to and read from
 * scratch space. It then sets values, saves, builds a second OptionsData from CNBehaviors and
 * loads it. startWindowOptions repeats the window's start sequence, and the test that uses it
 * reads the display values through the DisplayOptions singleton. The filter test uses no file at
 * all: it checks that FilterOptionsPane changes its model only when updateModel is called.
 */
package legacy.bd.nexus.options;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.FilterOptionsPane;
import legacy.bd.nexus.cluster.KMeansClustering;
import legacy.bd.util.Pair;

/**
 * The program options saved to options.xml in the user folder on exit and read back at the next
 * start: every section keeps the values set.
 */
public class OptionsDataTest {
	/**
	 * Each test gets its own empty root folder, and JUnit deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test method, so this field holds the real home before
	 * any test moves it.
	 */
	private final String home = System.getProperty("user.home");

	@After
	public void restoreHome() {
		// Putting user.home back keeps later tests in the same JVM from saving into a temp folder
		// that has already been deleted.
		System.setProperty("user.home", home);
	}

	@Test
	public void everySectionReadsBackWhatWasSaved() {
		// user.home is moved before AppInfo is installed and before appUserDir is read, so the
		// options folder ends up under the temp root.
		System.setProperty("user.home", tmp.getRoot().getPath());
		AppInfo.setInstance(new NexusAppInfo());
		// save needs the folder to exist, and the temp root starts empty.
		new File(AppInfo.appUserDir()).mkdirs();
		OptionsData o = new CNBehaviors().initializeOptionsData();
		String kMeans = new KMeansClustering().getName();
		// The check against the default algorithm further down makes sure k-means is a real change
		// and not the starting value.
		o.getClusteringOptions().setSelectedName(kMeans);
		o.setSelectedProbeTypes(new String[]{"snp", "cn"});
		o.setSelectedCNV("dgv.txt");
		o.setSelectedGenesOption("refseq.txt");
		o.setExternalCorrectForMultipleTests(true);
		PostProcessingViewOptions pp = o.getPostProcessingViewOptions();
		// reset puts the post-processing flags back to their defaults before two of them are set.
		// One-copy gains is left alone and is expected false after the load.
		pp.reset();
		pp.setShowTwoCopyLosses(true);
		pp.setShowQC(false);
		o.getAggregateDefaults().setPValCutOffModel(0.01);
		o.getRegionContentsOptions().setIncludeInsertions(true);
		o.getDatabaseOptions().setIncludeConditions("a = 1");
		o.getDatabaseOptions().setRegionSizeLimit(5000);
		o.getDatabaseOptions().setFilteredOutGroups(Arrays.asList("g1", "g2"));
		// The factors are compared through toString at the end, so the pairs only need to print
		// the same.
		ArrayList<Pair<String, String>> factors = new ArrayList<Pair<String, String>>();
		factors.add(Pair.create("Stage", "II"));
		o.setFactorOptions(factors);
		o.setSampleFolderOptions("/data/samples");
		o.save();

		// A second, separate instance holds only defaults until load is called.
		OptionsData back = new CNBehaviors().initializeOptionsData();
		assertFalse(kMeans.equals(back.getClusteringOptions().getSelectedAlgorithm().getName()));
		back.load();
		assertEquals(kMeans, back.getClusteringOptions().getSelectedAlgorithm().getName());
		assertEquals(Arrays.asList("snp", "cn"), Arrays.asList(back.getSelectedProbeTypes()));
		assertEquals("dgv.txt", back.getSelectedCNV());
		assertEquals("refseq.txt", back.getSelectedGenesOption());
		assertTrue(back.getExternalCorrectForMultipleTests());
		PostProcessingViewOptions ppBack = back.getPostProcessingViewOptions();
		assertTrue(ppBack.isShowTwoCopyLosses());
		assertFalse(ppBack.isShowQC());
		assertFalse(ppBack.isShowOneCopyGains());
		// A delta of 0 means the cut-off must come back exactly.
		assertEquals(0.01, back.getAggregateDefaults().getPValCutOffModel().getValue(), 0);
		assertTrue(back.getRegionContentsOptions().includeInsertions());
		assertEquals("a = 1", back.getDatabaseOptions().getIncludeConditions());
		assertEquals(5000, back.getDatabaseOptions().getRegionSizeLimit());
		assertEquals(Arrays.asList("g1", "g2"), back.getDatabaseOptions().getFilteredOutGroups());
		assertEquals(factors.toString(), back.getFactorOptions().getFactors().toString());
		assertEquals("/data/samples", back.getSampleFolderOptions().getLocation());
	}

	/** An indented options.xml (whitespace between the elements) loads like the saved one. */
	@Test
	public void anIndentedOptionsFileLoads() throws IOException {
		System.setProperty("user.home", tmp.getRoot().getPath());
		AppInfo.setInstance(new NexusAppInfo());
		new File(AppInfo.appUserDir()).mkdirs();
		OptionsData o = new CNBehaviors().initializeOptionsData();
		o.setSampleFolderOptions("/data/samples");
		o.save();
		Path xml = new File(AppInfo.appUserDir(), "options.xml").toPath();
		// Every "><" becomes ">\n  <", so "<a><b>" is written as "<a>\n  <b>". The bytes are
		// decoded and encoded as UTF-8 both ways.
		Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replace("><", ">\n  <").getBytes("UTF-8"));

		OptionsData back = new CNBehaviors().initializeOptionsData();
		back.load();
		assertEquals("/data/samples", back.getSampleFolderOptions().getLocation());
	}

	/** The options as the window's start (NexusFrame.mainEdt) makes them. */
	private static OptionsData startWindowOptions() {
		// The behaviour is registered first, and the display node is added before load, so that
		// load can fill it from the file.
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		OptionsData options = ProgramSpecificBehaviors.current().initializeOptionsData();
		options.addOptionsNode(new DisplayOptions());
		options.load();
		return options;
	}

	@Test
	public void optionsSavedInTheWindowAreShownAfterARestart() {
		System.setProperty("user.home", tmp.getRoot().getPath());
		AppInfo.setInstance(new NexusAppInfo());
		new File(AppInfo.appUserDir()).mkdirs();
		startWindowOptions().getAggregateDefaults().setPercentageCutoffModel(50);
		// getInstance is read after startWindowOptions built the DisplayOptions node, and the test
		// expects it to return that node.
		DisplayOptions.getInstance().getBallPlotPercentModel().setValue(60);
		// A drill-down y range set in the window, lying wholly above the default one.
		DisplayOptions.getInstance().getScatterMaxYModel().setValue(5);
		// Max is set before min, so min never exceeds the current max while the range moves up.
		DisplayOptions.getInstance().getScatterMinYModel().setValue(3);
		// The test saves the shared OptionsData instance, which it expects to be the one
		// startWindowOptions built.
		OptionsData.getInstance().save();

		// The second start builds new options and a new display node and loads them from the file
		// saved above.
		OptionsData restarted = startWindowOptions();
		assertEquals(50, restarted.getAggregateDefaults().getPercentageCutoffModel().getValue(), 0);
		assertEquals(60, DisplayOptions.getInstance().getBallPlotPercentModel().getValue(), 0);
		assertEquals(3, DisplayOptions.getInstance().scatterMinY(), 0);
		assertEquals(5, DisplayOptions.getInstance().scatterMaxY(), 0);
	}

	/** Boxes ticked on the filter options page reach the options on Ok or Save, not before, so Cancel leaves them. */
	@Test
	public void filterBoxesTickedThenCancelledLeaveTheOptions() {
		FilterOptions f = new FilterOptions();
		FilterOptionsPane pane = new FilterOptionsPane(null, f);
		pane.populate();
		pane.setFilterCNVs(!f.getFilterCNVs());
		pane.setFilterAllelicImbalanceCalls(!f.filterAllelicImbalance());
		// Until updateModel runs, the options still equal a fresh default even though both boxes
		// are flipped; a cancelled page never calls it.
		assertTrue(new FilterOptions().equals(f));
		// updateModel copies the box states into f, so each value becomes the opposite of its
		// default.
		pane.updateModel();
		assertEquals(!new FilterOptions().getFilterCNVs(), f.getFilterCNVs());
		assertEquals(!new FilterOptions().filterAllelicImbalance(), f.filterAllelicImbalance());
	}
}
